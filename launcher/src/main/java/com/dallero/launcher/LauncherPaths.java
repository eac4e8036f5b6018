package com.dallero.launcher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

public final class LauncherPaths {
    /**
     * System-property name that, when set, overrides the launcher's private
     * directory for the current JVM.
     *
     * <p>Relative paths are resolved against the JVM's current working
     * directory.
     */
    public static final String OVERRIDE_PROPERTY = "aitoclient.launcherHome";

    /**
     * Holds the resolved home once computed; every later call returns this same Path.
     */
    private static final AtomicReference<Path> CACHED_HOME = new AtomicReference<>();

    private LauncherPaths() {
    }

    /**
     * Resolve the launcher's private state directory.
     *
     * <p>Resolution order:
     * <ol>
     *   <li>{@value #OVERRIDE_PROPERTY} system property — made absolute and
     *       normalized, no migration.</li>
     *   <li>OS-specific private directory:
     *       <ul>
     *         <li><b>Windows</b>: {@code %APPDATA%\.aitoclient}.</li>
     *         <li><b>macOS</b>: {@code ~/Library/Application Support/aitoclient}.</li>
     *         <li><b>Linux / other</b>: {@code ~/.aitoclient}.</li>
     *       </ul></li>
     *   <li>Legacy {@code ~/.aitoclient} is migrated when the resolved
     *       location differs (see {@link #migrateLegacyHome(Path, Path)}).</li>
     * </ol>
     */
    public static Path home() {
        Path cached = CACHED_HOME.get();
        if (cached != null) {
            return cached;
        }
        // Two threads that race here may both run resolveHome(), and with it the migration; only
        // the first result is kept and the losing value is dropped.
        Path resolved = resolveHome();
        // CAS so concurrent call sites agree on the same Path instance.
        if (CACHED_HOME.compareAndSet(null, resolved)) {
            return resolved;
        }
        return CACHED_HOME.get();
    }

    public static Path resolve(String child) {
        return home().resolve(child);
    }

    private static Path resolveHome() {
        String override = trim(System.getProperty(OVERRIDE_PROPERTY));
        if (!override.isEmpty()) {
            // The override skips both migration and directory creation.
            return Paths.get(override).toAbsolutePath().normalize();
        }

        Path target = platformHome();
        Path legacy = legacyHome();
        // On Linux and other systems the platform home equals the legacy path, so no migration is
        // attempted.
        if (legacy != null && !legacy.equals(target)) {
            migrateLegacyHome(legacy, target);
        }
        try {
            Files.createDirectories(target);
        } catch (IOException exception) {
            // Best effort: leave a breadcrumb in the log and continue.
            LauncherDiagnostics.log("Could not create launcher home at " + target, exception);
        }
        return target;
    }

    private static Path platformHome() {
        // Locale.ENGLISH keeps the lower-casing of the OS name independent of the default locale,
        // e.g. the Turkish dotted and dotless i.
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
        if (os.contains("win")) {
            // Use %APPDATA%; when it is missing, fall back to
            // <user.home>\AppData\Roaming.
            String appData = trim(System.getenv("APPDATA"));
            if (appData.isEmpty()) {
                appData = Paths.get(userHome(), "AppData", "Roaming").toString();
            }
            return Paths.get(appData, ".aitoclient").toAbsolutePath().normalize();
        }
        if (os.contains("mac")) {
            return Paths.get(userHome(), "Library", "Application Support", "aitoclient")
                .toAbsolutePath().normalize();
        }
        // If user.home is blank, this becomes a relative .aitoclient made absolute against the
        // working directory.
        return Paths.get(userHome(), ".aitoclient").toAbsolutePath().normalize();
    }

    private static Path legacyHome() {
        String home = userHome();
        // Returns null when no user home is known, which turns migration off.
        if (home.isEmpty()) {
            return null;
        }
        return Paths.get(home, ".aitoclient").toAbsolutePath().normalize();
    }

    /**
     * Migrate state from the legacy ~/.aitoclient directory to the
     * OS-appropriate private location.
     *
     * <p>Tries an atomic move first and falls back to a recursive copy
     * followed by a best-effort delete of the legacy directory once every
     * entry was copied. Failures are
     * logged and never block launcher boot.
     */
    private static void migrateLegacyHome(Path legacy, Path target) {
        // Runs only when the legacy directory exists and the target does not exist at all.
        if (!Files.isDirectory(legacy)) {
            return;
        }
        if (Files.exists(target)) {
            // Never overwrite an existing target; the legacy directory is
            // left in place.
            return;
        }
        try {
            Path parent = target.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            try {
                // ATOMIC_MOVE fails when, for example, the two paths are on different file stores;
                // the catch below then copies instead.
                Files.move(legacy, target, StandardCopyOption.ATOMIC_MOVE);
                LauncherDiagnostics.log("Migrated legacy launcher home " + legacy + " -> " + target);
                return;
            } catch (IOException atomicFailure) {
                // Atomic move failed — fall back to a recursive copy + delete,
                // skipping locked / unreadable entries rather than aborting.
                LauncherDiagnostics.log(
                    "Atomic move of legacy launcher home failed ("
                        + atomicFailure.getMessage()
                        + "); falling back to recursive copy.");
                // The legacy tree is deleted only when no entry was skipped, so nothing that was
                // not copied is lost.
                if (copyRecursively(legacy, target)) {
                    deleteRecursivelyQuietly(legacy);
                }
                LauncherDiagnostics.log("Migrated legacy launcher home " + legacy + " -> " + target);
            }
        } catch (IOException exception) {
            // Keep using the new location even though it may be empty.
            LauncherDiagnostics.log(
                "Failed to migrate legacy launcher home " + legacy + " -> " + target
                    + "; continuing with the new (empty) location.",
                exception);
        }
    }

    private static boolean copyRecursively(Path source, Path destination) throws IOException {
        // Files.walk yields a directory before its contents, so directories are created before the
        // files inside them.
        boolean[] complete = {true};
        try (Stream<Path> walk = Files.walk(source)) {
            walk.forEach(path -> {
                try {
                    Path relative = source.relativize(path);
                    Path target = destination.resolve(relative.toString());
                    if (Files.isDirectory(path)) {
                        Files.createDirectories(target);
                    } else {
                        Path parent = target.getParent();
                        if (parent != null) {
                            Files.createDirectories(parent);
                        }
                        Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                } catch (IOException exception) {
                    // Skip entries that can't be read or written; the partial copy
                    // keeps the legacy tree in place.
                    complete[0] = false;
                    LauncherDiagnostics.log("Skipping migration of locked / unreadable entry: " + path, exception);
                }
            });
        }
        return complete[0];
    }

    private static void deleteRecursivelyQuietly(Path root) {
        try (Stream<Path> walk = Files.walk(root)) {
            walk.sorted((a, b) -> b.getNameCount() - a.getNameCount())
                .forEach(path -> {
                    try { Files.deleteIfExists(path); } catch (IOException ignored) {}
                });
        } catch (IOException ignored) {
            // Best effort — entries that cannot be deleted are left behind.
        }
    }

    private static String userHome() {
        return trim(System.getProperty("user.home"));
    }

    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }
}
