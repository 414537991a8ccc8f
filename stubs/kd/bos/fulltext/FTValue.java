/* Stand-in for the host platform's full-text search library (kd.bos.fulltext): the values a full-text filter compares with. */
package kd.bos.fulltext;

import kd.bos.lang.Lang;

/**
 * Values of a full-text filter: plain typed values, localized text of one language, or pinyin
 * text. Several values match all together unless {@link #setOr()} makes any one enough. No
 * full-text service is configured, so only the type and the values are kept (the ORM reads them
 * back).
 */
public class FTValue {

    private final FTDataType dataType;

    private final Object[] values;

    private FTValue(FTDataType dataType, Object[] values) {
        this.dataType = dataType;
        this.values = values;
    }

    /**
     * @param values localized text; may be null
     */
    public static FTValue lang(Lang lang, String[] values) {
        return new FTValue(FTDataType.STRING, values);
    }

    public static FTValue normal(FTDataType type, Object[] values) {
        return new FTValue(type, values);
    }

    public static FTValue pinyin(String[] values) {
        return new FTValue(FTDataType.STRING, values);
    }

    /**
     * Asks that any one of the values be enough to match (nothing here reads it).
     */
    public void setOr() {
    }

    public FTDataType getDataType() {
        return dataType;
    }

    public Object[] getValues() {
        return values;
    }
}
