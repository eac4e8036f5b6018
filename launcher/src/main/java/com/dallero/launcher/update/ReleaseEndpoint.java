package com.dallero.launcher.update;

import java.util.Locale;

/**
 * Resolves the public-release base URL and builds the fixed-path
 * document URLs within it. The base URL can be overridden via a
 * system property or an environment variable.
 */
public final class ReleaseEndpoint {

    public static final String SYSTEM_PROPERTY = "aitoclient.releases.baseUrl";
    public static final String ENV_VARIABLE = "AITOCLIENT_RELEASES_BASE_URL";
    public static final String DEFAULT_BASE_URL = "https://releases.example/launcher-releases";

    public static final String LAUNCHER_LATEST_PATH = "/launcher/latest.json";
    public static final String MANIFEST_PATH = "/manifest/distribution.json";

    private ReleaseEndpoint() {}

    /**
     * The release base URL, resolved in order: system property,
     * environment variable, then the built-in default.
     */
    public static String getBaseUrl() {
        // A blank or whitespace-only property counts as unset, and it is read again on every call.
        String resolved = System.getProperty(SYSTEM_PROPERTY, "").trim();
        if (!resolved.isEmpty()) return stripTrailingSlash(resolved);
        String env = System.getenv(ENV_VARIABLE);
        if (env != null && !env.trim().isEmpty()) return stripTrailingSlash(env.trim());
        return DEFAULT_BASE_URL;
    }

    public static String launcherLatestUrl() {
        return getBaseUrl() + LAUNCHER_LATEST_PATH;
    }

    public static String distributionManifestUrl() {
        return getBaseUrl() + MANIFEST_PATH;
    }

    /** The platform key of the running host. */
    public static String currentPlatform() {
        // Locale.ENGLISH keeps lower-casing stable under locales such as Turkish; an empty or
        // unrecognised name falls through to "linux".
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
        if (os.contains("win")) return "windows";
        if (os.contains("mac")) return "mac";
        return "linux";
    }

    private static String stripTrailingSlash(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
