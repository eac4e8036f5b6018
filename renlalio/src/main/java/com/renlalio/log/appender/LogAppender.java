/*
 * Describes a named, closeable log destination with its own threshold level, where flush, start
 * and close do nothing by default.
 */
package com.renlalio.log.appender;

import com.renlalio.log.LogEvent;
import com.renlalio.log.LogLevel;

public interface LogAppender extends AutoCloseable {

    String getName();

    void append(LogEvent logEvent);

    LogLevel getLevel();

    void setLevel(LogLevel level);


    default boolean isEnabled(LogLevel level) {
        return level.isEnabledFor(getLevel());
    }


    default void flush() {
        // Default: no-op
    }

    default void start() {
        // Default: no-op
    }

    /**
     * Reports started even before start is called, unless an implementation overrides it.
     */
    default boolean isStarted() {
        return true;
    }

    @Override
    default void close() {
    }
}
