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

    private final Lang lang;

    private final boolean pinyin;

    private boolean or;

    private FTValue(FTDataType dataType, Object[] values, Lang lang, boolean pinyin) {
        this.dataType = dataType;
        this.values = values;
        this.lang = lang;
        this.pinyin = pinyin;
    }

    /**
     * @param values localized text; may be null
     */
    public static FTValue lang(Lang lang, String[] values) {
        return new FTValue(FTDataType.STRING, values, lang, false);
    }

    public static FTValue normal(FTDataType type, Object[] values) {
        return new FTValue(type, values, null, false);
    }

    public static FTValue pinyin(String[] values) {
        return new FTValue(FTDataType.STRING, values, null, true);
    }

    /**
     * Makes any one of the values enough to match.
     */
    public void setOr() {
        this.or = true;
    }

    public boolean isOr() {
        return or;
    }

    public FTDataType getDataType() {
        return dataType;
    }

    public Object[] getValues() {
        return values;
    }

    /**
     * @return the language of localized values, else null
     */
    public Lang getLang() {
        return lang;
    }

    public boolean isPinyin() {
        return pinyin;
    }
}
