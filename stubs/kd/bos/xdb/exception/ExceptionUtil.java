/* Stand-in for the host platform's data-access exception helper (kd.bos.xdb.exception.ExceptionUtil):
 * turns any throwable into an unchecked one and renders the current stack. */
package kd.bos.xdb.exception;

/**
 * Exception helpers.
 */
public final class ExceptionUtil {

    private ExceptionUtil() {
    }

    /**
     * Returns a RuntimeException as it is and wraps any other exception. An Error is thrown as it is.
     */
    public static RuntimeException asRuntimeException(Throwable e) {
        if (e instanceof RuntimeException) {
            return (RuntimeException) e;
        }
        if (e instanceof Error) {
            throw (Error) e;
        }
        return new RuntimeException(e == null ? null : e.getMessage(), e);
    }

    /**
     * Renders the stack of the current thread, starting at the caller of this method, under the
     * given message.
     */
    public static String getStackTrace(String message) {
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        StringBuilder sb = new StringBuilder(message == null ? "" : message);
        // 0 is Thread.getStackTrace, 1 is this method.
        for (int i = 2; i < elements.length; i++) {
            sb.append("\n\tat ").append(elements[i]);
        }
        return sb.toString();
    }
}
