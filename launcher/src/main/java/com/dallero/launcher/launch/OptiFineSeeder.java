package com.dallero.launcher.launch;

import com.dallero.launcher.LauncherDiagnostics;
import com.dallero.launcher.LauncherPaths;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Copies an OptiFine jar bundled as the classpath resource
 * {@code /bundled/optifine.jar} into the launcher's shared {@code mods/}
 * folder as {@code OptiFine.jar}. When the resource is missing, the
 * seeder logs that and does nothing.
 *
 * <p>A marker file next to the jar records the byte size of the bundled
 * jar. If the marker already records the same size, the seeder returns
 * immediately without touching {@code mods/}. If the size changes, the
 * new jar replaces the old OptiFine.jar.</p>
 */
final class OptiFineSeeder {

    private static final String BUNDLED_RESOURCE = "/bundled/optifine.jar";
    private static final String SHARED_FILENAME = "OptiFine.jar";
    private static final String IMPORT_MARKER = ".optifine-bundled.version";

    private OptiFineSeeder() {
    }

    /**
     * Seeds the bundled OptiFine jar into the shared {@code mods/}
     * folder. Writes a marker file alongside the jar so repeat launches
     * skip the extraction.
     */
    static void seedBundledOptifine() {
        // Both IOException and RuntimeException are logged and swallowed, so neither escapes to
        // the caller.
        try {
            Path sharedMods = LauncherPaths.resolve("mods");
            Files.createDirectories(sharedMods);

            byte[] payload = readBundledOptifine();
            if (payload == null) {
                LauncherDiagnostics.log(
                        "Bundled OptiFine resource " + BUNDLED_RESOURCE
                                + " was not found in the launcher jar; skipping OptiFine extraction.");
                return;
            }

            Path target = sharedMods.resolve(SHARED_FILENAME);
            Path marker = sharedMods.resolve(IMPORT_MARKER);
            // A 2,500,000-byte jar gives the marker text "2500000". A different jar with the same
            // size is treated as unchanged.
            String bundledFingerprint = String.valueOf(payload.length); // the jar's size serves as its fingerprint

            // Only the marker is checked: if OptiFine.jar was deleted but the marker matches, it
            // is not rewritten. A missing or unreadable marker always leads to a rewrite.
            if (Files.exists(marker)) {
                String previous = readMarker(marker);
                if (bundledFingerprint.equals(previous)) {
                    return;
                }
            }

            // The jar is written before the marker. If the jar write throws, the old marker stays
            // and the next launch retries.
            Files.write(target, payload);
            try {
                Files.write(marker, bundledFingerprint.getBytes("UTF-8"));
            } catch (IOException ignored) {
                // Marker write is best-effort: the worst case is that the
                // next launch re-extracts the same bytes.
            }
            LauncherDiagnostics.log(
                    "Extracted bundled OptiFine (" + bundledFingerprint + " bytes) to " + target);
        } catch (IOException exception) {
            LauncherDiagnostics.log("Failed to extract bundled OptiFine.", exception);
        } catch (RuntimeException exception) {
            LauncherDiagnostics.log("OptiFine extraction step threw.", exception);
        }
    }

    private static byte[] readBundledOptifine() throws IOException {
        try (InputStream in = OptiFineSeeder.class.getResourceAsStream(BUNDLED_RESOURCE)) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[16 * 1024];
            int read;
            // A read of zero bytes does not end the loop; only -1 at end of stream does.
            while ((read = in.read(chunk)) >= 0) {
                buffer.write(chunk, 0, read);
            }
            return buffer.toByteArray();
        }
    }

    private static String readMarker(Path marker) {
        try {
            return new String(Files.readAllBytes(marker), "UTF-8").trim();
        } catch (IOException exception) {
            // An empty string never equals a decimal length, so an unreadable marker forces
            // re-extraction.
            return "";
        }
    }
}
