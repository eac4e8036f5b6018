/*
 * Two handler priorities, each carrying the integer sort key the event bus orders handlers by.
 */
package com.renlalio.event;

/**
 * Order in which handlers of one event type are called. Handlers run in ascending order of
 * getValue(), so HIGH handlers run before NORMAL ones.
 */
public enum EventPriority {
    HIGH(0),
    NORMAL(1);

    private final int value;

    EventPriority(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
