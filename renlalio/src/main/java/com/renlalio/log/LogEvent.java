/*
 * Immutable record of one log call. Logger builds it at most once per call and passes the same
 * instance to every appender that accepts its level.
 */
package com.renlalio.log;

/**
 * One log message, already formatted, as handed to each appender.
 */
public final class LogEvent {

    private final LogLevel level;
    private final String loggerName;
    private final String message;
    /**
     * Read from System.currentTimeMillis when the first enabled appender is found, so every
     * appender gets the same time.
     */
    private final long timestamp;

    public LogEvent(LogLevel level, String loggerName, String message, long timestamp) {
        this.level = level;
        this.loggerName = loggerName;
        this.message = message;
        this.timestamp = timestamp;
    }

    public LogLevel getLevel() {
        return level;
    }

    public String getLoggerName() {
        return loggerName;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Time the message was logged, in epoch milliseconds.
     */
    public long getTimestamp() {
        return timestamp;
    }
}
