/* Stand-in for the host platform's full-text search library (kd.bos.fulltext): value types of full-text filters. */
package kd.bos.fulltext;

/**
 * Type of the values of a full-text filter.
 */
public enum FTDataType {
    STRING, LONG, FLOAT, DATE
}
