/*
 * Loads the distribution manifest over HTTP and keeps the last fetched body and its ETag in a
 * cache directory. refresh() sends the cached ETag, reuses the disk copy on a not-modified answer,
 * a non-OK status or any exception, and otherwise parses and then caches the new body.
 * loadCached() reads only the disk copy. Both return null rather than throwing when nothing usable
 * exists. parse() fills in defaults for missing fields and leaves absent sections null.
 */
package com.dallero.launcher.distribution;

import com.dallero.launcher.LauncherDiagnostics;
import com.dallero.launcher.LauncherPaths;
import com.dallero.launcher.update.HttpFetcher;
import com.dallero.launcher.update.ReleaseEndpoint;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Fetches and parses {@code distribution.json}, caching the most recent
 * successfully-fetched copy and its ETag on disk so the launcher can fall
 * back to it when offline.
 */
public final class DistributionManifestService {

    /**
     * Both cache files live directly in cacheDirectory, the ETag beside the manifest body it
     * belongs to.
     */
    private static final String CACHE_DIR_NAME = "cache";
    private static final String MANIFEST_FILE_NAME = "distribution.json";
    private static final String ETAG_FILE_NAME = "distribution.etag";

    private final String manifestUrl;
    private final Path cacheDirectory;

    public DistributionManifestService() {
        // Uses the release endpoint URL and the launcher's "cache" directory, the same base that
        // ModSyncService extends with "mods".
        this(ReleaseEndpoint.distributionManifestUrl(), defaultCacheDirectory());
    }

    public DistributionManifestService(String manifestUrl, Path cacheDirectory) {
        this.manifestUrl = manifestUrl;
        this.cacheDirectory = cacheDirectory;
    }

    /**
     * Refreshes the manifest from the network, falling back to the cached copy
     * when the server reports it unchanged or the fetch fails. Returns
     * {@code null} when no manifest is available.
     */
    public DistributionManifest refresh() {
        try {
            // Null when no ETag file exists or it cannot be read; it lets the server answer "not
            // modified" instead of sending the body again.
            String cachedEtag = readCachedEtag();
            HttpFetcher.FetchResult result = HttpFetcher.fetchText(manifestUrl, cachedEtag);
            if (result.isNotModified()) {
                return loadCached();
            }
            if (!result.isOk()) {
                LauncherDiagnostics.log("Distribution manifest fetch returned HTTP " + result.status + ".");
                // Any other non-OK status is logged, and the last good disk copy is used instead.
                return loadCached();
            }
            // Parsed before it is cached, so a broken body and its ETag never replace a good copy.
            DistributionManifest manifest = parse(result.body);
            // A failed cache write is only logged inside writeCache, so the freshly parsed
            // manifest is still returned.
            writeCache(result.body, result.etag);
            return manifest;
        } catch (IOException exception) {
            LauncherDiagnostics.log("Distribution manifest refresh failed.", exception);
            return loadCached();
        } catch (RuntimeException exception) {
            LauncherDiagnostics.log("Distribution manifest refresh threw.", exception);
            return loadCached();
        }
    }

    /** Returns the cached manifest copy without touching the network, or {@code null} when absent. */
    public DistributionManifest loadCached() {
        try {
            Path manifestFile = cacheDirectory.resolve(MANIFEST_FILE_NAME);
            // A missing cache file is the normal first-run case and is not logged.
            if (!Files.isRegularFile(manifestFile)) {
                return null;
            }
            byte[] bytes = Files.readAllBytes(manifestFile);
            // A read error or an unparsable copy both yield no manifest.
            return parse(new String(bytes, StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException exception) {
            LauncherDiagnostics.log("Failed to read cached distribution manifest.", exception);
            return null;
        }
    }

    /** Cache directory used for the on-disk manifest copy. */
    public Path getCacheDirectory() {
        return cacheDirectory;
    }

    private void writeCache(String body, String etag) {
        try {
            Files.createDirectories(cacheDirectory);
            Path manifestFile = cacheDirectory.resolve(MANIFEST_FILE_NAME);
            // The body goes to a temporary file first and is then moved into place, so a write
            // interrupted midway never leaves a truncated manifest under the real name.
            Path tempFile = cacheDirectory.resolve(MANIFEST_FILE_NAME + ".tmp");
            try (OutputStream out = Files.newOutputStream(tempFile)) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            Files.move(tempFile, manifestFile, StandardCopyOption.REPLACE_EXISTING);

            // The ETag is written only after the manifest has been moved into place, so it never
            // refers to a body that is not on disk.
            Path etagFile = cacheDirectory.resolve(ETAG_FILE_NAME);
            Properties properties = new Properties();
            // A response without an ETag is stored as an empty value, which readCachedEtag returns
            // as "" rather than null.
            properties.setProperty("etag", etag == null ? "" : etag);
            try (OutputStream out = Files.newOutputStream(etagFile)) {
                properties.store(out, "AitoLauncher distribution manifest cache");
            }
        } catch (IOException exception) {
            LauncherDiagnostics.log("Failed to write distribution manifest cache.", exception);
        }
    }

    private String readCachedEtag() {
        Path etagFile = cacheDirectory.resolve(ETAG_FILE_NAME);
        if (!Files.isRegularFile(etagFile)) {
            return null;
        }
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(etagFile)) {
            properties.load(in);
        } catch (IOException exception) {
            // An unreadable ETag file is treated the same as no file.
            return null;
        }
        return properties.getProperty("etag", "");
    }

    private static DistributionManifest parse(String body) {
        // A blank body yields null instead of a parse exception.
        if (body == null || body.trim().isEmpty()) {
            return null;
        }
        // A top-level value that is not a JSON object throws here, and the callers turn that into
        // a fallback.
        JsonObject root = JsonParser.parseString(body).getAsJsonObject();
        // Manifests without the field count as schema version 1.
        int schemaVersion = root.has("schemaVersion") ? root.get("schemaVersion").getAsInt() : 1;
        String channel = optString(root, "channel", "stable");
        String publishedAt = optString(root, "publishedAt", "");

        DistributionManifest.ModEntry mod = null;
        // Only a JSON object counts; a missing mod key or one of another type leaves mod null,
        // which ModSyncService treats as "no manifest mod".
        if (root.has("mod") && root.get("mod").isJsonObject()) {
            JsonObject m = root.getAsJsonObject("mod");
            mod = new DistributionManifest.ModEntry(
                    optString(m, "id", "aitoclient"),
                    optString(m, "version", ""),
                    optString(m, "url", ""),
                    optString(m, "sha256", ""),
                    m.has("size") ? m.get("size").getAsLong() : 0L);
        }

        DistributionManifest.ForgeEntry forge = null;
        if (root.has("forge") && root.get("forge").isJsonObject()) {
            JsonObject f = root.getAsJsonObject("forge");
            forge = new DistributionManifest.ForgeEntry(
                    optString(f, "version", ""),
                    optString(f, "installerUrl", ""),
                    optString(f, "sha256", ""));
        }

        DistributionManifest.ServerEntry server = null;
        if (root.has("server") && root.get("server").isJsonObject()) {
            JsonObject s = root.getAsJsonObject("server");
            server = new DistributionManifest.ServerEntry(
                    optString(s, "host", "play.game-server.example"),
                    s.has("port") ? s.get("port").getAsInt() : 25565);
        }

        List<String> changelog = new ArrayList<>();
        if (root.has("changelog") && root.get("changelog").isJsonArray()) {
            for (JsonElement element : root.getAsJsonArray("changelog")) {
                // JSON null entries are skipped, while nested arrays or objects make getAsString
                // throw, which fails the whole parse.
                if (element != null && !element.isJsonNull()) {
                    changelog.add(element.getAsString());
                }
            }
        }

        return new DistributionManifest(schemaVersion, channel, publishedAt, mod, forge, server, changelog);
    }

    /**
     * Returns the fallback for a missing key or a JSON null; numbers and booleans come back as
     * their text, e.g. 25565 becomes "25565".
     */
    private static String optString(JsonObject object, String key, String fallback) {
        if (object == null || !object.has(key) || object.get(key).isJsonNull()) {
            return fallback;
        }
        return object.get(key).getAsString();
    }

    private static Path defaultCacheDirectory() {
        return LauncherPaths.resolve(CACHE_DIR_NAME);
    }
}
