package com.dallero.launcher.update;

import com.dallero.launcher.LauncherDiagnostics;
import com.dallero.launcher.LauncherPaths;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Launcher self-update workflow in two phases:
 *
 * <ol>
 *   <li>{@link #check()} fetches the launcher's {@code latest.json} manifest,
 *       compares its semver to the currently-running launcher version,
 *       stages the remote jar/installer under {@code updates/pending/}
 *       and verifies its SHA-256.</li>
 *   <li>{@link #applyStagedUpdate(UpdateOutcome)} either starts the staged
 *       installer or spawns the separate updater jar, handing it the
 *       {@code staged → live} swap targets and the relaunch command.</li>
 * </ol>
 *
 * <p>Two artefact shapes are supported: a portable {@code .jar} swap and an
 * OS installer executable. The {@code "installer"} sub-key of
 * {@code latest.json} is only consulted on Windows when
 * {@code aitoclient.bootstrap.installMode=jpackage}; otherwise the
 * jar entry is used.</p>
 */
public final class LauncherUpdateService {

    /**
     * Resolved against LauncherPaths, using the platform's separator between the two levels.
     */
    private static final String STAGING_DIR_NAME = "updates" + File.separator + "pending";

    private final String latestUrl;

    public LauncherUpdateService() {
        this(ReleaseEndpoint.launcherLatestUrl());
    }

    public LauncherUpdateService(String latestUrl) {
        this.latestUrl = latestUrl;
    }

    /**
     * Discovers, downloads and SHA-256-verifies a newer launcher build. Returns
     * a structured outcome instead of throwing I/O or runtime exceptions, so the
     * caller can render status in one place regardless of the branch taken.
     */
    public UpdateOutcome check() {
        // Read before the try so every outcome, failures included, reports the running version. It
        // may be null.
        SemVer current = readCurrentVersion();
        try {
            HttpFetcher.FetchResult result = HttpFetcher.fetchText(latestUrl, null);
            if (!result.isOk()) {
                return UpdateOutcome.failed(current, null,
                        "Launcher manifest fetch returned HTTP " + result.status);
            }
            LauncherManifest manifest = parse(result.body);
            if (manifest == null || manifest.version == null) {
                return UpdateOutcome.failed(current, null, "Launcher manifest is malformed.");
            }
            SemVer remote = SemVer.parse(manifest.version);
            if (remote == null) {
                return UpdateOutcome.failed(current, null,
                        "Launcher manifest version '" + manifest.version + "' is not semver-shaped.");
            }
            // When the running version is unknown, any parseable remote version counts as newer
            // and gets staged.
            if (current != null && !remote.isNewerThan(current)) {
                return UpdateOutcome.upToDate(current,
                        "Already on " + current.canonical() + ".");
            }
            String platform = ReleaseEndpoint.currentPlatform();
            // Prefer the OS installer only for jpackage installs on Windows.
            boolean preferInstaller = "windows".equals(platform) && isJpackageInstall();
            LauncherAsset asset = preferInstaller ? manifest.installerFor(platform) : null;
            AssetType type = AssetType.JAR;
            // The installer is used only if it has a non-empty URL. Otherwise the jar asset is
            // looked up and the type stays JAR.
            if (asset != null && !asset.url.isEmpty()) {
                type = AssetType.INSTALLER;
            } else {
                asset = manifest.assetFor(platform);
            }
            if (asset == null || asset.url.isEmpty()) {
                return UpdateOutcome.failed(current, remote,
                        "No '" + platform + "' asset listed in launcher manifest " + remote.canonical() + ".");
            }
            // Refuses to download without a hash, so nothing is ever staged unverified.
            if (asset.sha256.trim().isEmpty()) {
                return UpdateOutcome.failed(current, remote,
                        "No SHA-256 listed for the '" + platform + "' asset in launcher manifest " + remote.canonical() + ".");
            }
            Path stagingDir = stagingDirectory();
            Files.createDirectories(stagingDir);
            String filename = inferFileName(asset.url, remote, platform);
            Path stagedFile = stagingDir.resolve(filename);
            HttpFetcher.downloadTo(asset.url, stagedFile);
            // A mismatching file is removed before returning, and the failed outcome carries no
            // path, so it can never be applied.
            if (!Sha256.verify(stagedFile, asset.sha256)) {
                Files.deleteIfExists(stagedFile);
                return UpdateOutcome.failed(current, remote,
                        "SHA-256 mismatch for " + filename + "; staged file deleted.");
            }
            return UpdateOutcome.staged(current, remote, stagedFile, type);
        } catch (IOException exception) {
            LauncherDiagnostics.log("Launcher update check failed.", exception);
            return UpdateOutcome.failed(current, null, exception.getMessage());
        } catch (RuntimeException exception) {
            LauncherDiagnostics.log("Launcher update check threw.", exception);
            return UpdateOutcome.failed(current, null, exception.getMessage());
        }
    }

    /**
     * Applies a staged update: a staged installer is started directly, a staged
     * jar is handed to the out-of-process updater together with the running
     * launcher jar it should replace.
     */
    public void applyStagedUpdate(UpdateOutcome outcome) throws IOException {
        // Only STAGED outcomes carry a path. upToDate and failed always set it to null.
        if (outcome == null || outcome.state != UpdateOutcome.State.STAGED || outcome.stagedJar == null) {
            throw new IOException("No staged launcher update is ready to apply.");
        }
        // The staged file may have disappeared between check and apply.
        if (!Files.isRegularFile(outcome.stagedJar)) {
            throw new IOException("Staged launcher artifact is missing: " + outcome.stagedJar);
        }
        // The installer replaces the launcher by itself, so the running jar is not needed on this
        // branch.
        if (outcome.assetType == AssetType.INSTALLER) {
            spawnInstaller(outcome.stagedJar);
            return;
        }
        Path live = locateLiveLauncherJar();
        if (live == null) {
            throw new IOException("Could not locate the running launcher jar to swap in the update.");
        }
        spawnUpdater(outcome.stagedJar, live);
    }

    /** True iff the {@code aitoclient.bootstrap.installMode} system property is {@code jpackage}. */
    public boolean isJpackageInstall() {
        // Case-insensitive and trimmed. An unset property reads as empty and yields false.
        return "jpackage".equalsIgnoreCase(System.getProperty("aitoclient.bootstrap.installMode", "").trim());
    }

    /**
     * Launches a staged OS installer through {@code cmd.exe /c start} with the
     * {@code /passive /norestart} options. Does not wait for the installer.
     */
    private void spawnInstaller(Path stagedInstaller) throws IOException {
        List<String> command = new ArrayList<>();
        command.add("cmd.exe");
        command.add("/c");
        command.add("start");
        // start takes its first quoted argument as the window title. Without this empty title, the
        // quoted installer path would be taken as the title and not run.
        command.add("");
        // /B keeps start from opening a new console window. The two options after the path go to
        // the installer.
        command.add("/B");
        command.add(stagedInstaller.toAbsolutePath().toString());
        command.add("/passive");
        command.add("/norestart");
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.redirectErrorStream(true);
        builder.inheritIO();
        // The process is not awaited, so the launcher keeps running while the installer starts.
        builder.start();
    }

    /**
     * Spawns the updater jar, handing it the staged file, the live file and the
     * command ({@code java -jar <live jar>}) to relaunch the launcher with.
     */
    public void spawnUpdater(Path stagedJar, Path liveJar) throws IOException {
        Path updaterJar = locateUpdaterJar();
        if (updaterJar == null || !Files.isRegularFile(updaterJar)) {
            throw new IOException("Updater jar not found; cannot apply launcher update.");
        }
        List<String> command = new ArrayList<>();
        // Argument order is the updater's contract: staged file, live file, then the full relaunch
        // command.
        command.add(detectJavaExecutable());
        command.add("-jar");
        command.add(updaterJar.toAbsolutePath().toString());
        command.add(stagedJar.toAbsolutePath().toString());
        command.add(liveJar.toAbsolutePath().toString());
        command.add(detectJavaExecutable());
        command.add("-jar");
        command.add(liveJar.toAbsolutePath().toString());
        ProcessBuilder builder = new ProcessBuilder(command);
        // Inherit IO so a failed swap shows up in the launcher's console.
        builder.inheritIO();
        builder.start();
    }

    /**
     * Best-effort lookup of the jar the running launcher was launched from. Returns
     * {@code null} when the launcher was started from an extracted classpath.
     */
    public Path locateLiveLauncherJar() {
        // The bundle jar handed over by the bootstrap takes precedence.
        String bootstrapBundleJar = System.getProperty("aitoclient.bootstrap.bundleJar", "").trim();
        // The bootstrap property wins only if it names an existing regular file. Otherwise the
        // code source location is used.
        if (!bootstrapBundleJar.isEmpty()) {
            Path bundlePath = Paths.get(bootstrapBundleJar);
            if (Files.isRegularFile(bundlePath)) {
                return bundlePath;
            }
        }
        try {
            ProtectionDomain protectionDomain = LauncherUpdateService.class.getProtectionDomain();
            CodeSource source = protectionDomain == null ? null : protectionDomain.getCodeSource();
            URL location = source == null ? null : source.getLocation();
            if (location == null) {
                return null;
            }
            File file = new File(location.toURI());
            // A directory code source, such as an extracted classpath, is not a file and gives
            // null.
            if (!file.isFile()) {
                return null;
            }
            return file.toPath();
        } catch (URISyntaxException exception) {
            return null;
        }
    }

    /**
     * Locates {@code AitoLauncher-updater.jar} next to the jar this class was
     * loaded from, then in its {@code lib/} and {@code updater/} subdirectories.
     */
    public Path locateUpdaterJar() {
        Path classpathSource = locateClasspathSourceJar();
        if (classpathSource != null) {
            Path parent = classpathSource.toAbsolutePath().getParent();
            if (parent != null) {
                // Checked in this order, and the first existing file wins.
                Path[] candidates = new Path[] {
                        parent.resolve("AitoLauncher-updater.jar"),
                        parent.resolve("lib").resolve("AitoLauncher-updater.jar"),
                        parent.resolve("updater").resolve("AitoLauncher-updater.jar")
                };
                for (Path candidate : candidates) {
                    if (Files.isRegularFile(candidate)) {
                        return candidate;
                    }
                }
            }
        }
        return null;
    }

    private Path locateClasspathSourceJar() {
        try {
            ProtectionDomain protectionDomain = LauncherUpdateService.class.getProtectionDomain();
            CodeSource source = protectionDomain == null ? null : protectionDomain.getCodeSource();
            URL location = source == null ? null : source.getLocation();
            if (location == null) {
                return null;
            }
            File file = new File(location.toURI());
            if (!file.isFile()) {
                return null;
            }
            return file.toPath();
        } catch (URISyntaxException exception) {
            return null;
        }
    }

    /**
     * Reads the launcher's own version, in precedence order:
     * <ol>
     *   <li>{@code aitoclient.launcher.versionOverride} system property, so a
     *       launcher can pretend to be any version.</li>
     *   <li>The jar manifest's {@code Implementation-Version} on the
     *       jar this class was loaded from.</li>
     *   <li>The {@code launcher.version} property bundled into the
     *       resources.</li>
     * </ol>
     */
    public SemVer readCurrentVersion() {
        String override = System.getProperty("aitoclient.launcher.versionOverride", "").trim();
        if (!override.isEmpty()) {
            SemVer parsed = SemVer.parse(override);
            // An override that fails to parse is ignored and the lookup falls through to the
            // manifest.
            if (parsed != null) return parsed;
        }
        SemVer fromManifest = readVersionFromOwnJarManifest();
        if (fromManifest != null) return fromManifest;
        return readVersionFromBundledProperties();
    }

    private SemVer readVersionFromOwnJarManifest() {
        try {
            ProtectionDomain protectionDomain = LauncherUpdateService.class.getProtectionDomain();
            CodeSource source = protectionDomain == null ? null : protectionDomain.getCodeSource();
            URL location = source == null ? null : source.getLocation();
            if (location == null) {
                return null;
            }
            // If the class was loaded from a directory, opening it as a jar throws, and the catch
            // below returns null so the bundled properties are tried next.
            try (JarFile jar = new JarFile(new File(location.toURI()))) {
                Manifest manifest = jar.getManifest();
                if (manifest == null) return null;
                Attributes main = manifest.getMainAttributes();
                String version = main.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
                return SemVer.parse(version);
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    private SemVer readVersionFromBundledProperties() {
        try (InputStream in = LauncherUpdateService.class.getResourceAsStream("/aitoclient-launcher.properties")) {
            if (in == null) return null;
            Properties props = new Properties();
            props.load(in);
            String value = props.getProperty("launcher.version", "").trim();
            if (value.isEmpty()) return null;
            return SemVer.parse(value);
        } catch (Exception ignored) {
            return null;
        }
    }

    private Path stagingDirectory() {
        return LauncherPaths.resolve(STAGING_DIR_NAME);
    }

    private static String detectJavaExecutable() {
        String home = System.getProperty("java.home", "");
        // On Windows javaw is used so the relaunched process opens no console window.
        boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH).contains("win");
        String binary = windows ? "javaw.exe" : "java";
        File candidate = new File(home, "bin" + File.separator + binary);
        // Falls back to the bare name, resolved through PATH, when no binary exists under
        // java.home.
        return candidate.isFile() ? candidate.getAbsolutePath() : (windows ? "javaw" : "java");
    }

    /**
     * The last path segment wins: a URL ending in /AitoLauncher.jar stages AitoLauncher.jar. A URL
     * ending in a slash falls back to AitoLauncher-<version>-<platform>.jar. A query string or
     * fragment, as on signed download links, is not part of the name.
     */
    private static String inferFileName(String url, SemVer version, String platform) {
        url = url.replaceFirst("[?#].*$", "");
        int slash = url.lastIndexOf('/');
        if (slash >= 0 && slash + 1 < url.length()) {
            return url.substring(slash + 1);
        }
        return "AitoLauncher-" + version.canonical() + "-" + platform + ".jar";
    }

    // ----- Manifest parsing -------------------------------------------------

    private static LauncherManifest parse(String body) {
        if (body == null || body.trim().isEmpty()) {
            return null;
        }
        // A body that is valid JSON but not an object throws IllegalStateException, which check
        // reports as a failure.
        JsonObject root = JsonParser.parseString(body).getAsJsonObject();
        LauncherManifest manifest = new LauncherManifest();
        // Defaults to 1 when absent.
        manifest.schemaVersion = root.has("schemaVersion") ? root.get("schemaVersion").getAsInt() : 1;
        manifest.version = optString(root, "version", "");
        manifest.publishedAt = optString(root, "publishedAt", "");
        readAssetMap(root, "assets", manifest.assets);
        readAssetMap(root, "installer", manifest.installers);
        return manifest;
    }

    private static void readAssetMap(JsonObject root, String key, Map<String, LauncherAsset> sink) {
        if (!root.has(key) || !root.get(key).isJsonObject()) {
            return;
        }
        JsonObject group = root.getAsJsonObject(key);
        // Only these three platform keys are read, and others are ignored. They must match the
        // names ReleaseEndpoint.currentPlatform returns for lookups to succeed.
        for (String platform : new String[] {"windows", "mac", "linux"}) {
            if (!group.has(platform) || !group.get(platform).isJsonObject()) {
                continue;
            }
            JsonObject entry = group.getAsJsonObject(platform);
            LauncherAsset asset = new LauncherAsset();
            asset.url = optString(entry, "url", "");
            asset.sha256 = optString(entry, "sha256", "");
            // Defaults to 0 when absent.
            asset.size = entry.has("size") ? entry.get("size").getAsLong() : 0L;
            // Entries without a URL are dropped, so a map lookup never returns an empty URL.
            if (!asset.url.isEmpty()) {
                sink.put(platform, asset);
            }
        }
    }

    private static String optString(JsonObject object, String key, String fallback) {
        // An explicit JSON null is treated the same as a missing key.
        if (object == null || !object.has(key) || object.get(key).isJsonNull()) {
            return fallback;
        }
        return object.get(key).getAsString();
    }

    /** How the staged artefact should be applied. */
    public enum AssetType { JAR, INSTALLER }

    private static final class LauncherManifest {
        int schemaVersion;
        String version;
        String publishedAt;
        Map<String, LauncherAsset> assets = new LinkedHashMap<>();
        Map<String, LauncherAsset> installers = new LinkedHashMap<>();

        LauncherAsset assetFor(String platform) { return assets.get(platform); }
        LauncherAsset installerFor(String platform) { return installers.get(platform); }
    }

    private static final class LauncherAsset {
        String url = "";
        String sha256 = "";
        long size;
    }

    /**
     * Outcome of {@link #check()}.
     */
    public static final class UpdateOutcome {

        public enum State { UP_TO_DATE, STAGED, FAILED }

        public final State state;
        public final SemVer current;
        public final SemVer remote;
        public final Path stagedJar;
        /**
         * How {@code stagedJar} should be applied. {@link AssetType#JAR}
         * triggers an updater swap. {@link AssetType#INSTALLER}
         * runs an OS installer and is only chosen under
         * {@code aitoclient.bootstrap.installMode=jpackage}.
         */
        public final AssetType assetType;
        public final String message;

        private UpdateOutcome(State state,
                              SemVer current,
                              SemVer remote,
                              Path stagedJar,
                              AssetType assetType,
                              String message) {
            this.state = state;
            this.current = current;
            this.remote = remote;
            this.stagedJar = stagedJar;
            this.assetType = assetType;
            this.message = message;
        }

        static UpdateOutcome upToDate(SemVer current, String message) {
            // Remote is set equal to current, since nothing newer was found.
            return new UpdateOutcome(State.UP_TO_DATE, current, current, null, AssetType.JAR, message);
        }

        static UpdateOutcome staged(SemVer current, SemVer remote, Path stagedJar, AssetType assetType) {
            String summary = "Staged launcher update "
                    + (remote == null ? "?" : remote.canonical())
                    + " (" + (assetType == AssetType.INSTALLER ? "installer" : "jar") + ")"
                    + " at " + stagedJar.toAbsolutePath();
            return new UpdateOutcome(State.STAGED, current, remote, stagedJar, assetType, summary);
        }

        static UpdateOutcome failed(SemVer current, SemVer remote, String message) {
            // JAR is a placeholder type here. The path is always null, so applyStagedUpdate
            // rejects the outcome.
            return new UpdateOutcome(State.FAILED, current, remote, null, AssetType.JAR,
                    message == null ? "Unknown update failure." : message);
        }
    }
}
