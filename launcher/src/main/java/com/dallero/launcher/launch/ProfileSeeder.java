package com.dallero.launcher.launch;

import com.dallero.launcher.LauncherDiagnostics;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Writes a default profile index into the managed Forge instance so the
 * AitoClient mod starts with the "pvp" profile active instead of its
 * Default profile.
 *
 * <p>The seeder only writes {@code config/aitoclient/profiles.json} when
 * it does not already exist, so profiles edited in-game are not
 * overwritten on the next launch.</p>
 */
final class ProfileSeeder {

    private static final String INDEX_PATH = "config/aitoclient/profiles.json";
    private static final String DEFAULT_NAME = "pvp";
    /**
     * The "active" value must also appear in "profiles". DEFAULT_NAME is used only in the log, so
     * renaming the profile means editing both.
     */
    private static final String INDEX_PAYLOAD =
            "{\n"
                    + "  \"active\": \"pvp\",\n"
                    + "  \"profiles\": [\"pvp\"]\n"
                    + "}\n";

    private ProfileSeeder() {
    }

    /**
     * Writes a default profile index into the managed instance if none
     * is present. Idempotent: an existing index file is left untouched.
     */
    static void seedDefaultProfile(Path instanceDirectory) {
        if (instanceDirectory == null) {
            return;
        }
        Path indexFile = instanceDirectory.resolve(INDEX_PATH);
        // This is an existence check, not a content check. An empty or malformed index is kept as
        // it is.
        if (Files.exists(indexFile)) {
            // An index already exists. Leave it alone.
            return;
        }
        try {
            // createDirectories creates both config and config/aitoclient when they are missing.
            Path parent = indexFile.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            Files.write(indexFile, INDEX_PAYLOAD.getBytes(StandardCharsets.UTF_8));
            LauncherDiagnostics.log(
                    "Seeded AitoClient profile index at " + indexFile
                            + " with active profile '" + DEFAULT_NAME + "'.");
        } catch (IOException exception) {
            LauncherDiagnostics.log(
                    "Failed to seed AitoClient profile index at " + indexFile
                            + "; the mod will boot into the Default profile.",
                    exception);
        }
    }
}
