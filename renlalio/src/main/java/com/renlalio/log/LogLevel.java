/*
 * Three severity levels whose declaration order is their ranking.
 */
package com.renlalio.log;

/**
 * Log levels, from least to most severe.
 */
public enum LogLevel {
    DEBUG,
    INFO,
    WARN;

    /**
     * True when this level is at least as severe as the threshold. For example, WARN is enabled
     * for an INFO threshold, DEBUG is not.
     */
    public boolean isEnabledFor(LogLevel threshold) {
        // compareTo follows declaration order, so a new level filters correctly only if it is
        // declared in its place by severity.
        return compareTo(threshold) >= 0;
    }
}
