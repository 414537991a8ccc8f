/*
 * Holds a static emptiness test for collections that also treats null as empty; the class cannot
 * be instantiated.
 */
package kd.bos.orm.util;

import java.util.Collection;

/**
 * Collection helpers.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * True for a null or empty collection.
     */
    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
