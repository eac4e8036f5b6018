/*
 * Captures System.out to check the default console output: debug is filtered out, placeholders
 * fill in order, null prints as "null" and a surplus "{}" is left alone.
 */
package com.renlalio.log;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.jupiter.api.Assertions.*;

class LoggerTest {

    @Test
    void fillsPlaceholdersInOrderAndHidesDebugByDefault() {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Works because the console appender writes to whatever System.out is at each call.
        System.setOut(new PrintStream(out, true));
        try {
            Logger logger = LoggerFactory.getLogger(LoggerTest.class);
            logger.debug("hidden {}", 1);
            logger.info("a={}, b={}, c={}", 1, null);
        } finally {
            // Restored in finally, so a failed call cannot leave later tests writing into the
            // buffer.
            System.setOut(console);
        }
        String text = out.toString();
        assertEquals(1, text.lines().count(), text);
        assertTrue(text.contains("[INFO] com.renlalio.log.LoggerTest - a=1, b=null, c={}"), text);
    }
}
