/*
 * Formats log calls and hands them to the shared appenders. Each level method goes through log,
 * which walks LoggerFactory's appenders and skips those not enabled for the level. The LogEvent is
 * built on first need, so a message that no appender takes is never formatted.
 */
package com.renlalio.log;

import com.renlalio.log.appender.LogAppender;

/**
 * Named logger. Each "{}" in a pattern is replaced by the next argument, in order; a null
 * argument prints as "null". Placeholders past the last argument stay as "{}", and extra
 * arguments are ignored.
 *
 * <pre>{@code
 * private static final Logger LOGGER = LoggerFactory.getLogger(MyClass.class);
 * LOGGER.info("Loaded {} entries from {}", count, path);
 * }</pre>
 */
public final class Logger {

    private final String name;

    /**
     * Package-private, so loggers are obtained through LoggerFactory.getLogger.
     */
    Logger(String name) {
        this.name = name;
    }

    public void debug(String pattern, Object... args) {
        log(LogLevel.DEBUG, pattern, args);
    }

    public void info(String pattern, Object... args) {
        log(LogLevel.INFO, pattern, args);
    }

    public void warn(String pattern, Object... args) {
        log(LogLevel.WARN, pattern, args);
    }

    /**
     * The message is formatted once, and only if some appender takes the level.
     */
    private void log(LogLevel level, String pattern, Object[] args) {
        LogEvent event = null;
        for (LogAppender appender : LoggerFactory.getAppenders()) {
            if (!appender.isEnabled(level)) {
                continue;
            }
            if (event == null) {
                // With no enabled appender, event stays null and neither format nor the clock
                // runs. For example, debug under the default INFO console appender does nothing.
                event = new LogEvent(level, name, format(pattern, args), System.currentTimeMillis());
            }
            appender.append(event);
        }
    }

    private static String format(String pattern, Object[] args) {
        // With no arguments the pattern is returned untouched, so a literal "{}" in it prints as
        // is.
        if (args == null || args.length == 0) {
            return pattern;
        }
        StringBuilder sb = new StringBuilder();
        int argIndex = 0;
        int start = 0;
        int at;
        // Stops when either the arguments or the placeholders run out. With "a={}, b={}, c={}" and
        // (1, null), two placeholders are filled and the final append copies ", c={}" unchanged.
        while (argIndex < args.length && (at = pattern.indexOf("{}", start)) >= 0) {
            sb.append(pattern, start, at).append(args[argIndex++]);
            start = at + 2;
        }
        return sb.append(pattern, start, pattern.length()).toString();
    }
}
