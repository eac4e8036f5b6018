/*
 * Installs vanilla Minecraft 1.8.9 and then Forge into a data root. It fetches the release
 * manifest, the version JSON, the client jar, the OS-filtered libraries and natives, the asset
 * index and its hashed objects. It then fetches the Forge installer jar, whose embedded profile
 * yields the Forge version JSON, the universal jar and extra libraries. install() runs the stages
 * in a fixed order, because the vanilla stage returns the parsed manifest that the asset stage
 * reads. Every file goes through downloadFile, which retries library URLs on two mirrors, and
 * downloadFileDirect, which streams to a .part file, checks SHA-1 and moves it into place. Each
 * stage skips files already present, so a rerun after a failure resumes rather than restarts.
 */
package com.dallero.launcher.launch;

import com.dallero.launcher.LauncherDiagnostics;
import com.dallero.launcher.LauncherPaths;
import com.dallero.launcher.ServiceEndpoint;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Self-contained installer that builds a runnable game install from Mojang and Forge resources.
 * The pipeline is:
 * <ol>
 *   <li>Pull Mojang's official {@code version_manifest_v2.json} to find the entry for {@code 1.8.9}.</li>
 *   <li>Download the version JSON, then the matching {@code client.jar}, then each applicable
 *       {@code libraries[].downloads.artifact} (and the per-OS native classifier when present).</li>
 *   <li>Pull the asset index referenced by the version JSON and the asset objects it lists.</li>
 *   <li>Pull the official Forge {@code forge-{ver}-installer.jar}; open it as a ZIP, read its
 *       embedded {@code install_profile.json}, write the inner {@code versionInfo} block as
 *       {@code versions/{forgeVersion}/{forgeVersion}.json}, copy the universal Forge jar inside
 *       the installer to {@code libraries/.../forge-{ver}.jar}, and resolve any extra
 *       libraries the profile references.</li>
 * </ol>
 *
 * <p>Every download streams to a sibling {@code *.part} file and is atomically renamed into place
 * on success, so an interrupted download leaves no half-written artefact. SHA-1 hashes are
 * verified whenever the manifest carries one.
 *
 * <p>The install is skipped when {@link #isAlreadyInstalled()} reports the runtime on disk.
 */
public final class MinecraftForgeInstaller {

    /**
     * Version segment of the Forge Maven coordinate; it names the installer URL, the universal
     * jar's library path and the fallback universal entry name.
     */
    public static final String FORGE_VERSION = "1.8.9-11.15.1.2318-1.8.9";
    /**
     * Version id under versions/ that isAlreadyInstalled probes, and that fromInstaller falls back
     * to when the profile names no target.
     */
    public static final String FORGE_FULL_ID = "1.8.9-forge1.8.9-11.15.1.2318-1.8.9";

    /** Vanilla Minecraft 1.8.9 — the version Forge installs on top of. */
    public static final String VANILLA_VERSION = "1.8.9";

    /**
     * Lists every release; pickVersionJsonUrl scans its versions array for the 1.8.9 entry's url.
     */
    private static final String MOJANG_MANIFEST_URL = "https://launchermeta.mojang.com/mc/game/version_manifest_v2.json";
    /**
     * An asset object lives at this base plus the first two hash characters, a slash and the full
     * hash.
     */
    private static final String MOJANG_RESOURCES_BASE = "https://resources.download.minecraft.net/";
    /**
     * downloadFile treats URLs with this prefix as library URLs and retries their remainder on the
     * two mirror bases below.
     */
    private static final String MOJANG_LIBRARIES_BASE = "https://libraries.minecraft.net/";
    private static final String MAVEN_CENTRAL_LIBRARIES_BASE = "https://repo1.maven.org/maven2/";
    private static final String FORGE_MAVEN_LIBRARIES_BASE = "https://maven.minecraftforge.net/";
    /**
     * Ends in forge/FORGE_VERSION/forge-FORGE_VERSION-installer.jar, so changing FORGE_VERSION
     * moves the installer URL with it.
     */
    private static final String FORGE_INSTALLER_URL = "https://maven.minecraftforge.net/net/minecraftforge/forge/"
            + FORGE_VERSION + "/forge-" + FORGE_VERSION + "-installer.jar";

    /**
     * Applied by open to each connection; the read timeout bounds a single stalled read, not the
     * whole download.
     */
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 60_000;
    /**
     * Chunk size for every copy and hash loop and for the buffered download stream.
     */
    private static final int BUFFER_BYTES = 64 * 1024;
    /**
     * Sent as the User-Agent header on every request made through open.
     */
    private static final String USER_AGENT = "AitoLauncher-Installer/1.0";

    /** Receives progress updates for each install stage. */
    public interface ProgressListener {
        /**
         * fraction is the position in the whole install from 0 to 1; stage is a heading and detail
         * names the current item.
         */
        void onProgress(String stage, double fraction, String detail);
    }

    /**
     * Used when install receives a null listener, so the stages can call onProgress without null
     * checks.
     */
    private static final ProgressListener NOOP = (stage, fraction, detail) -> { };

    /**
     * Made absolute and normalized once, so every path resolved from it is absolute.
     */
    private final Path minecraftRoot;

    public MinecraftForgeInstaller(Path minecraftRoot) {
        this.minecraftRoot = minecraftRoot.toAbsolutePath().normalize();
    }

    /** Default {@code .minecraft} data root under the launcher home ({@code LauncherPaths.home()}). */
    public static Path defaultMinecraftRoot() {
        // A missing or blank system property counts as no override, since trim maps null to an
        // empty string.
        String override = trim(System.getProperty("aitoclient.minecraftRoot"));
        if (!override.isEmpty()) {
            return Paths.get(override).toAbsolutePath().normalize();
        }
        return launcherHome().resolve(".minecraft").toAbsolutePath().normalize();
    }

    public static Path launcherHome() {
        return LauncherPaths.home();
    }

    /** {@code true} when the runtime is already on disk and ready to launch. */
    public boolean isAlreadyInstalled() {
        // All three files must be regular files; a partial install returns false, and install then
        // reruns every stage, each skipping what is already on disk.
        Path forgeVersionJson = minecraftRoot.resolve("versions").resolve(FORGE_FULL_ID)
                .resolve(FORGE_FULL_ID + ".json");
        Path forgeUniversalJar = minecraftRoot.resolve("libraries").resolve("net").resolve("minecraftforge")
                .resolve("forge").resolve(FORGE_VERSION).resolve("forge-" + FORGE_VERSION + ".jar");
        Path vanillaJar = minecraftRoot.resolve("versions").resolve(VANILLA_VERSION).resolve(VANILLA_VERSION + ".jar");
        return Files.isRegularFile(forgeVersionJson)
                && Files.isRegularFile(forgeUniversalJar)
                && Files.isRegularFile(vanillaJar);
    }

    /**
     * Full install: vanilla Minecraft 1.8.9 first (version metadata, client jar, libraries, assets),
     * then Forge on top, skipping files already on disk. Downloads are verified by SHA-1 when known
     * and written through an atomic temp-file rename.
     */
    public void install(ProgressListener listener) throws IOException {
        ProgressListener progress = listener != null ? listener : NOOP;
        // The directory layout is created before the cached-install check, so even a cached run
        // leaves these folders in place.
        Files.createDirectories(minecraftRoot);
        Files.createDirectories(minecraftRoot.resolve("versions"));
        Files.createDirectories(minecraftRoot.resolve("libraries"));
        Files.createDirectories(minecraftRoot.resolve("assets").resolve("indexes"));
        Files.createDirectories(minecraftRoot.resolve("assets").resolve("objects"));

        if (isAlreadyInstalled()) {
            progress.onProgress("Forge 1.8.9 ready", 1.0, "Cached install detected");
            return;
        }

        // installAssets needs the asset index fields parsed by installVanilla; an IOException from
        // any stage aborts the stages after it.
        VanillaManifest vanilla = installVanilla(progress);
        installAssets(vanilla, progress);
        installForge(progress);
        progress.onProgress("Install complete", 1.0, "Ready to launch");
    }

    private VanillaManifest installVanilla(ProgressListener progress) throws IOException {
        progress.onProgress("Locating Minecraft 1.8.9", 0.02, "Reading Mojang version manifest");
        // Fetched on every run, even when the version JSON is cached, so the install needs network
        // access before any skip can apply.
        String manifestJson = downloadText(MOJANG_MANIFEST_URL);
        String versionJsonUrl = pickVersionJsonUrl(manifestJson, VANILLA_VERSION);
        if (versionJsonUrl == null) {
            throw new IOException("Mojang manifest does not advertise version " + VANILLA_VERSION + ".");
        }

        Path versionDir = minecraftRoot.resolve("versions").resolve(VANILLA_VERSION);
        Files.createDirectories(versionDir);
        Path versionJsonTarget = versionDir.resolve(VANILLA_VERSION + ".json");
        // A cached version JSON is reused without verification; no SHA-1 is passed because the
        // manifest entry's hash is not read.
        if (!Files.isRegularFile(versionJsonTarget)) {
            progress.onProgress("Downloading Minecraft 1.8.9", 0.04, "Version metadata");
            downloadFile(versionJsonUrl, versionJsonTarget, null);
        }

        // Parsed from the file on disk, so fresh and cached runs follow the same path.
        VanillaManifest manifest = VanillaManifest.parse(versionJsonTarget);

        Path vanillaJar = versionDir.resolve(VANILLA_VERSION + ".jar");
        // A version JSON without downloads.client leaves clientJarUrl null and skips the jar;
        // isAlreadyInstalled then keeps returning false.
        if (!Files.isRegularFile(vanillaJar) && manifest.clientJarUrl != null) {
            progress.onProgress("Downloading Minecraft 1.8.9", 0.08,
                    "Client jar (" + formatBytes(manifest.clientJarSize) + ")");
            downloadFile(manifest.clientJarUrl, vanillaJar, manifest.clientJarSha1);
        }

        List<VanillaManifest.Library> allowed = manifest.allowedLibrariesForCurrentOs();
        for (int i = 0; i < allowed.size(); i++) {
            VanillaManifest.Library library = allowed.get(i);
            // Libraries fill the 0.10 to 0.30 band; with 40 libraries, i = 10 gives 0.10 + 0.20 *
            // 0.25 = 0.15. The 1.0 makes the division floating-point, since integer i / size would
            // always be 0.
            double libraryFraction = 0.10 + 0.20 * (i / Math.max(1.0, allowed.size()));
            // Download the primary artefact.
            if (library.artifactPath != null && library.artifactUrl != null) {
                // artifactPath already uses the platform separator, from osPath or mavenPath, so
                // resolve builds a native path.
                Path target = minecraftRoot.resolve("libraries").resolve(library.artifactPath);
                if (!Files.isRegularFile(target)) {
                    progress.onProgress("Downloading Minecraft 1.8.9", libraryFraction, library.shortName());
                    try {
                        downloadFile(library.artifactUrl, target, library.artifactSha1);
                    } catch (IOException e) {
                        // A failed library fails the install, so that the next one fetches it again.
                        LauncherDiagnostics.log("Library download failed: "
                                + library.shortName() + ": " + e.getMessage());
                        throw e;
                    }
                }
            }
            // Download the per-OS native jar when declared.
            if (library.nativeArtifactPath != null && library.nativeArtifactUrl != null) {
                // Natives sit beside ordinary libraries under libraries/, at the classifier's own
                // path.
                Path nativeTarget = minecraftRoot.resolve("libraries").resolve(library.nativeArtifactPath);
                if (!Files.isRegularFile(nativeTarget)) {
                    progress.onProgress("Downloading Minecraft 1.8.9", libraryFraction,
                            library.shortName() + " (natives)");
                    try {
                        downloadFile(library.nativeArtifactUrl, nativeTarget, library.nativeArtifactSha1);
                    } catch (IOException e) {
                        LauncherDiagnostics.log("Native library download failed: "
                                + library.shortName() + ": " + e.getMessage());
                        throw e;
                    }
                }
            }
        }
        return manifest;
    }

    private void installAssets(VanillaManifest vanilla, ProgressListener progress) throws IOException {
        // Without both an asset id and an index URL the asset stage is skipped; a version JSON
        // that only has the top-level assets field ends here.
        if (vanilla.assetsId == null || vanilla.assetIndexUrl == null) {
            return;
        }
        // Saved as indexes/<id>.json and verified against assetIndex.sha1 when that is given.
        Path indexTarget = minecraftRoot.resolve("assets").resolve("indexes").resolve(vanilla.assetsId + ".json");
        if (!Files.isRegularFile(indexTarget)) {
            progress.onProgress("Downloading game assets", 0.32,
                    "Asset index " + vanilla.assetsId);
            downloadFile(vanilla.assetIndexUrl, indexTarget, vanilla.assetIndexSha1);
        }

        AssetIndex index = AssetIndex.parse(indexTarget);
        Path objectsRoot = minecraftRoot.resolve("assets").resolve("objects");
        // total counts every entry, so done reaches total even when most objects are cached.
        int total = index.objects.size();
        int done = 0;
        int downloaded = 0;

        for (Map.Entry<String, String> entry : index.objects.entrySet()) {
            done++;
            String hash = entry.getValue();
            // A hash shorter than two characters cannot form the two-character directory prefix.
            if (hash == null || hash.length() < 2) {
                continue;
            }
            // A hash starting with "ab" lands in objects/ab/<hash>; the same split forms the URL
            // below.
            Path target = objectsRoot.resolve(hash.substring(0, 2)).resolve(hash);
            if (Files.isRegularFile(target)) {
                continue;
            }
            String url = MOJANG_RESOURCES_BASE + hash.substring(0, 2) + "/" + hash;
            // Assets fill 0.32 to 0.72; done = 500 of total = 1000 gives 0.32 + 0.40 * 0.5 = 0.52.
            double fraction = 0.32 + 0.40 * (done / Math.max(1.0, total));
            // Reports only while the count of successful downloads is a multiple of 32 (0, 32, 64
            // and so on), which throttles updates; cached objects neither report nor advance the
            // count.
            if ((downloaded & 0x1f) == 0) {
                progress.onProgress("Downloading game assets", fraction,
                        "Object " + done + " / " + total);
            }
            try {
                // The object's hash doubles as its expected SHA-1, since objects are stored under
                // their content hash.
                downloadFile(url, target, hash);
                downloaded++;
            } catch (IOException objectError) {
                // A failed object is logged and the loop goes on, so the asset stage never throws
                // for a single object.
                LauncherDiagnostics.log("Asset object download failed for "
                        + hash + ": " + objectError.getMessage());
            }
        }
    }

    private void installForge(ProgressListener progress) throws IOException {
        progress.onProgress("Installing Forge 1.8.9", 0.74, "Downloading Forge installer");
        // The installer goes to the system temp directory and is deleted in finally whether or not
        // the stage succeeds.
        Path tempInstaller = Files.createTempFile("aitoclient-forge-installer-", ".jar");
        try {
            // No checksum is known for the installer, so only the HTTP status and a complete
            // stream guard it.
            downloadFile(FORGE_INSTALLER_URL, tempInstaller, null);

            // Throws when the profile lacks versionInfo, before anything is written under the
            // root.
            ForgeProfile profile = ForgeProfile.fromInstaller(tempInstaller);

            // versionId comes from install.target, else versionInfo.id, else FORGE_FULL_ID.
            Path versionDir = minecraftRoot.resolve("versions").resolve(profile.versionId);
            Files.createDirectories(versionDir);
            Path forgeVersionJson = versionDir.resolve(profile.versionId + ".json");

            // Resolve the universal Forge jar from the installer's own jar bundle.
            Path forgeJarTarget = minecraftRoot.resolve("libraries").resolve("net").resolve("minecraftforge")
                    .resolve("forge").resolve(FORGE_VERSION).resolve("forge-" + FORGE_VERSION + ".jar");
            Files.createDirectories(forgeJarTarget.getParent());
            try (InputStream universal = profile.openUniversalJar(tempInstaller)) {
                // Copied straight to the target rather than through a .part file; REPLACE_EXISTING
                // makes every Forge stage run rewrite the universal jar.
                Files.copy(universal, forgeJarTarget, StandardCopyOption.REPLACE_EXISTING);
            }

            // Download any extra libraries the Forge profile declares.
            List<ForgeProfile.Library> extras = profile.libraries();
            for (int i = 0; i < extras.size(); i++) {
                ForgeProfile.Library extra = extras.get(i);
                // Set for entries with clientreq false and for the Forge coordinate itself, whose
                // jar was copied above.
                if (extra.skipOnClient) {
                    continue;
                }
                Path target = minecraftRoot.resolve("libraries").resolve(extra.relativePath());
                if (Files.isRegularFile(target)) {
                    continue;
                }
                Files.createDirectories(target.getParent());
                // Forge libraries fill 0.78 to 0.98; i also counts skipped entries, so the
                // fraction jumps past them.
                double fraction = 0.78 + 0.20 * (i / Math.max(1.0, extras.size()));
                progress.onProgress("Installing Forge 1.8.9", fraction, extra.coordinate);
                // The base is concatenated directly, so a profile url override must end in a
                // slash; backslashes from mavenPath on Windows become URL slashes.
                String url = extra.url() + extra.relativePath().replace('\\', '/');
                // checksums may hold several comma-separated SHA-1s, any of which
                // downloadFileDirect accepts; null skips verification.
                downloadFile(url, target, extra.checksums);
            }
            // Written last: isAlreadyInstalled takes it to mean every library above is in place.
            Files.write(forgeVersionJson, profile.versionJson.getBytes(StandardCharsets.UTF_8));
        } finally {
            try {
                // A cleanup failure is swallowed so the stage's own exception, if any, is the one
                // that propagates.
                Files.deleteIfExists(tempInstaller);
            } catch (IOException ignore) {
                // best-effort cleanup
            }
        }
    }

    // --- Mojang manifest + library resolution -----------------------------------------------------

    /** Lightweight view of the slices of a Mojang 1.8.9 version JSON this launcher uses. */
    private static final class VanillaManifest {
        /**
         * Taken from assetIndex.id, or from the top-level assets field when that is absent.
         */
        String assetsId;
        String assetIndexUrl;
        String assetIndexSha1;
        String clientJarUrl;
        String clientJarSha1;
        /**
         * Stays 0 when size is missing or not a primitive; formatBytes then shows "?".
         */
        long clientJarSize;
        /**
         * Kept in JSON order; allowedLibrariesForCurrentOs filters without reordering.
         */
        final List<Library> libraries = new ArrayList<>();

        static VanillaManifest parse(Path versionJson) throws IOException {
            VanillaManifest parsed = new VanillaManifest();
            JsonObject root;
            try (Reader reader = Files.newBufferedReader(versionJson, StandardCharsets.UTF_8)) {
                // A top-level value that is not an object makes getAsJsonObject throw an unchecked
                // exception rather than an IOException.
                root = JsonParser.parseReader(reader).getAsJsonObject();
            }

            JsonElement assetIndexNode = root.get("assetIndex");
            if (assetIndexNode != null && assetIndexNode.isJsonObject()) {
                JsonObject index = assetIndexNode.getAsJsonObject();
                parsed.assetsId = optString(index, "id");
                parsed.assetIndexUrl = optString(index, "url");
                parsed.assetIndexSha1 = optString(index, "sha1");
            }
            if (parsed.assetsId == null) {
                parsed.assetsId = optString(root, "assets");
            }

            JsonElement downloadsNode = root.get("downloads");
            if (downloadsNode != null && downloadsNode.isJsonObject()) {
                JsonElement clientNode = downloadsNode.getAsJsonObject().get("client");
                if (clientNode != null && clientNode.isJsonObject()) {
                    JsonObject client = clientNode.getAsJsonObject();
                    parsed.clientJarUrl = optString(client, "url");
                    parsed.clientJarSha1 = optString(client, "sha1");
                    if (client.has("size") && client.get("size").isJsonPrimitive()) {
                        parsed.clientJarSize = client.get("size").getAsLong();
                    }
                }
            }

            JsonElement librariesNode = root.get("libraries");
            if (librariesNode != null && librariesNode.isJsonArray()) {
                for (JsonElement element : librariesNode.getAsJsonArray()) {
                    if (!element.isJsonObject()) {
                        continue;
                    }
                    Library library = Library.parse(element.getAsJsonObject());
                    if (library != null) {
                        parsed.libraries.add(library);
                    }
                }
            }
            return parsed;
        }

        /** Returns only the libraries whose rules allow the host OS. */
        List<Library> allowedLibrariesForCurrentOs() {
            // Windows is tested first, then macOS; any other os.name is treated as linux, matching
            // the keys used in rules and natives.
            String osKey = isWindows() ? "windows" : isMacOs() ? "osx" : "linux";
            List<Library> filtered = new ArrayList<>();
            for (Library library : libraries) {
                if (library.allowedOn(osKey)) {
                    filtered.add(library);
                }
            }
            return filtered;
        }

        /**
         * One entry of the version JSON's libraries array: a main artifact and optionally an
         * OS-specific native jar, each as platform path, URL and SHA-1, plus the rules that decide
         * whether the host needs it.
         */
        static final class Library {
            String coordinate;
            String artifactPath;
            String artifactUrl;
            String artifactSha1;
            String nativeArtifactPath;
            String nativeArtifactUrl;
            String nativeArtifactSha1;
            final List<RuleEntry> rules = new ArrayList<>();

            static Library parse(JsonObject node) {
                Library library = new Library();
                library.coordinate = optString(node, "name");

                JsonElement downloadsNode = node.get("downloads");
                if (downloadsNode != null && downloadsNode.isJsonObject()) {
                    JsonObject downloads = downloadsNode.getAsJsonObject();
                    JsonElement artifactNode = downloads.get("artifact");
                    if (artifactNode != null && artifactNode.isJsonObject()) {
                        JsonObject artifact = artifactNode.getAsJsonObject();
                        // Converted to platform separators so the path resolves directly under
                        // libraries/.
                        library.artifactPath = osPath(optString(artifact, "path"));
                        library.artifactUrl = optString(artifact, "url");
                        library.artifactSha1 = optString(artifact, "sha1");
                    }
                    JsonElement classifiersNode = downloads.get("classifiers");
                    if (classifiersNode != null && classifiersNode.isJsonObject()) {
                        // The same OS key as allowedLibrariesForCurrentOs, so the native
                        // classifier matches the filter's view of the host.
                        String osKey = isWindows() ? "windows" : isMacOs() ? "osx" : "linux";
                        JsonElement nativesNode = node.get("natives");
                        String classifier = null;
                        if (nativesNode != null && nativesNode.isJsonObject()) {
                            classifier = optString(nativesNode.getAsJsonObject(), osKey);
                            if (classifier != null) {
                                // "natives-windows-${arch}" becomes "natives-windows-64" on a
                                // 64-bit JVM; the replacement defaults to 64 when the property is
                                // absent.
                                classifier = classifier.replace("${arch}",
                                        System.getProperty("sun.arch.data.model", "64"));
                            }
                        }
                        // No natives entry for this OS leaves the native fields null, and
                        // installVanilla then skips the native download.
                        if (classifier != null) {
                            JsonElement nativeArtifactNode = classifiersNode.getAsJsonObject().get(classifier);
                            if (nativeArtifactNode != null && nativeArtifactNode.isJsonObject()) {
                                JsonObject nativeArtifact = nativeArtifactNode.getAsJsonObject();
                                library.nativeArtifactPath = osPath(optString(nativeArtifact, "path"));
                                library.nativeArtifactUrl = optString(nativeArtifact, "url");
                                library.nativeArtifactSha1 = optString(nativeArtifact, "sha1");
                            }
                        }
                    }
                }

                // Entries without downloads.artifact get a path derived from their name and a URL
                // on the libraries base, which downloadFile may retry on mirrors; no SHA-1 is
                // known for them.
                if (library.artifactPath == null && library.coordinate != null) {
                    library.artifactPath = mavenPath(library.coordinate, null);
                    // The platform path is turned back into URL slashes before joining it to the
                    // base.
                    library.artifactUrl = MOJANG_LIBRARIES_BASE + library.artifactPath.replace('\\', '/');
                }

                JsonElement rulesNode = node.get("rules");
                if (rulesNode != null && rulesNode.isJsonArray()) {
                    for (JsonElement ruleNode : rulesNode.getAsJsonArray()) {
                        if (ruleNode.isJsonObject()) {
                            // Rules keep their JSON order, which allowedOn depends on.
                            library.rules.add(RuleEntry.parse(ruleNode.getAsJsonObject()));
                        }
                    }
                }
                return library;
            }

            String shortName() {
                if (artifactPath == null) {
                    return coordinate == null ? "library" : coordinate;
                }
                // Checks both separators and returns the last segment; a path ending in
                // "c-1.0.jar" yields "c-1.0.jar", and a path ending in a separator is returned
                // whole.
                int slash = Math.max(artifactPath.lastIndexOf('/'), artifactPath.lastIndexOf(File.separatorChar));
                return slash >= 0 && slash + 1 < artifactPath.length() ? artifactPath.substring(slash + 1) : artifactPath;
            }

            /**
             * The last matching rule decides; no rules means allowed, while rules with no match
             * mean disallowed. With [allow, disallow osx], macOS is refused by the second rule and
             * other systems are allowed by the first.
             */
            boolean allowedOn(String osKey) {
                if (rules.isEmpty()) {
                    return true;
                }
                boolean allowed = false;
                for (RuleEntry rule : rules) {
                    if (rule.matches(osKey)) {
                        allowed = rule.allow;
                    }
                }
                return allowed;
            }
        }

        /**
         * One rule of a library: allow or disallow, optionally limited to one OS name.
         */
        static final class RuleEntry {
            final boolean allow;
            final String osName;

            private RuleEntry(boolean allow, String osName) {
                this.allow = allow;
                this.osName = osName;
            }

            static RuleEntry parse(JsonObject node) {
                // Any action other than "allow", ignoring case, yields a disallow rule.
                boolean allow = "allow".equalsIgnoreCase(optString(node, "action"));
                String osName = null;
                JsonElement osNode = node.get("os");
                if (osNode != null && osNode.isJsonObject()) {
                    osName = optString(osNode.getAsJsonObject(), "name");
                }
                return new RuleEntry(allow, osName);
            }

            boolean matches(String osKey) {
                // A rule without an os name applies to every OS.
                return osName == null || osName.isEmpty() || osName.equalsIgnoreCase(osKey);
            }
        }
    }

    /** Slice of Mojang's {@code assets/indexes/X.json}. */
    private static final class AssetIndex {
        /**
         * Asset name to hash, in index order; only entries with a non-empty hash are kept.
         */
        final Map<String, String> objects = new LinkedHashMap<>();

        static AssetIndex parse(Path indexFile) throws IOException {
            AssetIndex parsed = new AssetIndex();
            JsonObject root;
            try (Reader reader = Files.newBufferedReader(indexFile, StandardCharsets.UTF_8)) {
                root = JsonParser.parseReader(reader).getAsJsonObject();
            }
            JsonElement objectsNode = root.get("objects");
            // A missing or non-object objects field gives an empty index, so installAssets
            // downloads nothing.
            if (objectsNode == null || !objectsNode.isJsonObject()) {
                return parsed;
            }
            for (Map.Entry<String, JsonElement> entry : objectsNode.getAsJsonObject().entrySet()) {
                if (!entry.getValue().isJsonObject()) {
                    continue;
                }
                JsonObject object = entry.getValue().getAsJsonObject();
                String hash = optString(object, "hash");
                if (hash != null && !hash.isEmpty()) {
                    parsed.objects.put(entry.getKey(), hash);
                }
            }
            return parsed;
        }
    }

    /** Forge {@code install_profile.json} slice with everything this launcher needs. */
    private static final class ForgeProfile {
        /**
         * versionId names the versions/ subdirectory and versionJson is the text written there;
         * universalJarEntry is the zip entry name of the universal jar.
         */
        String versionId;
        String versionJson;
        String universalJarEntry;
        /**
         * versionInfo.libraries, turned into Library objects only when libraries() is called.
         */
        JsonArray rawLibraries;

        static ForgeProfile fromInstaller(Path installerJar) throws IOException {
            ForgeProfile profile = new ForgeProfile();
            try (InputStream fileIn = Files.newInputStream(installerJar);
                 ZipInputStream zipIn = new ZipInputStream(fileIn)) {
                ZipEntry entry;
                // ZipInputStream reads sequentially, so every entry is walked to find the profile.
                while ((entry = zipIn.getNextEntry()) != null) {
                    if ("install_profile.json".equals(entry.getName())) {
                        // readAll stops at the end of the current entry, because ZipInputStream
                        // reports end of stream per entry.
                        String text = readAll(zipIn);
                        JsonObject root = JsonParser.parseString(text).getAsJsonObject();

                        // 1) "install" block carries the target id and the universal jar entry.
                        JsonElement installNode = root.get("install");
                        if (installNode != null && installNode.isJsonObject()) {
                            JsonObject install = installNode.getAsJsonObject();
                            // target takes precedence over versionInfo.id, which is read below
                            // only when this is null.
                            profile.versionId = optString(install, "target");
                            String filePath = optString(install, "filePath");
                            if (filePath != null) {
                                profile.universalJarEntry = filePath;
                            }
                        }

                        // 2) "versionInfo" block carries the inheriting version JSON.
                        JsonElement versionInfoNode = root.get("versionInfo");
                        if (versionInfoNode != null && versionInfoNode.isJsonObject()) {
                            JsonObject versionInfo = versionInfoNode.getAsJsonObject();
                            if (profile.versionId == null) {
                                profile.versionId = optString(versionInfo, "id");
                            }
                            // Gson's serialized form of the block, written verbatim as the Forge
                            // version JSON.
                            profile.versionJson = versionInfo.toString();
                            JsonElement librariesNode = versionInfo.get("libraries");
                            if (librariesNode != null && librariesNode.isJsonArray()) {
                                profile.rawLibraries = librariesNode.getAsJsonArray();
                            }
                        }
                    }
                }
            }
            // Defaults applied after the scan: versionId falls back to FORGE_FULL_ID, the
            // universal entry to forge-FORGE_VERSION-universal.jar, and a missing versionInfo is
            // fatal.
            if (profile.versionId == null) {
                profile.versionId = FORGE_FULL_ID;
            }
            if (profile.versionJson == null) {
                throw new IOException("Forge installer did not contain a versionInfo block.");
            }
            if (profile.universalJarEntry == null) {
                profile.universalJarEntry = "forge-" + FORGE_VERSION + "-universal.jar";
            }
            return profile;
        }

        /**
         * Returns an {@link InputStream} for the universal Forge jar embedded in {@code installerJar}.
         * Closing the returned stream closes the underlying ZIP.
         */
        InputStream openUniversalJar(Path installerJar) throws IOException {
            // A fresh stream is opened because the one used by fromInstaller is closed and a
            // ZipInputStream cannot be rewound.
            InputStream fileIn = Files.newInputStream(installerJar);
            ZipInputStream zipIn = new ZipInputStream(fileIn);
            ZipEntry entry;
            while ((entry = zipIn.getNextEntry()) != null) {
                if (entry.getName().equals(universalJarEntry)) {
                    // The wrapper yields only the current entry's bytes; closing it closes both
                    // streams, which installForge's try-with-resources relies on.
                    return new InputStream() {
                        @Override public int read() throws IOException { return zipIn.read(); }
                        @Override public int read(byte[] buf, int off, int len) throws IOException { return zipIn.read(buf, off, len); }
                        @Override public void close() throws IOException {
                            try { zipIn.close(); } finally { fileIn.close(); }
                        }
                    };
                }
            }
            // With no matching entry both streams are closed before throwing, so the file handle
            // does not outlive the call.
            try { zipIn.close(); } finally { fileIn.close(); }
            throw new IOException("Forge installer is missing universal jar entry: " + universalJarEntry);
        }

        /** Returns the libraries declared by the Forge profile; client-skipped ones are flagged. */
        List<Library> libraries() {
            List<Library> libraries = new ArrayList<>();
            if (rawLibraries == null) {
                return libraries;
            }
            for (JsonElement element : rawLibraries) {
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject node = element.getAsJsonObject();
                String coordinate = optString(node, "name");
                if (coordinate == null) {
                    continue;
                }
                Library library = new Library();
                library.coordinate = coordinate;
                library.urlOverride = optString(node, "url");
                Boolean clientReq = optBoolean(node, "clientreq");
                // Only an explicit false skips the library; a missing or null clientreq keeps it.
                if (clientReq != null && !clientReq) {
                    library.skipOnClient = true;
                }
                JsonElement checksums = node.get("checksums");
                if (checksums != null && checksums.isJsonArray()) {
                    List<String> sha1s = new ArrayList<>();
                    for (JsonElement sha1 : checksums.getAsJsonArray()) {
                        sha1s.add(sha1.getAsString());
                    }
                    // Two checksums "x" and "y" become "x,y", which downloadFileDirect splits
                    // again on commas.
                    library.checksums = String.join(",", sha1s);
                }
                // Exact coordinate match; any other Forge version string is downloaded like an
                // ordinary library.
                if (("net.minecraftforge:forge:" + FORGE_VERSION).equals(coordinate)) {
                    library.skipOnClient = true; // already extracted from the installer jar above
                }
                libraries.add(library);
            }
            return libraries;
        }

        /**
         * A Forge profile library: its path comes from the coordinate, its base URL from the
         * profile's url field.
         */
        static final class Library {
            String coordinate;
            String urlOverride;
            /** The SHA-1s the profile accepts for the jar, comma-separated; null when it lists none. */
            String checksums;
            boolean skipOnClient;

            String relativePath() {
                // Maven layout with platform separators; installForge converts them to slashes
                // when building the URL.
                return mavenPath(coordinate, null);
            }

            String url() {
                // An empty override counts as none, so the libraries base is used.
                return urlOverride != null && !urlOverride.isEmpty()
                        ? urlOverride
                        : MOJANG_LIBRARIES_BASE;
            }
        }

        static String readAll(InputStream in) throws IOException {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[BUFFER_BYTES];
            int read;
            while ((read = in.read(chunk)) > 0) {
                buf.write(chunk, 0, read);
            }
            return new String(buf.toByteArray(), StandardCharsets.UTF_8);
        }

        static Boolean optBoolean(JsonObject node, String key) {
            // Returns null for a missing key, a JSON null or a non-primitive value, so callers can
            // tell absent from false.
            if (node == null || !node.has(key) || node.get(key).isJsonNull()) {
                return null;
            }
            JsonElement element = node.get(key);
            return element.isJsonPrimitive() ? Boolean.valueOf(element.getAsBoolean()) : null;
        }
    }

    // --- HTTP primitives --------------------------------------------------------------------------

    private static String downloadText(String url) throws IOException {
        // open throws for non-2xx statuses, so only successful bodies reach the read loop; finally
        // disconnects either way.
        HttpURLConnection connection = open(url);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[BUFFER_BYTES];
            int read;
            while ((read = in.read(chunk)) > 0) {
                buf.write(chunk, 0, read);
            }
            return new String(buf.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    private static void downloadFile(String url, Path destination, String expectedSha1) throws IOException {
        // Creates the parent here too, so every retry below writes into an existing directory.
        Path parent = destination.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        try {
            downloadFileDirect(url, destination, expectedSha1);
        } catch (IOException primary) {
            // For Mojang library URLs, fall back to Maven Central and Forge's maven
            // when the primary request fails.
            if (!url.startsWith(MOJANG_LIBRARIES_BASE)) {
                throw primary;
            }
            // A URL ending in a/b/c/1.0/c-1.0.jar after the base is retried with that same suffix
            // on Maven Central, then on the Forge maven.
            String relative = url.substring(MOJANG_LIBRARIES_BASE.length());
            String[] fallbacks = new String[] {
                    MAVEN_CENTRAL_LIBRARIES_BASE + relative,
                    FORGE_MAVEN_LIBRARIES_BASE + relative
            };
            for (String fallbackUrl : fallbacks) {
                try {
                    // Mirrors must match the same expected SHA-1, so a mirror serving different
                    // bytes fails like a network error.
                    downloadFileDirect(fallbackUrl, destination, expectedSha1);
                    return;
                } catch (IOException ignore) {
                    // try the next mirror
                }
            }
            // When every mirror fails, the primary exception is thrown, so the message names the
            // original URL.
            throw primary;
        }
    }

    private static void downloadFileDirect(String url, Path destination, String expectedSha1) throws IOException {
        Path parent = destination.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        // Opened before the temp file exists, so an HTTP error status leaves nothing on disk.
        HttpURLConnection connection = open(url);
        // The temp file sits in the destination's directory so the final move stays on one file
        // system, as ATOMIC_MOVE needs; its random name keeps concurrent attempts apart.
        Path temp = Files.createTempFile(parent == null ? Paths.get(".") : parent,
                destination.getFileName().toString() + ".", ".part");
        try (InputStream rawIn = connection.getInputStream();
             InputStream in = new BufferedInputStream(rawIn, BUFFER_BYTES);
             OutputStream out = Files.newOutputStream(temp)) {
            byte[] chunk = new byte[BUFFER_BYTES];
            int read;
            while ((read = in.read(chunk)) > 0) {
                out.write(chunk, 0, read);
            }
        } catch (IOException error) {
            // A partial temp file is removed on read or write failure, then the original error is
            // rethrown.
            try { Files.deleteIfExists(temp); } catch (IOException ignore) { /* ignore */ }
            throw error;
        } finally {
            connection.disconnect();
        }

        // expectedSha1 may list several accepted hashes, comma-separated, as a Forge profile does.
        if (expectedSha1 != null && !expectedSha1.isEmpty()) {
            String actual = sha1(temp);
            // sha1 returns lowercase hex and the expected list is lowercased before splitting on
            // commas, so "AB12,cd34" accepts either hash regardless of case.
            if (!Arrays.asList(expectedSha1.toLowerCase(Locale.ROOT).split(",")).contains(actual)) {
                try { Files.deleteIfExists(temp); } catch (IOException ignore) { /* ignore */ }
                throw new IOException("Checksum mismatch for " + destination.getFileName()
                        + " (expected " + expectedSha1 + ", got " + actual + ").");
            }
        }

        // Only a complete, verified file reaches the destination; REPLACE_EXISTING overwrites any
        // stale copy.
        Files.move(temp, destination, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static HttpURLConnection open(String url) throws IOException {
        // The URL goes through ServiceEndpoint.resolve before opening; error messages still use
        // the unresolved url.
        HttpURLConnection connection = (HttpURLConnection) new URL(ServiceEndpoint.resolve(url)).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("User-Agent", USER_AGENT);
        connection.setRequestProperty("Accept", "*/*");
        // getResponseCode sends the request, so connection and status failures surface here rather
        // than on the first read.
        int code = connection.getResponseCode();
        // Any status outside 2xx, including a redirect left unfollowed, becomes an IOException
        // after the connection is released.
        if (code < 200 || code >= 300) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " from " + url);
        }
        return connection;
    }

    private static String sha1(Path file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            try (InputStream in = Files.newInputStream(file)) {
                byte[] chunk = new byte[BUFFER_BYTES];
                int read;
                while ((read = in.read(chunk)) > 0) {
                    digest.update(chunk, 0, read);
                }
            }
            byte[] bytes = digest.digest();
            StringBuilder hex = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // Two lowercase hex digits per byte; b & 0xff drops sign extension, so a negative
                // byte prints as "ff" rather than "ffffffff".
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException error) {
            // Wrapped so callers only handle IOException.
            throw new IOException("SHA-1 unavailable on this JRE.", error);
        }
    }

    /** Returns the {@code url} of the {@code versions[]} entry whose {@code id} matches. */
    private static String pickVersionJsonUrl(String manifestJson, String versionId) {
        // Returns the first matching entry's url; null when the versions array is missing or no id
        // matches, which installVanilla turns into an IOException.
        JsonObject root = JsonParser.parseString(manifestJson).getAsJsonObject();
        JsonElement versionsNode = root.get("versions");
        if (versionsNode == null || !versionsNode.isJsonArray()) {
            return null;
        }
        for (JsonElement element : versionsNode.getAsJsonArray()) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject entry = element.getAsJsonObject();
            String id = optString(entry, "id");
            if (versionId.equals(id)) {
                return optString(entry, "url");
            }
        }
        return null;
    }

    // --- Tiny helpers -----------------------------------------------------------------------------

    private static String mavenPath(String coordinate, String overrideClassifier) {
        // group:artifact:version[:classifier]
        String[] parts = coordinate.split(":");
        // A coordinate with fewer than three parts is returned unchanged and used as a path.
        if (parts.length < 3) {
            return coordinate;
        }
        String group = parts[0];
        String artifact = parts[1];
        String version = parts[2];
        // A non-empty override wins over the coordinate's fourth part; with neither, the file has
        // no classifier suffix.
        String classifier = overrideClassifier != null && !overrideClassifier.isEmpty()
                ? overrideClassifier
                : parts.length >= 4 ? parts[3] : null;
        String fileSuffix = classifier == null || classifier.isEmpty() ? "" : "-" + classifier;
        // "a.b:c:1.0" gives a/b/c/1.0/c-1.0.jar and "a.b:c:1.0:x" gives a/b/c/1.0/c-1.0-x.jar,
        // with the platform separator in place of the slash.
        return group.replace('.', File.separatorChar)
                + File.separatorChar + artifact
                + File.separatorChar + version
                + File.separatorChar + artifact + "-" + version + fileSuffix + ".jar";
    }

    private static String osPath(String path) {
        if (path == null) {
            return null;
        }
        // null passes through unchanged so callers can keep testing the field for null.
        return path.replace('/', File.separatorChar);
    }

    static String optString(JsonObject node, String key) {
        // Returns null for a missing key, a JSON null or an object or array; numbers and booleans
        // come back in string form.
        if (node == null || !node.has(key) || node.get(key).isJsonNull()) {
            return null;
        }
        JsonElement element = node.get(key);
        return element.isJsonPrimitive() ? element.getAsString() : null;
    }

    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }

    private static boolean isWindows() {
        // Substring match on the lowercased os.name; the empty default makes both checks false, so
        // an unknown OS is treated as linux.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    private static boolean isMacOs() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");
    }

    private static String formatBytes(long bytes) {
        // Zero or negative, such as a size missing from the manifest, shows "?".
        if (bytes <= 0) {
            return "?";
        }
        if (bytes < 1024L) {
            return bytes + " B";
        }
        // 1536 bytes gives "1.5 KB" and 3145728 gives "3.0 MB"; Locale.ROOT keeps the decimal
        // separator a dot.
        double kb = bytes / 1024.0;
        if (kb < 1024) {
            return String.format(Locale.ROOT, "%.1f KB", kb);
        }
        double mb = kb / 1024.0;
        return String.format(Locale.ROOT, "%.1f MB", mb);
    }
}
