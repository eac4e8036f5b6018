/*
 * Checks that preferences bound to a state save its changes to a properties file, and that a
 * second state bound to the same file gets them back, with the RAM value clamped.
 */
package com.dallero.launcher.model;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class LauncherPreferencesTest {

    @Test
    void changesAreSavedClampedAndReloaded(@TempDir Path dir) {
        Path file = dir.resolve("launcher.properties");
        LauncherState first = LauncherState.demo();
        new LauncherPreferences(file).bind(first);
        first.getCloseOnLaunch().set(false);
        // 20 GB is above the cap, so the reloaded value must equal MAX_RAM_GB and not 20.
        first.getRamAllocationGb().set(20);

        LauncherState second = LauncherState.demo();
        new LauncherPreferences(file).bind(second);
        assertFalse(second.getCloseOnLaunch().get());
        assertEquals(LauncherPreferences.MAX_RAM_GB, second.getRamAllocationGb().get());
    }
}
