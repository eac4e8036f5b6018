/*
 * Checks two startup outcomes of the jar named by the bundle.jar system property. On a matching
 * platform it unpacks a runtime into a folder named after bundle.version and records the jar's
 * SHA-256 as a fingerprint. When its manifest claims windows, it prints a refusal and creates no
 * runtime folder. Both tests go through runBundle, which starts the jar with --test-mode and with
 * user.home set to the per-test temporary folder. The expected paths and messages name linux, so
 * the tests assume a linux host.
 */
package com.dallero.launcher.bundle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the bundle jar the build made in a child JVM, with its home in a temporary folder.
 */
class LauncherClientBundleBootstrapIT {

    /**
     * Read once when the class loads; without a bundle.jar property, Paths.get receives null and
     * the class fails to initialise.
     */
    private static final Path BUNDLE = Paths.get(System.getProperty("bundle.jar"));

    /**
     * A fresh folder for each test, used as the child JVM's user.home.
     */
    @TempDir
    Path home;

    @Test
    void extractsThePayloadAndStartsTheLauncher() throws Exception {
        String output = runBundle(BUNDLE);

        Path runtime = home.resolve(".aitoclient/bundle-runtime/linux").resolve(System.getProperty("bundle.version"));
        try (var jars = Files.list(runtime.resolve("launcher/lib"))) {
            assertTrue(jars.anyMatch(jar -> jar.getFileName().toString().startsWith("aitoclient-launcher")));
        }
        // HexFormat.of() gives lowercase hex, and equals is exact, so the fingerprint file must
        // hold just this digest of the whole jar with no trailing newline.
        String fingerprint = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(BUNDLE)));
        assertEquals(fingerprint, Files.readString(runtime.resolve(".bundle-fingerprint")));
        // This message shows the launcher itself ran after extraction, not only the bundle's own
        // startup code.
        assertTrue(output.contains("AitoClient Launcher: --test-mode active, UI bootstrap skipped."), output);
    }

    @Test
    void refusesABundleBuiltForAnotherPlatform() throws Exception {
        // Rewrites the real jar with only the Bundle-Platform attribute changed; every other entry
        // is copied byte for byte.
        Path windowsBundle = home.resolve("windows-bundle.jar");
        try (JarFile in = new JarFile(BUNDLE.toFile())) {
            Manifest manifest = in.getManifest();
            manifest.getMainAttributes().putValue("Bundle-Platform", "windows");
            try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(windowsBundle), manifest)) {
                for (Enumeration<JarEntry> entries = in.entries(); entries.hasMoreElements(); ) {
                    JarEntry entry = entries.nextElement();
                    // JarOutputStream already wrote the manifest passed to its constructor, so
                    // copying the original one as well would add a duplicate entry.
                    if (!entry.getName().equals(JarFile.MANIFEST_NAME)) {
                        // A fresh entry with only the name, so the stream works out the size and
                        // CRC of the copied data itself.
                        out.putNextEntry(new JarEntry(entry.getName()));
                        in.getInputStream(entry).transferTo(out);
                    }
                }
            }
        }

        String output = runBundle(windowsBundle);

        assertTrue(output.contains("This bundle was built for windows but you are running linux."), output);
        // The refusal comes before any extraction, so not even the runtime root folder may exist.
        assertFalse(Files.exists(home.resolve(".aitoclient/bundle-runtime")));
    }

    /**
     * Output is read to the end before waitFor, so the child never blocks on a full pipe. Stderr
     * is merged into it so failures show in assertion messages. Exit code 0 is required even when
     * the platform is refused.
     */
    private String runBundle(Path bundle) throws Exception {
        Path java = Paths.get(System.getProperty("java.home"), "bin", "java");
        Process process = new ProcessBuilder(java.toString(), "-Djava.awt.headless=true", "-Duser.home=" + home,
                "-jar", bundle.toString(), "--test-mode")
                .redirectErrorStream(true)
                .start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor(), output);
        return output;
    }
}
