/* Stand-in for the host platform's logging library (kd.bos.logging): the logger interface the ORM writes through. */
package kd.bos.logging;

/**
 * A named logger. Messages may carry "{}" placeholders filled from the arguments in order; a
 * Throwable given as the last argument is logged as the exception, not as a placeholder value.
 * No method throws.
 */
public interface Log {

    boolean isErrorEnabled();

    void debug(String msg);

    void debug(String msg, Throwable t);

    void debug(String format, Object... args);

    void info(String msg);

    void info(String msg, Throwable t);

    void info(String format, Object... args);

    void warn(String msg);

    void warn(String msg, Throwable t);

    void error(String msg);

    void error(String msg, Throwable t);

    void error(String format, Object... args);

    void error(Throwable t);
}
