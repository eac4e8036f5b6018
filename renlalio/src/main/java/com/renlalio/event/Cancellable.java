package com.renlalio.event;

/**
 * Interface for events that can be cancelled.
 */
public interface Cancellable {
    
    /**
     * Check if the event is cancelled.
     */
    boolean isCancelled();
    
    /**
     * Set whether the event is cancelled.
     */
    void setCancelled(boolean cancelled);
}
