/* Stand-in for the host platform's exception library (kd.bos.exception): the unchecked platform exception carrying an error code. */
package kd.bos.exception;

import java.util.IllegalFormatException;

/**
 * Unchecked exception with an {@link ErrorCode}. The message is the code's pattern formatted with
 * the arguments by String.format; without arguments, or when formatting fails, it is the pattern
 * itself.
 */
public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public KDException(String message) {
        super(message);
        this.errorCode = null;
    }

    public KDException(ErrorCode errorCode, Object... args) {
        super(format(errorCode, args));
        this.errorCode = errorCode;
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    /**
     * A single message argument together with the cause.
     */
    public KDException(ErrorCode errorCode, Object arg, Throwable cause) {
        this(cause, errorCode, new Object[] { arg });
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    private static String format(ErrorCode errorCode, Object[] args) {
        if (errorCode == null) {
            return null;
        }
        String pattern = errorCode.getMessage();
        if (pattern == null || args == null || args.length == 0) {
            return pattern;
        }
        try {
            return String.format(pattern, args);
        } catch (IllegalFormatException e) {
            return pattern;
        }
    }
}
