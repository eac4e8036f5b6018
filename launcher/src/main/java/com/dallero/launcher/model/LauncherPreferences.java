package com.dallero.launcher.model;

import com.dallero.launcher.LauncherDiagnostics;
import com.dallero.launcher.LauncherPaths;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Persists the launcher settings that the user can change but that should survive across restarts:
 * the allocated RAM and whether the launcher closes after launching Minecraft.
 *
 * <p>Storage is a single flat {@code .properties} file under the launcher root.
 *
 * <p>{@link #bind(LauncherState)} seeds the observable state from disk and then writes every
 * subsequent change back out. A missing or unreadable file simply falls back to the defaults below.
 */
public final class LauncherPreferences {

    /** Floor for the launcher RAM allocation, in gigabytes. */
    public static final int MIN_RAM_GB = 4;
    /** Ceiling for the launcher RAM allocation, in gigabytes. */
    public static final int MAX_RAM_GB = 16;
    /** Default RAM allocation, in gigabytes. */
    public static final int DEFAULT_RAM_GB = 8;

    private static final String FILE_PROPERTY_OVERRIDE = "aitoclient.launcher.preferencesFile";
    private static final String KEY_RAM_GB = "ram.allocationGb";
    private static final String KEY_CLOSE_ON_LAUNCH = "behavior.closeOnLaunch";

    private final Path storeFile;

    public LauncherPreferences() {
        this(defaultStoreFile());
    }

    public LauncherPreferences(Path storeFile) {
        // A null path falls back to the default location. Any other path is made absolute and
        // normalized, so getStoreFile and the log messages show the resolved file.
        this.storeFile = storeFile == null ? defaultStoreFile() : storeFile.toAbsolutePath().normalize();
    }

    public Path getStoreFile() {
        return storeFile;
    }

    /**
     * Loads the persisted values into {@code launcherState} and wires write-through listeners so any
     * later change is saved immediately.
     */
    public void bind(LauncherState launcherState) {
        if (launcherState == null) {
            throw new IllegalArgumentException("launcherState is required");
        }

        Properties properties = load();
        // A missing, blank or non-numeric value falls back to 8 before clamping to 4..16. For
        // example, "32" loads as 16 and "2" loads as 4.
        int ramGb = clampRam(parseInt(properties.getProperty(KEY_RAM_GB), DEFAULT_RAM_GB));
        // A missing or blank value means true. Any other text except "true" in any case reads as
        // false.
        boolean closeOnLaunch = parseBoolean(properties.getProperty(KEY_CLOSE_ON_LAUNCH), true);

        // The loaded values are set before the listeners are attached, so seeding the state does
        // not write the file straight back.
        launcherState.getRamAllocationGb().set(ramGb);
        launcherState.getCloseOnLaunch().set(closeOnLaunch);

        launcherState.getRamAllocationGb().addListener((observable, oldValue, newValue) -> {
            if (newValue == null) {
                return;
            }
            // Only the stored value is clamped. Setting the property to 20 writes 16 but leaves 20
            // in the state until the next bind.
            persist(KEY_RAM_GB, Integer.toString(clampRam(newValue.intValue())));
        });
        launcherState.getCloseOnLaunch().addListener((observable, oldValue, newValue) ->
                persist(KEY_CLOSE_ON_LAUNCH, Boolean.toString(Boolean.TRUE.equals(newValue))));
    }

    private Properties load() {
        Properties properties = new Properties();
        // A missing file yields empty properties, so every lookup falls through to its default.
        if (!Files.isRegularFile(storeFile)) {
            return properties;
        }
        try (Reader reader = Files.newBufferedReader(storeFile, StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException exception) {
            LauncherDiagnostics.log("Failed to load launcher preferences from " + storeFile + "; using defaults.", exception);
        }
        return properties;
    }

    /**
     * Re-reads the file and changes one key, so the other key survives each write. Synchronized so
     * that two listeners firing at once cannot interleave their read-modify-write cycles.
     */
    private synchronized void persist(String key, String value) {
        Properties properties = load();
        properties.setProperty(key, value);

        try {
            Path parent = storeFile.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            try (Writer writer = Files.newBufferedWriter(storeFile, StandardCharsets.UTF_8)) {
                properties.store(writer, "AitoClient launcher settings");
            }
        } catch (IOException exception) {
            LauncherDiagnostics.log("Failed to persist launcher preference '" + key + "' to " + storeFile + ".", exception);
        }
    }

    private static Path defaultStoreFile() {
        // A blank or whitespace-only system property counts as unset.
        String override = System.getProperty(FILE_PROPERTY_OVERRIDE, "").trim();
        if (!override.isEmpty()) {
            return Paths.get(override);
        }
        return LauncherPaths.resolve("launcher.properties");
    }

    private static int parseInt(String value, int fallback) {
        if (value == null || value.trim().isEmpty()) {
            return fallback;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    private static boolean parseBoolean(String value, boolean fallback) {
        if (value == null || value.trim().isEmpty()) {
            return fallback;
        }
        return Boolean.parseBoolean(value.trim());
    }

    private static int clampRam(int gb) {
        if (gb < MIN_RAM_GB) {
            return MIN_RAM_GB;
        }
        if (gb > MAX_RAM_GB) {
            return MAX_RAM_GB;
        }
        return gb;
    }
}
