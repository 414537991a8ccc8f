/* Stand-in for the host platform's utility library (kd.bos.util): the two string tests the ORM uses. */
package kd.bos.util;

/**
 * String tests. Nothing is trimmed: " " is not empty.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}
