/* Stand-in for the host platform's full-text search library (kd.bos.fulltext): one hit of a full-text search. */
package kd.bos.fulltext;

/**
 * One search hit: the primary key and the sort values that page to the next hits.
 */
public class FTRowData {

    private final String pkId;

    private final Object[] sortValues;

    public FTRowData(String pkId, Object[] sortValues) {
        this.pkId = pkId;
        this.sortValues = sortValues;
    }

    public String getPkId() {
        return pkId;
    }

    public Object[] getSortValues() {
        return sortValues;
    }
}
