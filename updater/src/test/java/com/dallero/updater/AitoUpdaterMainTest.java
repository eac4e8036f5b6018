package com.dallero.updater;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class AitoUpdaterMainTest {

    @TempDir
    Path dir;

    /** Runs the updater in a child JVM, since it calls System.exit; its log goes under dir. */
    private int runUpdater(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + dir,
                "-cp", Path.of(AitoUpdaterMain.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString(),
                AitoUpdaterMain.class.getName()));
        command.addAll(List.of(args));
        return new ProcessBuilder(command).inheritIO().start().waitFor();
    }

    @Test
    void swapsStagedJarOverLiveJarWithoutRelaunch() throws Exception {
        Path staged = Files.writeString(dir.resolve("staged.jar"), "new");
        Path live = Files.writeString(dir.resolve("live.jar"), "old");

        assertEquals(0, runUpdater(staged.toString(), live.toString(), "--no-relaunch"));
        assertEquals("new", Files.readString(live));
        assertFalse(Files.exists(staged));
    }

    @Test
    void tooFewArgumentsIsBadUsage() throws Exception {
        assertEquals(2, runUpdater(dir.resolve("staged.jar").toString()));
    }
}
