/* Stand-in for the host platform's exception library (kd.bos.exception): shared error codes. */
package kd.bos.exception;

/**
 * Shared error codes. Their pattern is "%s", so the caller's single argument is the message.
 */
public final class BosErrorCode {

    public static final ErrorCode sQL = new ErrorCode("sQL", "%s");

    public static final ErrorCode tableNotDefined = new ErrorCode("tableNotDefined", "%s");

    private BosErrorCode() {
    }
}
