/* Stand-in for the host platform's full-text search library (kd.bos.fulltext): a full-text filter tree. */
package kd.bos.fulltext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A full-text filter: one condition (property, comparison, value) followed by filters joined with
 * "or"/"and". {@link #or} and {@link #and} append to this filter and return it, and apply left to
 * right: a.or(b).or(c).and(d) means ((a or b or c) and d).
 */
public class FTFilter {

    private final String property;

    private final FTCompare compare;

    private final FTValue value;

    private final List<Link> links = new ArrayList<>(2);

    public FTFilter(String property, FTCompare compare, FTValue value) {
        this.property = property;
        this.compare = compare;
        this.value = value;
    }

    public FTFilter or(FTFilter other) {
        links.add(new Link(false, other));
        return this;
    }

    public FTFilter and(FTFilter other) {
        links.add(new Link(true, other));
        return this;
    }

    public String getProperty() {
        return property;
    }

    public FTCompare getCompare() {
        return compare;
    }

    public FTValue getValue() {
        return value;
    }

    /**
     * @return the joined filters, in the order they were added
     */
    public List<Link> getLinks() {
        return Collections.unmodifiableList(links);
    }

    /**
     * A filter joined to the one before it.
     */
    public static final class Link {

        private final boolean and;

        private final FTFilter filter;

        Link(boolean and, FTFilter filter) {
            this.and = and;
            this.filter = filter;
        }

        /**
         * @return true for "and", false for "or"
         */
        public boolean isAnd() {
            return and;
        }

        public FTFilter getFilter() {
            return filter;
        }
    }
}
