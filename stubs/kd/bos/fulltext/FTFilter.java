/* Stand-in for the host platform's full-text search library (kd.bos.fulltext): a full-text filter tree. */
package kd.bos.fulltext;

/**
 * A full-text filter: one condition (property, comparison, value) followed by filters joined with
 * "or"/"and". {@link #or} and {@link #and} append to this filter and return it. No full-text
 * service is configured, so nothing reads a filter and none of its parts is kept.
 */
public class FTFilter {

    public FTFilter(String property, FTCompare compare, FTValue value) {
    }

    public FTFilter or(FTFilter other) {
        return this;
    }

    public FTFilter and(FTFilter other) {
        return this;
    }
}
