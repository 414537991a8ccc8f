/* Stand-in for the host platform's full-text search library (kd.bos.fulltext): one hit of a full-text search. */
package kd.bos.fulltext;

/**
 * One search hit: the primary key and the sort values that page to the next hits. Only a full-text
 * service makes hits, and none is configured.
 */
public interface FTRowData {

    String getPkId();

    Object[] getSortValues();
}
