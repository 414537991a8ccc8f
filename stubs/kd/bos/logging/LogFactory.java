/* Stand-in for the host platform's logging library (kd.bos.logging): hands out loggers that write through java.util.logging. */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates {@link Log} instances backed by java.util.logging. debug maps to FINE (quiet under the
 * default JDK configuration), info to INFO, warn to WARNING and error to SEVERE. Called from static
 * initialisers, so it never throws.
 */
public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> cls) {
        return getLog(cls == null ? "" : cls.getName());
    }

    public static Log getLog(String name) {
        return new JdkLog(name == null ? "" : name);
    }

    /**
     * Replaces each "{}" in the pattern with the next argument. When the last argument is a
     * Throwable it is not used as a value (the caller logs it as the exception).
     */
    static String format(String pattern, Object[] args) {
        if (pattern == null) {
            return "null";
        }
        if (args == null || args.length == 0) {
            return pattern;
        }
        int count = args.length;
        if (args[count - 1] instanceof Throwable) {
            count--;
        }
        StringBuilder sb = new StringBuilder(pattern.length() + 32);
        int argIndex = 0;
        int from = 0;
        int at;
        while ((at = pattern.indexOf("{}", from)) >= 0 && argIndex < count) {
            sb.append(pattern, from, at).append(String.valueOf(args[argIndex++]));
            from = at + 2;
        }
        sb.append(pattern, from, pattern.length());
        return sb.toString();
    }

    static Throwable throwableOf(Object[] args) {
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            return (Throwable) args[args.length - 1];
        }
        return null;
    }

    private static final class JdkLog implements Log {

        private final Logger logger;

        JdkLog(String name) {
            this.logger = Logger.getLogger(name);
        }

        private void log(Level level, String msg, Throwable t) {
            try {
                if (logger.isLoggable(level)) {
                    logger.logp(level, logger.getName(), null, msg == null ? "null" : msg, t);
                }
            } catch (RuntimeException e) {
                // Logging must never disturb the caller.
            }
        }

        private void logFormat(Level level, String format, Object[] args) {
            try {
                if (logger.isLoggable(level)) {
                    logger.logp(level, logger.getName(), null, format(format, args), throwableOf(args));
                }
            } catch (RuntimeException e) {
                // Logging must never disturb the caller.
            }
        }

        @Override
        public boolean isErrorEnabled() {
            return logger.isLoggable(Level.SEVERE);
        }

        @Override
        public void debug(String msg) {
            log(Level.FINE, msg, null);
        }

        @Override
        public void debug(String msg, Throwable t) {
            log(Level.FINE, msg, t);
        }

        @Override
        public void debug(String format, Object... args) {
            logFormat(Level.FINE, format, args);
        }

        @Override
        public void info(String msg) {
            log(Level.INFO, msg, null);
        }

        @Override
        public void info(String msg, Throwable t) {
            log(Level.INFO, msg, t);
        }

        @Override
        public void info(String format, Object... args) {
            logFormat(Level.INFO, format, args);
        }

        @Override
        public void warn(String msg) {
            log(Level.WARNING, msg, null);
        }

        @Override
        public void warn(String msg, Throwable t) {
            log(Level.WARNING, msg, t);
        }

        @Override
        public void error(String msg) {
            log(Level.SEVERE, msg, null);
        }

        @Override
        public void error(String msg, Throwable t) {
            log(Level.SEVERE, msg, t);
        }

        @Override
        public void error(String format, Object... args) {
            logFormat(Level.SEVERE, format, args);
        }

        @Override
        public void error(Throwable t) {
            log(Level.SEVERE, t == null ? "null" : String.valueOf(t.getMessage()), t);
        }
    }
}
