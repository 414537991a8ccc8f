/* Stand-in for the host platform's full-text search library (kd.bos.fulltext): comparison operators of full-text filters. */
package kd.bos.fulltext;

/**
 * Comparison of a full-text filter.
 */
public enum FTCompare {
    LIKE, ISNULL, EQ
}
