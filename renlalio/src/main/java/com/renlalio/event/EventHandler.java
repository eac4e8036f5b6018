package com.renlalio.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method as an event handler.
 * 
 * <pre>{@code
 * public class MyListener {
 *     @EventHandler(priority = EventPriority.HIGH)
 *     public void onPlayerJoin(PlayerJoinEvent event) {
 *         // Handle event
 *     }
 * }
 * }</pre>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface EventHandler {
    
    /**
     * The priority of this handler. Handlers are called in ascending order of the priority's value.
     * @return The event priority
     */
    EventPriority priority() default EventPriority.NORMAL;
}
