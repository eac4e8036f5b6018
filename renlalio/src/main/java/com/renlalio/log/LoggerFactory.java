/*
 * Creates named loggers and holds the single appender list they all share. Logger reads that list
 * on every call, so an added appender or a changed level affects existing loggers at once. The
 * list starts with a private console appender that prints one timestamped line per event.
 */
package com.renlalio.log;

import com.renlalio.log.appender.LogAppender;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Creates loggers. All loggers share the factory's appenders, which start as a single console
 * appender at INFO, so debug messages are hidden by default.
 */
public final class LoggerFactory {

    /**
     * CopyOnWriteArrayList lets Logger iterate a snapshot while another thread changes the list,
     * without locking and without ConcurrentModificationException.
     */
    private static final List<LogAppender> appenders = new CopyOnWriteArrayList<>();

    static {
        appenders.add(new ConsoleAppender(LogLevel.INFO));
    }

    private LoggerFactory() {} // Prevent instantiation

    /**
     * A new Logger on each call; a logger holds only its name, so two made for one class behave
     * alike.
     */
    public static Logger getLogger(Class<?> cls) {
        return new Logger(cls.getName());
    }

    /**
     * Returns the live list, not a copy.
     */
    static List<LogAppender> getAppenders() {
        return appenders;
    }

    /**
     * Writes one line per event to System.out, looked up at each write:
     * "2024-01-31 12:00:00 [INFO] com.example.MyClass - message".
     */
    private static final class ConsoleAppender implements LogAppender {

        /**
         * volatile, so a level set on one thread is seen by threads logging on others.
         */
        private volatile LogLevel level;

        ConsoleAppender(LogLevel level) {
            this.level = level;
        }

        @Override
        public String getName() {
            return "console";
        }

        @Override
        public void append(LogEvent logEvent) {
            // SimpleDateFormat is not thread-safe, hence one per event; it formats in the JVM's
            // default time zone.
            String ts = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(logEvent.getTimestamp()));
            System.out.println(ts + " [" + logEvent.getLevel() + "] " + logEvent.getLoggerName()
                    + " - " + logEvent.getMessage());
        }

        @Override
        public LogLevel getLevel() {
            return level;
        }

        @Override
        public void setLevel(LogLevel level) {
            this.level = level;
        }
    }
}
