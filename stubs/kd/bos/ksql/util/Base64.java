/* Stand-in for the host platform's SQL toolkit Base64 helper (kd.bos.ksql.util.Base64): hands on to
 * java.util.Base64. */
package kd.bos.ksql.util;

import java.nio.charset.StandardCharsets;

/**
 * Base64 encoding of text.
 */
public final class Base64 {

    private Base64() {
    }

    /**
     * @return the Base64 form of the UTF-8 bytes of the string, or null for null
     */
    public static String encodeString(String s) {
        if (s == null) {
            return null;
        }
        return java.util.Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }
}
