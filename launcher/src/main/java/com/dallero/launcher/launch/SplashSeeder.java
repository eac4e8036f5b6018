package com.dallero.launcher.launch;

import com.dallero.launcher.LauncherDiagnostics;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Drops {@code config/splash.properties} into the managed Forge
 * directory with {@code enabled=false} so FML's animated loading splash
 * is disabled.
 */
final class SplashSeeder {

    /**
     * This is a Java properties file, where the # lines are ignored. Only enabled=false has any
     * effect.
     */
    private static final String SPLASH_PROPERTIES_BODY =
            "# Written by AitoClient Launcher.\n"
                    + "# Disables Forge's animated loading splash so the user\n"
                    + "# never sees the \"Initialising Minecraft Engine\" /\n"
                    + "# block-prefetch screen. Delete this file (or set\n"
                    + "# enabled=true) to restore the default FML behaviour.\n"
                    + "enabled=false\n";

    private SplashSeeder() {
    }

    /**
     * Writes the splash-disable property block when the file is missing.
     * Idempotent: an existing file is left untouched.
     */
    static void disableForgeSplash(Path instanceDirectory) {
        if (instanceDirectory == null) {
            return;
        }
        Path configDir = instanceDirectory.resolve("config");
        Path splashFile = configDir.resolve("splash.properties");
        // An existing file is kept even if it sets enabled=true.
        if (Files.exists(splashFile)) {
            // The file already exists; keep its contents as they are.
            return;
        }
        try {
            // Creates config/ when the instance directory is new.
            Files.createDirectories(configDir);
            Files.write(splashFile,
                    SPLASH_PROPERTIES_BODY.getBytes(StandardCharsets.UTF_8));
            LauncherDiagnostics.log("Disabled Forge splash via " + splashFile);
        } catch (IOException exception) {
            LauncherDiagnostics.log(
                    "Failed to write " + splashFile
                            + "; Forge's animated splash will still appear on launch.",
                    exception);
        }
    }
}
