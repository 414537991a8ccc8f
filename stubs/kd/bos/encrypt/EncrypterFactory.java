/* Stand-in for the host platform's encryption library (kd.bos.encrypt): the encoder is Base64 of the UTF-8 bytes. */
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Gives the column encrypter. This stand-in encodes as Base64 of the UTF-8 bytes; null stays null.
 */
public final class EncrypterFactory {

    private static final Encrypter BASE64 = new Encrypter() {
        @Override
        public String encode(String plain) {
            return plain == null ? null : Base64.getEncoder().encodeToString(plain.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public String decode(String encoded) {
            return encoded == null ? null : new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
        }
    };

    private EncrypterFactory() {
    }

    public static Encrypter getEncrypter() {
        return BASE64;
    }
}
