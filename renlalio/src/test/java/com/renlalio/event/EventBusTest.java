/*
 * Checks that EventBus runs handlers by their @EventHandler priority rather than registration
 * order, and keeps going after a handler throws.
 */
package com.renlalio.event;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class EventBusTest {

    @Test
    void handlersRunInPriorityOrderAndPastAFailingOne() {
        List<String> calls = new ArrayList<>();
        EventBus bus = new EventBus();
        // The handler's parameter type, StringBuilder, is what makes posting a StringBuilder reach
        // it; no priority is given here.
        bus.register(new Object() {
            @EventHandler
            public void onNormal(StringBuilder event) {
                calls.add("normal");
            }
        });
        bus.register(new Object() {
            @EventHandler(priority = EventPriority.HIGH)
            public void onHigh(StringBuilder event) {
                calls.add("high");
                // The exception must neither reach post nor stop the later handler, as the
                // expected list shows.
                throw new IllegalStateException("handler failure");
            }
        });

        bus.post(new StringBuilder());
        assertEquals(List.of("high", "normal"), calls);
    }
}
