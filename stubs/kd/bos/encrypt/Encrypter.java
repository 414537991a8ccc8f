/* Stand-in for the host platform's encryption library (kd.bos.encrypt): encodes values stored in encrypted columns. */
package kd.bos.encrypt;

/**
 * Encodes and decodes the text of encrypted columns. Encoding is deterministic, so a value can be
 * compared with the encoded form of a constant in SQL.
 */
public interface Encrypter {

    String encode(String plain);

    String decode(String encoded);
}
