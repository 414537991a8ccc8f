/* Stand-in for the host platform's exception library (kd.bos.exception): an error code with its message pattern. */
package kd.bos.exception;

/**
 * An error code and its message pattern (String.format style, usually "%s").
 */
public class ErrorCode {

    private final String code;

    private final String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
