package com.renlalio.event;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Event bus for registering and dispatching events.
 * 
 * <pre>{@code
 * EventBus bus = new EventBus();
 * bus.register(myListener);
 * bus.post(new PlayerJoinEvent(player));
 * }</pre>
 */
public class EventBus {
    
    private final Map<Class<?>, List<RegisteredHandler>> handlers = new ConcurrentHashMap<>();
    private final Set<Object> registeredListeners = Collections.newSetFromMap(new ConcurrentHashMap<>());
    
    /**
     * Register an object with @EventHandler methods.
     * 
     * @param listener The listener object to register
     */
    public void register(Object listener) {
        Objects.requireNonNull(listener, "Listener cannot be null");
        
        // Duplicates are detected with equals. Registering the same listener again is a no-op, so
        // its handlers are never added twice.
        if (!registeredListeners.add(listener)) {
            return; // Already registered
        }
        
        // Find all @EventHandler methods
        for (Class<?> clazz = listener.getClass(); clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
            for (Method method : clazz.getDeclaredMethods()) {
                EventHandler annotation = method.getAnnotation(EventHandler.class);
                if (annotation != null) {
                    // Validate method signature
                    if (method.getParameterCount() != 1) {
                        // The listener is unregistered first, so handlers added so far do not stay
                        // behind and a later register is not a silent no-op.
                        unregister(listener);
                        throw new IllegalArgumentException(
                            "@EventHandler method must have exactly one parameter: " + 
                            clazz.getName() + "." + method.getName());
                    }
                    
                    Class<?> eventType = method.getParameterTypes()[0];
                    method.setAccessible(true);
                    
                    RegisteredHandler handler = new RegisteredHandler(
                        listener, method, eventType, annotation.priority());
                    
                    handlers.computeIfAbsent(eventType, k -> new CopyOnWriteArrayList<>())
                            .add(handler);
                }
            }
        }
        
        // Sort handlers by priority
        for (List<RegisteredHandler> handlerList : handlers.values()) {
            // All lists are re-sorted after each register, with lower values running first. The
            // sort is stable, so handlers with equal priority keep their registration order.
            handlerList.sort(Comparator.comparingInt(h -> h.priority.getValue()));
        }
    }
    
    /**
     * Unregister an object's event handlers.
     * 
     * @param listener The listener to unregister
     */
    public void unregister(Object listener) {
        if (!registeredListeners.remove(listener)) {
            return; // Not registered
        }
        
        for (List<RegisteredHandler> handlerList : handlers.values()) {
            // Handlers are matched to the listener with equals, as the registered set does.
            handlerList.removeIf(h -> listener.equals(h.listener));
        }
    }
    
    /**
     * Post an event to all registered handlers.
     * 
     * @param event The event to dispatch
     * @return The event (for chaining)
     */
    @SuppressWarnings("unchecked")
    public <T> T post(T event) {
        Objects.requireNonNull(event, "Event cannot be null");
        
        Class<?> eventType = event.getClass();
        // Lookup uses the event's exact runtime class. A handler declared for a superclass or an
        // interface such as Cancellable receives nothing from subclass events.
        List<RegisteredHandler> eventHandlers = handlers.get(eventType);
        
        if (eventHandlers == null || eventHandlers.isEmpty()) {
            return event;
        }
        
        // The loop iterates a copy-on-write snapshot, so register or unregister calls made during
        // dispatch only affect later posts. Cancellation is not checked, so every handler runs.
        for (RegisteredHandler handler : eventHandlers) {
            try {
                handler.method.invoke(handler.listener, event);
            } catch (Exception e) {
                // invoke wraps exceptions thrown by a handler in InvocationTargetException, so the
                // cause is unwrapped for the message. The failure is logged and dispatch continues
                // with the next handler.
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                System.err.println("[EventBus] Error dispatching " + event.getClass().getSimpleName() + 
                    " to " + handler.listener.getClass().getSimpleName() + "." + handler.method.getName() + 
                    ": " + cause.getMessage());
                cause.printStackTrace(System.err);
            }
        }
        
        return event;
    }
    
    /**
     * Get the number of registered handlers for an event type.
     */
    public int getHandlerCount(Class<?> eventType) {
        List<RegisteredHandler> handlerList = handlers.get(eventType);
        return handlerList != null ? handlerList.size() : 0;
    }
    
    /**
     * Check if a listener is registered.
     */
    public boolean isRegistered(Object listener) {
        return registeredListeners.contains(listener);
    }
    
    /**
     * Clear all handlers.
     */
    public void clear() {
        handlers.clear();
        registeredListeners.clear();
    }
    
    /**
     * Internal class to hold handler info.
     */
    private static final class RegisteredHandler {
        final Object listener;
        final Method method;
        final Class<?> eventType;
        final EventPriority priority;
        
        RegisteredHandler(Object listener, Method method, Class<?> eventType, EventPriority priority) {
            this.listener = listener;
            this.method = method;
            this.eventType = eventType;
            this.priority = priority;
        }
    }
}
