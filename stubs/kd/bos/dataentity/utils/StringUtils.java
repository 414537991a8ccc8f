/* Stand-in for the host platform's entity data model utilities (kd.bos.dataentity.utils): string helpers. */
package kd.bos.dataentity.utils;

/**
 * Null-safe string helpers.
 */
public class StringUtils {

    private StringUtils() {
    }

    /** Null or of length 0. */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /** Not null and its text has a non-whitespace character. */
    public static boolean isNotBlank(Object o) {
        return o != null && !o.toString().trim().isEmpty();
    }

    /** Equal ignoring case; two nulls are equal. */
    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }
}
