/*
 * Static string checks, in a class that cannot be instantiated.
 */
package kd.bos.orm.util;

/**
 * String helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * True for null or "". A blank string is not empty.
     */
    public static boolean isEmpty(String s) {
        // The null test comes first, so length is never called on null.
        return s == null || s.length() == 0;
    }
}
