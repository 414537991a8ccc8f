/* Stand-in for the host platform's full-text search library (kd.bos.fulltext): the values a full-text filter compares with. */
package kd.bos.fulltext;

import kd.bos.lang.Lang;

/**
 * Values of a full-text filter: plain typed values, localized text of one language, or pinyin
 * text. Several values match all together unless {@link #setOr()} makes any one enough.
 */
public class FTValue {

    private final FTDataType dataType;

    private final Object[] values;

    /** whether the values are localized text, compared in {@link #lang} */
    final boolean localized;

    final Lang lang;

    final boolean pinyin;

    /** whether any one of the values is enough to match */
    boolean or;

    private FTValue(FTDataType dataType, Object[] values, boolean localized, Lang lang, boolean pinyin) {
        this.dataType = dataType;
        this.values = values;
        this.localized = localized;
        this.lang = lang;
        this.pinyin = pinyin;
    }

    /**
     * @param values localized text; may be null
     */
    public static FTValue lang(Lang lang, String[] values) {
        return new FTValue(FTDataType.STRING, values, true, lang, false);
    }

    public static FTValue normal(FTDataType type, Object[] values) {
        return new FTValue(type, values, false, null, false);
    }

    public static FTValue pinyin(String[] values) {
        return new FTValue(FTDataType.STRING, values, false, null, true);
    }

    /**
     * Asks that any one of the values be enough to match.
     */
    public void setOr() {
        or = true;
    }

    public FTDataType getDataType() {
        return dataType;
    }

    public Object[] getValues() {
        return values;
    }
}
