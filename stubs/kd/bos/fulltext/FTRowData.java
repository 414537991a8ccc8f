/* Stand-in for the host platform's full-text search library (kd.bos.fulltext): one hit of a full-text search. */
package kd.bos.fulltext;

/**
 * One search hit: the primary key and the sort values that page to the next hits.
 */
public interface FTRowData {

    String getPkId();

    Object[] getSortValues();
}
