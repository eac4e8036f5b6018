/*
 * Picks the mod jar the launcher should use by checking a cached download against the manifest's
 * mod entry. ensureUpToDate() gets a manifest and validates the entry's version, URL and hash. It
 * then either reuses the cached jar or downloads the published one to a ".partial" file. After the
 * SHA-256 check passes, that file is moved over the cached jar and a ".version" marker is written.
 * Missing manifests, incomplete entries, hash mismatches and I/O errors all return the caller's
 * bundled jar inside a SyncResult instead of throwing.
 */
package com.dallero.launcher.distribution;

import com.dallero.launcher.LauncherDiagnostics;
import com.dallero.launcher.LauncherPaths;
import com.dallero.launcher.update.HttpFetcher;
import com.dallero.launcher.update.SemVer;
import com.dallero.launcher.update.Sha256;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Compares the cached mod jar to the version published in
 * {@link DistributionManifest} and, when the manifest is newer, downloads
 * the new jar to the cache directory. Verifies SHA-256 before promoting
 * the downloaded jar over the cached one.
 */
public final class ModSyncService {

    private static final String MODS_CACHE_DIR = "mods";

    private final DistributionManifestService manifestService;
    private final Path cacheDirectory;

    public ModSyncService(DistributionManifestService manifestService) {
        // By default mod jars go in a "mods" folder inside the manifest service's cache directory.
        this(manifestService, manifestService.getCacheDirectory().resolve(MODS_CACHE_DIR));
    }

    public ModSyncService(DistributionManifestService manifestService, Path cacheDirectory) {
        this.manifestService = manifestService;
        this.cacheDirectory = cacheDirectory;
    }

    /**
     * Returns the best-known mod jar to use.
     *
     * <p>When the manifest describes a usable mod entry, the cached jar is
     * returned if it is current and matches the published hash; otherwise the
     * published jar is downloaded. Whenever no manifest is available or the
     * sync fails, {@code fallbackBundledJar} is returned instead.</p>
     */
    public SyncResult ensureUpToDate(Path fallbackBundledJar) {
        DistributionManifest manifest = manifestService.refresh();
        if (manifest == null) {
            manifest = manifestService.loadCached();
        }
        // With no manifest or no mod section, the result is UNKNOWN with a null version and the
        // bundled jar.
        if (manifest == null || manifest.mod == null) {
            return SyncResult.unknown(fallbackBundledJar,
                    "No distribution manifest available; using bundled mod jar.");
        }
        DistributionManifest.ModEntry remote = manifest.mod;
        // All three fields are required, because without a hash a downloaded jar could not be
        // verified.
        if (remote.version.isEmpty() || remote.url.isEmpty() || remote.sha256.isEmpty()) {
            return SyncResult.unknown(fallbackBundledJar,
                    "Manifest mod entry is incomplete; using bundled mod jar.");
        }
        // A version that does not parse gives null, so it also falls back to the bundled jar.
        SemVer remoteVersion = SemVer.parse(remote.version);
        if (remoteVersion == null) {
            return SyncResult.unknown(fallbackBundledJar,
                    "Manifest mod version '" + remote.version + "' is not semver-shaped.");
        }

        try {
            Files.createDirectories(cacheDirectory);
            String fileName = inferFileName(remote);
            Path cachedJar = cacheDirectory.resolve(fileName);
            // The marker file holds the version of the last jar promoted into this directory, and
            // is null when absent or unparsable.
            SemVer cachedVersion = readCachedVersion();

            // The cache is reused only if the jar exists, the marker parses, the remote is not
            // newer and the jar still hashes to the published value; a damaged jar of the same
            // version is therefore downloaded again.
            if (Files.isRegularFile(cachedJar)
                    && cachedVersion != null
                    && !remoteVersion.isNewerThan(cachedVersion)
                    && Sha256.verify(cachedJar, remote.sha256)) {
                return SyncResult.upToDate(cachedJar, remoteVersion,
                        "Mod jar already on " + cachedVersion.canonical() + ".");
            }

            Path partial = cacheDirectory.resolve(fileName + ".partial");
            // Removes a leftover staged file, for example from a download interrupted in an
            // earlier run.
            Files.deleteIfExists(partial);
            HttpFetcher.downloadTo(remote.url, partial);
            // On a mismatch the staged file is deleted and the existing cached jar is left as it
            // was, but the bundled jar is the one returned.
            if (!Sha256.verify(partial, remote.sha256)) {
                Files.deleteIfExists(partial);
                return SyncResult.failed(fallbackBundledJar, remoteVersion,
                        "SHA-256 mismatch for downloaded mod jar; deleted staged file.");
            }
            // The staged file sits in the same directory as the target; a filesystem that cannot
            // move atomically throws an IOException, which ends in FAILED below.
            Files.move(partial, cachedJar,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
            // The marker follows the jar; if writing it fails, the next run sees an old or missing
            // marker and downloads again.
            writeCachedVersion(remoteVersion);
            return SyncResult.updated(cachedJar, remoteVersion,
                    cachedVersion == null
                            ? "Pulled mod " + remoteVersion.canonical() + " from manifest."
                            : "Updated mod jar " + cachedVersion.canonical()
                                    + " -> " + remoteVersion.canonical() + ".");
        } catch (IOException exception) {
            LauncherDiagnostics.log("Mod sync failed.", exception);
            // getMessage() may be null, which SyncResult stores as an empty string.
            return SyncResult.failed(fallbackBundledJar, remoteVersion, exception.getMessage());
        } catch (RuntimeException exception) {
            LauncherDiagnostics.log("Mod sync threw.", exception);
            return SyncResult.failed(fallbackBundledJar, remoteVersion, exception.getMessage());
        }
    }

    /** Cache directory carrying downloaded mod jars. */
    public Path getCacheDirectory() {
        return cacheDirectory;
    }

    private SemVer readCachedVersion() {
        Path versionFile = cacheDirectory.resolve(".version");
        if (!Files.isRegularFile(versionFile)) {
            return null;
        }
        try {
            byte[] bytes = Files.readAllBytes(versionFile);
            // Surrounding whitespace such as a trailing newline is trimmed before parsing; text
            // that does not parse gives null and forces a download.
            return SemVer.parse(new String(bytes, StandardCharsets.UTF_8).trim());
        } catch (IOException exception) {
            return null;
        }
    }

    private void writeCachedVersion(SemVer version) {
        if (version == null) {
            return;
        }
        Path versionFile = cacheDirectory.resolve(".version");
        try {
            Files.write(versionFile, version.canonical().getBytes(StandardCharsets.UTF_8));
        } catch (IOException exception) {
            LauncherDiagnostics.log("Failed to persist cached mod version marker.", exception);
        }
    }

    private static String inferFileName(DistributionManifest.ModEntry remote) {
        // A query string or fragment, as on signed download links, is not part of the name.
        String url = remote.url.replaceFirst("[?#].*$", "");
        int slash = url.lastIndexOf('/');
        String fromUrl = slash >= 0 && slash + 1 < url.length() ? url.substring(slash + 1) : "";
        if (!fromUrl.isEmpty()) {
            return fromUrl;
        }
        // Used when the URL has no slash or ends in one, e.g. an id "" with version "1.3.0" gives
        // "aitoclient-1.3.0.jar".
        String id = remote.id.isEmpty() ? "aitoclient" : remote.id;
        return id + "-" + remote.version + ".jar";
    }

    /** Outcome of a single sync attempt. */
    public static final class SyncResult {

        public enum State {
            UP_TO_DATE,
            UPDATED,
            FAILED,
            UNKNOWN
        }

        public final State state;
        /**
         * The cached jar for UP_TO_DATE and UPDATED, and the caller's fallback jar for FAILED and
         * UNKNOWN.
         */
        public final Path activeModJar;
        /**
         * Null only for UNKNOWN, where no valid remote version was known.
         */
        public final SemVer modVersion;
        public final String message;

        private SyncResult(State state, Path activeModJar, SemVer modVersion, String message) {
            this.state = state;
            this.activeModJar = activeModJar;
            this.modVersion = modVersion;
            this.message = message == null ? "" : message;
        }

        static SyncResult upToDate(Path jar, SemVer version, String message) {
            return new SyncResult(State.UP_TO_DATE, jar, version, message);
        }

        static SyncResult updated(Path jar, SemVer version, String message) {
            return new SyncResult(State.UPDATED, jar, version, message);
        }

        static SyncResult failed(Path fallbackJar, SemVer version, String message) {
            return new SyncResult(State.FAILED, fallbackJar, version, message);
        }

        static SyncResult unknown(Path fallbackJar, String message) {
            return new SyncResult(State.UNKNOWN, fallbackJar, null, message);
        }
    }

    /** Default cache directory for downloaded mod jars. */
    public static Path defaultCacheDir() {
        // Matches the path the single-argument constructor builds when the manifest service uses
        // its default cache directory.
        return LauncherPaths.resolve("cache").resolve(MODS_CACHE_DIR);
    }
}
