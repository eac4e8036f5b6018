/*
 * Provides the shared machinery that concrete bindings use to lay out and prepare per-version
 * instance directories. The constructor fixes an absolute instances root and a bound version.
 * Every path helper first passes the requested version through requireSupportedVersion, so a
 * mismatched version fails before any path is built. Subclasses call ensureDefaultWindowSize and
 * writeLaunchContext while preparing an instance, then loadLaunchContext when building the
 * command, so the properties file written by one is the input to the other. The static helpers
 * turn blank or malformed strings into empty text, zero or a fallback instead of failing.
 */
package com.dallero.launcher.launch;

import com.dallero.launcher.account.AccountProfile;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Shared helpers for the Forge-client bindings.
 */
abstract class AbstractForgeClientBinding implements ForgeClientBinding {

    static final String DEFAULT_VERSION = "1.8.9";
    static final int DEFAULT_WINDOW_WIDTH = 1280;
    static final int DEFAULT_WINDOW_HEIGHT = 720;

    private static final String INSTANCE_NAMESPACE = "forge-client";
    private static final String LAUNCH_CONTEXT_FILE = "launcher-launch.properties";

    private final Path instancesRoot;
    private final String supportedVersion;

    AbstractForgeClientBinding(Path instancesRoot, String supportedVersion) {
        this.instancesRoot = instancesRoot.toAbsolutePath().normalize();
        // A null or blank version falls back to DEFAULT_VERSION, so supportedVersion is never
        // empty and later equality checks always have a real value to compare against.
        this.supportedVersion = trimToEmpty(supportedVersion).isEmpty()
                ? DEFAULT_VERSION
                : trimToEmpty(supportedVersion);
    }

    @Override
    public final String getSupportedVersion() {
        return supportedVersion;
    }

    protected final Path getInstancesRoot() {
        return instancesRoot;
    }

    /**
     * The layout is instancesRoot/forge-client/mc-<version>, so the default version gives
     * .../forge-client/mc-1.8.9. Throws IllegalStateException for any version other than the bound
     * one.
     */
    protected final Path resolveManagedInstanceDirectory(String selectedVersion) {
        String effectiveVersion = requireSupportedVersion(selectedVersion);
        return instancesRoot
                .resolve(INSTANCE_NAMESPACE)
                .resolve("mc-" + sanitizeSegment(effectiveVersion));
    }

    protected final Path resolveManagedLogFile(String selectedVersion) {
        return resolveManagedInstanceDirectory(selectedVersion)
                .resolve("logs")
                .resolve("launcher-client.log");
    }

    /**
     * Makes sure options.txt carries positive overrideWidth and overrideHeight entries, keeping
     * every other line as it was and creating the file when it is absent.
     */
    protected final void ensureDefaultWindowSize(Path instanceDirectory) throws IOException {
        Path optionsFile = instanceDirectory.resolve("options.txt");
        List<String> lines;
        if (Files.isRegularFile(optionsFile)) {
            // ISO_8859_1 maps every byte to a char, so existing content is written back unchanged
            byte[] raw = Files.readAllBytes(optionsFile);
            String content = new String(raw, StandardCharsets.ISO_8859_1);
            lines = new ArrayList<>();
            if (!content.isEmpty()) {
                // The -1 limit keeps empty lines in the middle of the file, and the pattern
                // accepts both LF and CRLF endings.
                Collections.addAll(lines, content.split("\\r?\\n", -1));
                // Remove trailing empty string introduced by split on a trailing newline
                if (!lines.isEmpty() && lines.get(lines.size() - 1).isEmpty()) {
                    lines.remove(lines.size() - 1);
                }
            }
        } else {
            lines = new ArrayList<>();
        }

        boolean widthSet = false;
        boolean heightSet = false;
        // Every matching line is checked, so duplicate keys are each repaired. A value that is
        // missing, non-numeric or not above zero, such as overrideWidth:abc or overrideWidth:0,
        // becomes overrideWidth:1280.
        for (int index = 0; index < lines.size(); index++) {
            String line = lines.get(index);
            if (line.startsWith("overrideWidth:")) {
                widthSet = true;
                int currentWidth = parseOptionInt(line.substring("overrideWidth:".length()));
                if (currentWidth <= 0) {
                    lines.set(index, "overrideWidth:" + DEFAULT_WINDOW_WIDTH);
                }
            } else if (line.startsWith("overrideHeight:")) {
                heightSet = true;
                int currentHeight = parseOptionInt(line.substring("overrideHeight:".length()));
                if (currentHeight <= 0) {
                    lines.set(index, "overrideHeight:" + DEFAULT_WINDOW_HEIGHT);
                }
            }
        }

        // Keys found nowhere are appended at the end, so a new or empty file ends up holding just
        // the two default lines.
        if (!widthSet) {
            lines.add("overrideWidth:" + DEFAULT_WINDOW_WIDTH);
        }
        if (!heightSet) {
            lines.add("overrideHeight:" + DEFAULT_WINDOW_HEIGHT);
        }

        // Files.write rejoins the lines with the platform line separator and adds one after the
        // last line, so the original CRLF or LF endings may change.
        Files.write(optionsFile, lines, StandardCharsets.ISO_8859_1);
    }

    /**
     * Fixed keys are set first and metadata entries afterwards, so a metadata key equal to a fixed
     * key such as accountName replaces its value. Blank keys are skipped and null values are
     * stored as empty. A null profile gives empty account fields, which readers then treat as
     * absent.
     */
    protected final void writeLaunchContext(
            Path instanceDirectory,
            String effectiveVersion,
            AccountProfile accountProfile,
            String memorySelection,
            Map<String, String> metadata) throws IOException {
        Properties context = new Properties();
        context.setProperty("requestedVersion", effectiveVersion);
        context.setProperty("supportedVersion", supportedVersion);
        context.setProperty("launchedAtEpochMilli", Long.toString(System.currentTimeMillis()));
        context.setProperty("memorySelection", trimToEmpty(memorySelection));
        context.setProperty("accountName", accountProfile == null ? "" : accountProfile.getSafeDisplayName());
        context.setProperty("accountType", accountProfile == null ? "" : accountProfile.getTypeLabel());
        context.setProperty("accountUuid", accountProfile == null ? "" : trimToEmpty(accountProfile.getUuid()));
        context.setProperty("accessToken", accountProfile == null ? "" : trimToEmpty(accountProfile.getAccessToken()));
        context.setProperty("launchBinding", getClass().getSimpleName());

        Map<String, String> safeMetadata = metadata == null ? Collections.<String, String>emptyMap() : metadata;
        for (Map.Entry<String, String> entry : safeMetadata.entrySet()) {
            String key = trimToEmpty(entry.getKey());
            if (key.isEmpty()) {
                continue;
            }
            context.setProperty(key, trimToEmpty(entry.getValue()));
        }

        Path contextFile = instanceDirectory.resolve(LAUNCH_CONTEXT_FILE);
        try (Writer writer = Files.newBufferedWriter(contextFile, StandardCharsets.UTF_8)) {
            context.store(writer, "AitoClient launcher -> forge-client binding");
        }
    }

    /**
     * A missing file yields an empty Properties rather than an error, leaving callers to apply
     * their own defaults.
     */
    protected final Properties loadLaunchContext(Path instanceDirectory) throws IOException {
        Properties context = new Properties();
        Path contextFile = instanceDirectory.resolve(LAUNCH_CONTEXT_FILE);
        if (!Files.isRegularFile(contextFile)) {
            return context;
        }

        try (Reader reader = Files.newBufferedReader(contextFile, StandardCharsets.UTF_8)) {
            context.load(reader);
        }
        return context;
    }

    protected final Map<String, String> singletonMetadata(String key, String value) {
        Map<String, String> metadata = new LinkedHashMap<>();
        metadata.put(key, value);
        return metadata;
    }

    /**
     * Blank input means the bound version; any other value must match it exactly after trimming.
     * With the bound version 1.8.9, a request for 1.12.2 throws IllegalStateException.
     */
    protected final String requireSupportedVersion(String selectedVersion) {
        String requestedVersion = trimToEmpty(selectedVersion);
        if (requestedVersion.isEmpty()) {
            return supportedVersion;
        }
        if (!supportedVersion.equals(requestedVersion)) {
            throw new IllegalStateException(
                    "The selected version " + requestedVersion
                            + " is not bound to forge-client. Use the bound version " + supportedVersion + ".");
        }
        return requestedVersion;
    }

    /**
     * Returns 0 for null, blank or unparsable text, so callers treat 0 as not set; surrounding
     * whitespace is tolerated.
     */
    static int parseOptionInt(String rawValue) {
        String value = trimToEmpty(rawValue);
        if (value.isEmpty()) {
            return 0;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException exception) {
            return 0;
        }
    }

    /**
     * Each character outside letters, digits, dot, underscore and hyphen becomes a hyphen, so a
     * b/c turns into a-b-c; an empty result becomes default.
     */
    static String sanitizeSegment(String value) {
        String sanitized = trimToEmpty(value)
                .replaceAll("[^A-Za-z0-9._-]", "-");
        return sanitized.isEmpty() ? "default" : sanitized;
    }

    static String trimToEmpty(String value) {
        return value == null ? "" : value.trim();
    }
}
