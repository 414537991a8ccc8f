/* Stand-in for the host platform's SQL toolkit string helpers (kd.bos.ksql.util.StringUtil): only the
 * emptiness test the ORM calls. */
package kd.bos.ksql.util;

/**
 * String helpers of the SQL toolkit.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * @return true when the string is null or has no characters
     */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
