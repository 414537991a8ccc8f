/* Stand-in for the host platform's full-text search library (kd.bos.fulltext): a full-text filter tree. */
package kd.bos.fulltext;

import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A full-text filter: one condition (property, comparison, value) followed by filters joined with
 * "or"/"and", taken from left to right. {@link #or} and {@link #and} append to this filter and
 * return it.
 */
public class FTFilter {

    final String property;

    final FTCompare compare;

    final FTValue value;

    /** the joined filters in order, each with true for "or" and false for "and" */
    final List<Map.Entry<Boolean, FTFilter>> joined = new ArrayList<>();

    public FTFilter(String property, FTCompare compare, FTValue value) {
        this.property = property;
        this.compare = compare;
        this.value = value;
    }

    public FTFilter or(FTFilter other) {
        joined.add(new SimpleImmutableEntry<>(true, other));
        return this;
    }

    public FTFilter and(FTFilter other) {
        joined.add(new SimpleImmutableEntry<>(false, other));
        return this;
    }
}
