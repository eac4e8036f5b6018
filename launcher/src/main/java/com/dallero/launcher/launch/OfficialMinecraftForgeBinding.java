/*
 * Finds an official Minecraft folder that holds a Forge 1.8.9 version and launches it from a
 * per-instance folder. tryDetect locates the root, picks a version directory and merges that
 * version's inheritsFrom chain, parents first, into one ResolvedVersion; the binding is built only
 * when that merge succeeds. prepareInstanceDirectory must run before buildLaunchCommand, because
 * it creates the instance folders, extracts natives and writes the launch context that
 * buildLaunchCommand reads back for memory and account values. The classpath and the natives come
 * from the same library list, filtered by OS rules and read from the shared libraries folder,
 * while the instance folder is the game directory.
 */
package com.dallero.launcher.launch;

import com.dallero.launcher.LauncherDiagnostics;
import com.dallero.launcher.account.AccountProfile;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Detects and launches an existing Forge 1.8.9 install from the official
 * {@code .minecraft} folder.
 */
final class OfficialMinecraftForgeBinding extends AbstractForgeClientBinding {
    /**
     * Version directory names are lowercased before this prefix test, so a directory named
     * "1.8.9-Forge..." also matches.
     */
    private static final String FORGE_VERSION_PREFIX = "1.8.9-forge";
    private static final String NATIVES_DIRECTORY = "natives";
    private static final String MODS_DIRECTORY = "mods";

    /**
     * Every value returned by locateMinecraftRoot is absolute and normalized; libraries and assets
     * are always read from here, never from the instance folder.
     */
    private final Path minecraftRoot;
    /**
     * The version directory chosen at detection; isLaunchAvailable checks its JSON again on each
     * call.
     */
    private final Path forgeVersionRoot;
    /**
     * Merged once at detection and not re-read, so edits to the version JSON files are only seen
     * by a newly detected binding.
     */
    private final ResolvedVersion resolved;
    /**
     * Captured once at detection; it selects javaw over java and the "windows" OS key for library
     * rules and natives.
     */
    private final boolean windows;

    private OfficialMinecraftForgeBinding(Path instancesRoot,
                                          Path minecraftRoot,
                                          Path forgeVersionRoot,
                                          ResolvedVersion resolved,
                                          boolean windows) {
        super(instancesRoot, "1.8.9");
        this.minecraftRoot = minecraftRoot;
        this.forgeVersionRoot = forgeVersionRoot;
        this.resolved = resolved;
        this.windows = windows;
    }

    /**
     * Each missing folder or version returns null without logging; only an IOException from
     * merging the version chain, such as a missing required field, a missing parent JSON or an
     * inheritsFrom cycle, is logged before null is returned.
     */
    static OfficialMinecraftForgeBinding tryDetect(Path instancesRoot) {
        Path minecraftRoot = locateMinecraftRoot();
        if (minecraftRoot == null || !Files.isDirectory(minecraftRoot)) {
            return null;
        }
        Path versionsRoot = minecraftRoot.resolve("versions");
        if (!Files.isDirectory(versionsRoot)) {
            return null;
        }
        Path forgeVersionRoot = pickForgeVersionDirectory(versionsRoot);
        if (forgeVersionRoot == null) {
            return null;
        }
        try {
            ResolvedVersion resolved = resolveVersion(versionsRoot, forgeVersionRoot);
            if (resolved == null) {
                return null;
            }
            return new OfficialMinecraftForgeBinding(instancesRoot, minecraftRoot,
                    forgeVersionRoot, resolved, isWindows());
        } catch (IOException exception) {
            LauncherDiagnostics.log("Detected Forge 1.8.9 in .minecraft but could not parse its version JSON.", exception);
            return null;
        }
    }

    @Override
    public boolean isLaunchAvailable() {
        // Checked on every call rather than cached, so a folder removed after detection turns
        // launching off; the client jar is not checked here and a missing jar only fails later in
        // buildClasspath.
        return Files.isDirectory(minecraftRoot)
                && Files.isDirectory(minecraftRoot.resolve("libraries"))
                && Files.isDirectory(minecraftRoot.resolve("assets"))
                && Files.isRegularFile(forgeVersionRoot.resolve(forgeVersionRoot.getFileName().toString() + ".json"));
    }

    @Override
    public Path resolveInstanceDirectory(String selectedVersion) {
        return resolveManagedInstanceDirectory(selectedVersion);
    }

    @Override
    public Path prepareInstanceDirectory(String selectedVersion, AccountProfile accountProfile, String memorySelection)
            throws IOException {
        String effectiveVersion = requireSupportedVersion(selectedVersion);
        Path instanceDirectory = resolveManagedInstanceDirectory(effectiveVersion);
        // createDirectories does nothing for folders that already exist, so preparing the same
        // instance again is harmless.
        Files.createDirectories(instanceDirectory);
        Files.createDirectories(instanceDirectory.resolve(MODS_DIRECTORY));
        Files.createDirectories(instanceDirectory.resolve(NATIVES_DIRECTORY));
        Files.createDirectories(instanceDirectory.resolve("logs"));
        ensureDefaultWindowSize(instanceDirectory);
        // Natives are extracted on every prepare; extractZip skips files already present with the
        // entry's size, so repeat prepares write little.
        extractNatives(instanceDirectory.resolve(NATIVES_DIRECTORY));

        // These extra entries are handed to writeLaunchContext with the account and memory values;
        // the map keeps insertion order.
        Map<String, String> metadata = new LinkedHashMap<>();
        metadata.put("officialVersionId", resolved.versionId);
        metadata.put("minecraftRoot", minecraftRoot.toAbsolutePath().normalize().toString());
        writeLaunchContext(instanceDirectory, effectiveVersion, accountProfile, memorySelection, metadata);
        return instanceDirectory;
    }

    @Override
    public Path resolveLogFile(String selectedVersion) {
        return resolveManagedLogFile(selectedVersion);
    }

    @Override
    public List<String> buildLaunchCommand(Path instanceDirectory) throws IOException {
        Path nativesDirectory = instanceDirectory.resolve(NATIVES_DIRECTORY);
        // createDirectories is a no-op after prepareInstanceDirectory, and it makes
        // java.library.path name an existing folder.
        Files.createDirectories(nativesDirectory);
        Properties context = loadLaunchContext(instanceDirectory);
        // A missing property becomes "", which parseMemorySelection maps to the 4096 MB default.
        int memoryMegabytes = parseMemorySelection(context.getProperty("memorySelection", ""));

        Path javaExecutable = resolveJavaExecutable();
        LauncherDiagnostics.log("Launching forge-client with Java executable: " + javaExecutable);

        List<String> command = new java.util.ArrayList<>();
        command.add(javaExecutable.toString());
        command.add("-Xmx" + memoryMegabytes + "M");
        // The initial heap is capped at 1024 MB: "8 GB" gives -Xmx8192M -Xms1024M, while "768mb"
        // gives -Xmx768M -Xms768M.
        command.add("-Xms" + Math.min(memoryMegabytes, 1024) + "M");
        // HotSpot only accepts G1NewSizePercent after experimental options are unlocked, so this
        // flag must come before it.
        command.add("-XX:+UnlockExperimentalVMOptions");
        command.add("-XX:+UseG1GC");
        command.add("-XX:G1NewSizePercent=20");
        command.add("-XX:G1ReservePercent=20");
        command.add("-XX:MaxGCPauseMillis=50");
        command.add("-XX:G1HeapRegionSize=32M");
        // Points the JVM at the folder filled by extractNatives in prepareInstanceDirectory.
        command.add("-Djava.library.path=" + nativesDirectory.toAbsolutePath().normalize().toString());
        command.add("-Dminecraft.launcher.brand=AitoClient");
        command.add("-Dminecraft.launcher.version=" + readLauncherVersion());
        command.add("-Dminecraft.applet.TargetDirectory=" + instanceDirectory.toAbsolutePath().normalize().toString());
        command.add("-cp");
        // buildClasspath throws when the client jar is missing, so no command is returned in that
        // case.
        command.add(buildClasspath());
        command.add(resolved.mainClass);
        // Program arguments must follow the main class; everything before it is read by the JVM
        // itself.
        command.addAll(buildProgramArgs(instanceDirectory, context));
        return command;
    }

    @Override
    public Path resolveWorkingDirectory(Path instanceDirectory) {
        return instanceDirectory.toAbsolutePath().normalize();
    }

    /**
     * Search order is the system property override, the installer's default root, APPDATA on
     * Windows, the macOS application support path, then ~/.minecraft on any OS. An override that
     * is not a directory returns null at once instead of falling through to the other locations.
     */
    private static Path locateMinecraftRoot() {
        String override = trimToEmpty(System.getProperty("aitoclient.minecraftRoot"));
        if (!override.isEmpty()) {
            Path overridden = Paths.get(override);
            return Files.isDirectory(overridden) ? overridden.toAbsolutePath().normalize() : null;
        }
        Path managed = MinecraftForgeInstaller.defaultMinecraftRoot();
        if (Files.isDirectory(managed)) {
            return managed.toAbsolutePath().normalize();
        }
        if (isWindows()) {
            String appData = trimToEmpty(System.getenv("APPDATA"));
            if (!appData.isEmpty()) {
                Path candidate = Paths.get(appData, ".minecraft");
                if (Files.isDirectory(candidate)) {
                    return candidate.toAbsolutePath().normalize();
                }
            }
        }
        String userHome = trimToEmpty(System.getProperty("user.home"));
        if (userHome.isEmpty()) {
            return null;
        }
        if (isMacOs()) {
            Path mac = Paths.get(userHome, "Library", "Application Support", "minecraft");
            if (Files.isDirectory(mac)) {
                return mac.toAbsolutePath().normalize();
            }
        }
        Path linux = Paths.get(userHome, ".minecraft");
        if (Files.isDirectory(linux)) {
            return linux.toAbsolutePath().normalize();
        }
        return null;
    }

    /**
     * The JSON file name keeps the directory's original case even though the prefix test is
     * lowercased. When several directories qualify, the last one in Files.list order wins, and
     * that order is not specified, so the choice then depends on the file system.
     */
    private static Path pickForgeVersionDirectory(Path versionsRoot) {
        Path bestMatch = null;
        try (Stream<Path> stream = Files.list(versionsRoot)) {
            for (Path candidate : (Iterable<Path>) stream::iterator) {
                if (!Files.isDirectory(candidate)) {
                    continue;
                }
                String name = candidate.getFileName().toString().toLowerCase(Locale.ROOT);
                if (!name.startsWith(FORGE_VERSION_PREFIX)) {
                    continue;
                }
                Path versionJson = candidate.resolve(candidate.getFileName().toString() + ".json");
                if (Files.isRegularFile(versionJson)) {
                    bestMatch = candidate;
                }
            }
        } catch (IOException exception) {
            LauncherDiagnostics.log("Could not enumerate .minecraft/versions to find Forge 1.8.9.", exception);
            return null;
        }
        return bestMatch;
    }

    /**
     * The four required fields may come from any file in the chain; they are checked only after
     * the whole chain has been merged.
     */
    private static ResolvedVersion resolveVersion(Path versionsRoot, Path forgeVersionRoot) throws IOException {
        ResolvedVersion resolved = new ResolvedVersion();
        applyVersionFile(versionsRoot, forgeVersionRoot, resolved, new LinkedHashSet<String>());
        if (resolved.mainClass == null || resolved.mainClass.isEmpty()) {
            throw new IOException("Forge version JSON is missing mainClass.");
        }
        if (resolved.minecraftArguments == null || resolved.minecraftArguments.isEmpty()) {
            throw new IOException("Forge version JSON is missing minecraftArguments.");
        }
        if (resolved.assetsId == null || resolved.assetsId.isEmpty()) {
            throw new IOException("Forge version JSON is missing assets index id.");
        }
        if (resolved.clientJar == null || resolved.clientJar.isEmpty()) {
            throw new IOException("Forge version JSON does not point at a client jar.");
        }
        return resolved;
    }

    /**
     * The recursion applies the parent before this file, and this file then overwrites each scalar
     * it sets to a non-empty value, so the child wins: with a Forge JSON that inherits from
     * "1.8.9", the vanilla file sets assets and the jar first, then Forge replaces mainClass and
     * minecraftArguments. Libraries accumulate parent first, then child.
     */
    private static void applyVersionFile(Path versionsRoot, Path versionDirectory,
                                         ResolvedVersion resolved, Set<String> visited) throws IOException {
        String versionId = versionDirectory.getFileName().toString();
        // Visited ids are directory names; a name seen twice throws rather than recursing forever.
        if (!visited.add(versionId)) {
            throw new IOException("Cycle detected in Forge inheritsFrom chain at " + versionId);
        }
        Path versionJson = versionDirectory.resolve(versionId + ".json");
        if (!Files.isRegularFile(versionJson)) {
            throw new IOException("Missing version JSON: " + versionJson);
        }
        JsonObject root;
        try (Reader reader = Files.newBufferedReader(versionJson, StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(reader).getAsJsonObject();
        }
        String inheritsFrom = optString(root, "inheritsFrom");
        if (inheritsFrom != null && !inheritsFrom.isEmpty()) {
            // The parent id names a sibling directory under versions, whose JSON must be
            // <id>/<id>.json.
            Path parentDirectory = versionsRoot.resolve(inheritsFrom);
            applyVersionFile(versionsRoot, parentDirectory, resolved, visited);
        }

        // Parents are applied first, so the most derived version file's id wins.
        if (resolved.versionId == null || isChildVersionPrimary(versionDirectory)) {
            resolved.versionId = versionId;
        }

        String mainClass = optString(root, "mainClass");
        if (mainClass != null && !mainClass.isEmpty()) {
            resolved.mainClass = mainClass;
        }
        String minecraftArgs = optString(root, "minecraftArguments");
        if (minecraftArgs != null && !minecraftArgs.isEmpty()) {
            resolved.minecraftArguments = minecraftArgs;
        }
        String assetsId = optString(root, "assets");
        if (assetsId != null && !assetsId.isEmpty()) {
            resolved.assetsId = assetsId;
        }
        // A "jar" value names another version directory, giving versions/<jar>/<jar>.jar, and it
        // replaces any jar from a parent. Without it, this directory's own jar is used only if no
        // parent has set one, so an existing parent jar is kept over the child's local jar.
        String jarReference = optString(root, "jar");
        if (jarReference != null && !jarReference.isEmpty()) {
            resolved.clientJar = versionsRoot.resolve(jarReference)
                    .resolve(jarReference + ".jar")
                    .toAbsolutePath()
                    .normalize()
                    .toString();
        } else if (resolved.clientJar == null) {
            Path local = versionDirectory.resolve(versionId + ".jar");
            if (Files.isRegularFile(local)) {
                resolved.clientJar = local.toAbsolutePath().normalize().toString();
            }
        }

        // Non-object entries and names that LibraryEntry.parse rejects are skipped silently;
        // duplicates between parent and child are kept here and collapsed in buildClasspath.
        JsonElement librariesElement = root.get("libraries");
        if (librariesElement != null && librariesElement.isJsonArray()) {
            for (JsonElement entry : librariesElement.getAsJsonArray()) {
                if (!entry.isJsonObject()) {
                    continue;
                }
                LibraryEntry library = LibraryEntry.parse(entry.getAsJsonObject());
                if (library == null) {
                    continue;
                }
                resolved.libraries.add(library);
            }
        }
    }

    private static boolean isChildVersionPrimary(Path versionDirectory) {
        // Every applied version file replaces the inherited id.
        return true;
    }

    /**
     * Libraries are keyed by group:artifact[:classifier]; a later entry replaces an earlier one
     * but keeps its first position, because LinkedHashMap.put on an existing key does not reorder.
     * A child listing a newer version of a library the parent also lists therefore puts the
     * child's jar in the parent's slot. Artifacts missing on disk are skipped without error, while
     * the client jar is required and always comes last.
     */
    private String buildClasspath() throws IOException {
        String osKey = windows ? "windows" : (isMacOs() ? "osx" : "linux");
        Map<String, LibraryEntry> coordinateToEntry = new LinkedHashMap<>();
        for (LibraryEntry library : resolved.libraries) {
            if (!library.allowedOn(osKey)) {
                continue;
            }
            String coordinateKey = library.groupId + ":" + library.artifactId
                    + (library.classifier == null ? "" : ":" + library.classifier);
            coordinateToEntry.put(coordinateKey, library);
        }

        // A set of normalized paths, so two entries resolving to the same file appear once in the
        // classpath.
        Set<Path> entries = new LinkedHashSet<>();
        for (LibraryEntry library : coordinateToEntry.values()) {
            Path artifact = resolveLibraryArtifact(library);
            if (artifact == null || !Files.isRegularFile(artifact)) {
                continue;
            }
            entries.add(artifact.toAbsolutePath().normalize());
        }

        // resolveVersion has already rejected a null or empty clientJar, so this parse sees a real
        // path string.
        Path clientJar = Paths.get(resolved.clientJar);
        if (!Files.isRegularFile(clientJar)) {
            throw new IOException("Vanilla client jar is missing at " + clientJar
                    + ". Open the official Minecraft launcher once and play 1.8.9 to download it.");
        }
        entries.add(clientJar.toAbsolutePath().normalize());

        // Entries are joined with the platform path separator, ';' on Windows and ':' elsewhere.
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (Path entry : entries) {
            if (!first) {
                builder.append(File.pathSeparatorChar);
            }
            builder.append(entry.toString());
            first = false;
        }
        return builder.toString();
    }

    /**
     * Only libraries allowed on this OS that map this OS key to a classifier are extracted; a
     * mapping "windows" to "natives-windows-${arch}" on a 64-bit JVM yields the classifier
     * "natives-windows-64". Native jars missing on disk are skipped silently.
     */
    private void extractNatives(Path nativesDirectory) throws IOException {
        Files.createDirectories(nativesDirectory);
        String osKey = windows ? "windows" : (isMacOs() ? "osx" : "linux");
        for (LibraryEntry library : resolved.libraries) {
            if (!library.allowedOn(osKey)) {
                continue;
            }
            String classifier = library.nativeClassifier(osKey);
            if (classifier == null) {
                continue;
            }
            Path nativeJar = resolveLibraryClassifier(library, classifier);
            if (nativeJar == null || !Files.isRegularFile(nativeJar)) {
                continue;
            }
            extractZip(nativeJar, nativesDirectory, library.extractExcludes);
        }
    }

    /**
     * The relative path comes from the manifest's downloads path when present, otherwise from the
     * Maven layout built by mavenPath.
     */
    private Path resolveLibraryArtifact(LibraryEntry library) {
        Path librariesRoot = minecraftRoot.resolve("libraries");
        return librariesRoot.resolve(library.relativeArtifactPath());
    }

    private Path resolveLibraryClassifier(LibraryEntry library, String classifier) {
        Path librariesRoot = minecraftRoot.resolve("libraries");
        return librariesRoot.resolve(library.relativeClassifierPath(classifier));
    }

    /**
     * Entries are read in stream order and written one by one; directory entries are skipped
     * because each file's parent folders are created on demand.
     */
    private static void extractZip(Path source, Path targetDirectory, Set<String> excludePrefixes) throws IOException {
        try (InputStream rawIn = Files.newInputStream(source);
             ZipInputStream zipIn = new ZipInputStream(rawIn)) {
            ZipEntry zipEntry;
            while ((zipEntry = zipIn.getNextEntry()) != null) {
                if (zipEntry.isDirectory()) {
                    continue;
                }
                String entryName = zipEntry.getName();
                if (shouldExclude(entryName, excludePrefixes)) {
                    continue;
                }
                Path target = targetDirectory.resolve(entryName).normalize();
                // An entry name such as "../x" normalizes to a path outside the target folder and
                // is skipped, so writes stay under the natives folder.
                if (!target.startsWith(targetDirectory)) {
                    continue;
                }
                Path parent = target.getParent();
                if (parent != null) {
                    Files.createDirectories(parent);
                }

                // Skip natives that are already extracted with the expected size.
                long expectedSize = zipEntry.getSize();
                if (expectedSize >= 0L && Files.isRegularFile(target)) {
                    try {
                        if (Files.size(target) == expectedSize) {
                            continue;
                        }
                    } catch (IOException ignored) {
                        // Fall through and try to write.
                    }
                }

                // TRUNCATE_EXISTING stops a shorter new copy from keeping trailing bytes of the
                // old file; zipIn.read returns -1 at the end of the current entry, not the whole
                // archive.
                try (OutputStream out = Files.newOutputStream(target,
                        StandardOpenOption.CREATE,
                        StandardOpenOption.TRUNCATE_EXISTING,
                        StandardOpenOption.WRITE)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = zipIn.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } catch (FileSystemException locked) {
                    if (Files.isRegularFile(target)) {
                        LauncherDiagnostics.log("Skipped re-extracting locked native '"
                                + entryName
                                + "' (in use by a previous game process); reusing existing copy.");
                        continue;
                    }
                    throw locked;
                }
            }
        }
    }

    /**
     * A plain prefix test: an exclude of "META-INF/" drops every entry under that folder; a null
     * or empty set excludes nothing.
     */
    private static boolean shouldExclude(String entryName, Set<String> excludePrefixes) {
        if (excludePrefixes == null || excludePrefixes.isEmpty()) {
            return false;
        }
        for (String prefix : excludePrefixes) {
            if (entryName.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Blank values fall back: no name gives "Player" and no token gives "0". The argument string
     * is split on whitespace before substitution, so a value containing spaces, such as a game
     * directory path, stays a single argument; placeholders with no entry in the map are passed
     * through unchanged.
     */
    private List<String> buildProgramArgs(Path instanceDirectory, Properties context) {
        String name = nonEmpty(context.getProperty("accountName", ""), "Player");
        String rawUuid = trimToEmpty(context.getProperty("accountUuid", ""));
        String accessToken = nonEmpty(context.getProperty("accessToken", ""), "0");
        // Chooses user_type "msa" when the stored account type equals this literal ignoring case,
        // and "legacy" for anything else, including a missing type.
        boolean microsoft = "Microsoft".equalsIgnoreCase(trimToEmpty(context.getProperty("accountType", "")));

        Map<String, String> tokens = new LinkedHashMap<>();
        tokens.put("auth_player_name", name);
        tokens.put("version_name", resolved.versionId);
        tokens.put("game_directory", instanceDirectory.toAbsolutePath().normalize().toString());
        tokens.put("assets_root", minecraftRoot.resolve("assets").toAbsolutePath().normalize().toString());
        tokens.put("assets_index_name", resolved.assetsId);
        tokens.put("auth_uuid", safeUuid(rawUuid, name));
        tokens.put("auth_access_token", accessToken);
        tokens.put("user_properties", "{}");
        tokens.put("user_type", microsoft ? "msa" : "legacy");

        List<String> argTokens = splitArguments(resolved.minecraftArguments);
        List<String> resolvedArgs = new java.util.ArrayList<>();
        for (String argToken : argTokens) {
            String replaced = argToken;
            for (Map.Entry<String, String> entry : tokens.entrySet()) {
                replaced = replaced.replace("${" + entry.getKey() + "}", entry.getValue());
            }
            resolvedArgs.add(replaced);
        }
        return resolvedArgs;
    }

    /**
     * Splits on runs of whitespace after trimming, so "--a  b" gives two tokens; a null string
     * gives an empty list.
     */
    private static List<String> splitArguments(String raw) {
        List<String> out = new java.util.ArrayList<>();
        if (raw == null) {
            return out;
        }
        for (String token : raw.trim().split("\\s+")) {
            if (!token.isEmpty()) {
                out.add(token);
            }
        }
        return out;
    }

    /**
     * A stored UUID only has its dashes removed, so a 36-character form becomes 32 hex characters;
     * a blank one is replaced by the name-derived offline UUID.
     */
    private static String safeUuid(String raw, String username) {
        String trimmed = trimToEmpty(raw);
        if (!trimmed.isEmpty()) {
            return trimmed.replace("-", "");
        }
        return formatOfflineUuid(username);
    }

    /**
     * A name-based UUID of "OfflinePlayer:" plus the name, so the same name always maps to the
     * same id; a null or empty name is treated as "Player".
     */
    private static String formatOfflineUuid(String username) {
        String name = username == null || username.isEmpty() ? "Player" : username;
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return uuid.toString().replace("-", "");
    }

    private static String nonEmpty(String value, String fallback) {
        String trimmed = trimToEmpty(value);
        return trimmed.isEmpty() ? fallback : trimmed;
    }

    /**
     * Input is lowercased with spaces removed: "4 GB" gives 4096, "0gb" gives max(1, 0) * 1024 =
     * 1024, "256 MB" gives the 512 floor, and "", "abc" or a number too large for int gives 4096.
     */
    private static int parseMemorySelection(String memorySelection) {
        String trimmed = trimToEmpty(memorySelection).toLowerCase(Locale.ROOT).replace(" ", "");
        if (trimmed.endsWith("gb")) {
            try {
                int gb = Integer.parseInt(trimmed.substring(0, trimmed.length() - 2));
                return Math.max(1, gb) * 1024;
            } catch (NumberFormatException ignored) {
                // fall through
            }
        }
        if (trimmed.endsWith("mb")) {
            try {
                return Math.max(512, Integer.parseInt(trimmed.substring(0, trimmed.length() - 2)));
            } catch (NumberFormatException ignored) {
                // fall through
            }
        }
        return 4096;
    }

    /**
     * Each step returns on its first hit, so an earlier source always wins. The Java 8 checks look
     * only at path names and never run the binary. An override that is not a regular file falls
     * through to the next step, and the last step returns a bare command name that is looked up on
     * PATH when the process starts.
     */
    private Path resolveJavaExecutable() throws IOException {
        // 1. Explicit user-configured path wins.
        String override = trimToEmpty(System.getProperty("aitoclient.java"));
        if (!override.isEmpty()) {
            Path overridden = Paths.get(override);
            if (Files.isRegularFile(overridden)) {
                return overridden;
            }
        }

        // 2. Portable JDK 8 in the launcher's bundle-runtime folder.
        Path bundled = locateBundledJava8();
        if (bundled != null) {
            return bundled;
        }

        // 3. JDK 8 previously downloaded by the launcher itself.
        Path downloaded = locateDownloadedJava8();
        if (downloaded != null) {
            return downloaded;
        }

        // 4. Any Java 8 installed on the system.
        Path system = locateSystemJava8();
        if (system != null) {
            return system;
        }

        // 5. Let the provisioner fetch a Java 8 runtime.
        Path fetched = JavaRuntimeProvisioner.ensureJava8Available();
        if (fetched != null) {
            return fetched;
        }

        // 6. Fallback: the Java running the launcher, then whatever is on the PATH.
        String javaHome = trimToEmpty(System.getProperty("java.home"));
        if (!javaHome.isEmpty()) {
            Path candidate = windows
                    ? Paths.get(javaHome, "bin", "javaw.exe")
                    : Paths.get(javaHome, "bin", "java");
            if (Files.isRegularFile(candidate)) {
                return candidate;
            }
        }

        return Paths.get(windows ? "javaw" : "java");
    }

    /**
     * Searches the bundle-runtime folder under the launcher home up to six levels deep.
     */
    private Path locateBundledJava8() {
        Path bundleRuntimeRoot = MinecraftForgeInstaller.launcherHome().resolve("bundle-runtime");
        if (!Files.isDirectory(bundleRuntimeRoot)) {
            return null;
        }
        return findJavaExecutableUnder(bundleRuntimeRoot, /*requireJava8*/ true);
    }

    private Path locateDownloadedJava8() {
        Path runtimeRoot = MinecraftForgeInstaller.launcherHome().resolve("runtime").resolve("java-8");
        // Without the marker the download never finished; the provisioner fetches it again.
        if (!Files.isRegularFile(runtimeRoot.resolve(JavaRuntimeProvisioner.READY_MARKER))) {
            return null;
        }
        return findJavaExecutableUnder(runtimeRoot, /*requireJava8*/ true);
    }

    /**
     * Accepts only java, or java.exe and javaw.exe on Windows, sitting directly in a folder named
     * bin, and with requireJava8 only paths that pathMentionsJava8 accepts. Matches are sorted
     * with javaw.exe first on Windows, then by path in descending case-insensitive order, so
     * ".../jdk1.8.0_392/bin" beats ".../jdk1.8.0_202/bin"; the order is lexical, not numeric.
     */
    private Path findJavaExecutableUnder(Path root, boolean requireJava8) {
        List<Path> matches = new java.util.ArrayList<>();
        // The depth of six bounds the walk; any read error during the walk, including one raised
        // while iterating, makes the whole root report no match.
        try (Stream<Path> stream = Files.walk(root, 6)) {
            for (Path candidate : (Iterable<Path>) stream::iterator) {
                if (!Files.isRegularFile(candidate)) {
                    continue;
                }
                String name = candidate.getFileName().toString();
                Path parent = candidate.getParent();
                if (parent == null || !"bin".equals(parent.getFileName().toString())) {
                    continue;
                }
                boolean isJavaExe;
                if (windows) {
                    isJavaExe = "javaw.exe".equalsIgnoreCase(name)
                            || "java.exe".equalsIgnoreCase(name);
                } else {
                    isJavaExe = "java".equals(name);
                }
                if (!isJavaExe) {
                    continue;
                }
                if (requireJava8) {
                    if (!pathMentionsJava8(candidate)) {
                        continue;
                    }
                }
                matches.add(candidate);
            }
        } catch (IOException | UncheckedIOException ignored) {
            return null;
        }
        if (matches.isEmpty()) {
            return null;
        }
        matches.sort(new java.util.Comparator<Path>() {
            @Override
            public int compare(Path a, Path b) {
                if (windows) {
                    boolean aw = a.getFileName().toString().equalsIgnoreCase("javaw.exe");
                    boolean bw = b.getFileName().toString().equalsIgnoreCase("javaw.exe");
                    if (aw != bw) {
                        return aw ? -1 : 1;
                    }
                }
                return b.toString().compareToIgnoreCase(a.toString());
            }
        });
        return matches.get(0).toAbsolutePath().normalize();
    }

    /**
     * Well-known install roots for the current OS are walked first; JAVA_HOME, JDK_HOME and
     * JRE_HOME are consulted only after, and then only for bin/javaw.exe on Windows or bin/java
     * elsewhere, which must also pass pathMentionsJava8.
     */
    private Path locateSystemJava8() {
        List<Path> candidates = new java.util.ArrayList<>();
        String javaHomeEnv = trimToEmpty(System.getenv("JAVA_HOME"));
        if (!javaHomeEnv.isEmpty()) {
            candidates.add(Paths.get(javaHomeEnv));
        }
        String jdkHomeEnv = trimToEmpty(System.getenv("JDK_HOME"));
        if (!jdkHomeEnv.isEmpty()) {
            candidates.add(Paths.get(jdkHomeEnv));
        }
        String jreHomeEnv = trimToEmpty(System.getenv("JRE_HOME"));
        if (!jreHomeEnv.isEmpty()) {
            candidates.add(Paths.get(jreHomeEnv));
        }

        if (windows) {
            String programFiles = trimToEmpty(System.getenv("ProgramFiles"));
            String programFilesX86 = trimToEmpty(System.getenv("ProgramFiles(x86)"));
            List<Path> roots = new java.util.ArrayList<>();
            if (!programFiles.isEmpty()) {
                roots.add(Paths.get(programFiles, "Java"));
                roots.add(Paths.get(programFiles, "Eclipse Adoptium"));
                roots.add(Paths.get(programFiles, "Eclipse Foundation"));
                roots.add(Paths.get(programFiles, "AdoptOpenJDK"));
                roots.add(Paths.get(programFiles, "Zulu"));
                roots.add(Paths.get(programFiles, "Microsoft"));
            }
            if (!programFilesX86.isEmpty()) {
                roots.add(Paths.get(programFilesX86, "Java"));
            }
            for (Path rootPath : roots) {
                if (Files.isDirectory(rootPath)) {
                    Path executable = findJavaExecutableUnder(rootPath, true);
                    if (executable != null) {
                        return executable;
                    }
                }
            }
        } else if (isMacOs()) {
            Path macRoot = Paths.get("/Library/Java/JavaVirtualMachines");
            if (Files.isDirectory(macRoot)) {
                Path executable = findJavaExecutableUnder(macRoot, true);
                if (executable != null) {
                    return executable;
                }
            }
        } else {
            Path[] linuxRoots = new Path[] {
                    Paths.get("/usr/lib/jvm"),
                    Paths.get("/opt")
            };
            for (Path linuxRoot : linuxRoots) {
                if (Files.isDirectory(linuxRoot)) {
                    Path executable = findJavaExecutableUnder(linuxRoot, true);
                    if (executable != null) {
                        return executable;
                    }
                }
            }
        }

        for (Path candidate : candidates) {
            Path javaBinary = windows
                    ? candidate.resolve("bin").resolve("javaw.exe")
                    : candidate.resolve("bin").resolve("java");
            if (Files.isRegularFile(javaBinary) && pathMentionsJava8(javaBinary)) {
                return javaBinary;
            }
        }
        return null;
    }

    /**
     * Works on the lowercased absolute path with backslashes turned into slashes, so "C:\Program
     * Files\Java\jre1.8.0_351\bin\javaw.exe" matches "/jre1.8"; a Java 8 install in a folder
     * without any of these markers is not recognized.
     */
    private static boolean pathMentionsJava8(Path candidate) {
        String lower = candidate.toAbsolutePath().normalize().toString().toLowerCase(Locale.ROOT);
        String compact = lower.replace('\\', '/');
        return compact.contains("/jdk-8")
                || compact.contains("/jdk1.8")
                || compact.contains("/jre-8")
                || compact.contains("/jre1.8")
                || compact.contains("/java-8")
                || compact.contains("/java-runtime-8")
                || compact.contains("-jre-8")
                || compact.contains("zulu8")
                || compact.contains("temurin-8")
                || compact.contains("adoptopenjdk-8")
                || compact.contains("/8.0.")
                || compact.contains("/1.8.0");
    }

    /**
     * A missing resource, a missing key and a read error all give the same fallback text.
     */
    private static String readLauncherVersion() {
        try (InputStream in = OfficialMinecraftForgeBinding.class.getResourceAsStream("/aitoclient-launcher.properties")) {
            if (in == null) {
                return "AitoClient";
            }
            Properties properties = new Properties();
            properties.load(in);
            return properties.getProperty("launcher.version", "AitoClient");
        } catch (IOException exception) {
            return "AitoClient";
        }
    }

    private static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    private static boolean isMacOs() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");
    }

    /**
     * Returns null for an absent key, a JSON null, an array or an object; numbers and booleans
     * come back as their text.
     */
    private static String optString(JsonObject object, String key) {
        if (object == null || !object.has(key) || object.get(key).isJsonNull()) {
            return null;
        }
        JsonElement element = object.get(key);
        return element.isJsonPrimitive() ? element.getAsString() : null;
    }

    /**
     * One library line from a version JSON: Maven coordinates plus the natives mapping, extraction
     * excludes, OS rules and manifest download paths taken from the same object.
     */
    private static final class LibraryEntry {
        final String groupId;
        final String artifactId;
        final String version;
        final String classifier;
        final Map<String, String> nativeClassifiers = new LinkedHashMap<String, String>();
        final Set<String> extractExcludes = new LinkedHashSet<String>();
        final List<RuleEntry> rules = new java.util.ArrayList<RuleEntry>();
        final Map<String, String> downloadArtifactPaths = new LinkedHashMap<String, String>();

        private LibraryEntry(String groupId, String artifactId, String version, String classifier) {
            this.groupId = groupId;
            this.artifactId = artifactId;
            this.version = version;
            this.classifier = classifier;
        }

        /**
         * The name must be "group:artifact:version" with an optional fourth classifier part; fewer
         * than three parts rejects the entry, so "a.b:c:1.0:extra" gives classifier "extra" and
         * "a.b:c" gives null.
         */
        static LibraryEntry parse(JsonObject root) {
            String name = optString(root, "name");
            if (name == null || name.isEmpty()) {
                return null;
            }
            String[] parts = name.split(":");
            if (parts.length < 3) {
                return null;
            }
            String classifier = parts.length >= 4 ? parts[3] : null;
            LibraryEntry entry = new LibraryEntry(parts[0], parts[1], parts[2], classifier);

            JsonElement nativesElement = root.get("natives");
            if (nativesElement != null && nativesElement.isJsonObject()) {
                for (Map.Entry<String, JsonElement> nativeEntry : nativesElement.getAsJsonObject().entrySet()) {
                    // ${arch} is replaced with sun.arch.data.model, or "64" when that property is
                    // absent.
                    String resolvedNative = nativeEntry.getValue().getAsString()
                            .replace("${arch}", System.getProperty("sun.arch.data.model", "64"));
                    entry.nativeClassifiers.put(nativeEntry.getKey(), resolvedNative);
                }
            }

            JsonElement extractElement = root.get("extract");
            if (extractElement != null && extractElement.isJsonObject()) {
                JsonElement excludeElement = extractElement.getAsJsonObject().get("exclude");
                if (excludeElement != null && excludeElement.isJsonArray()) {
                    for (JsonElement exclude : excludeElement.getAsJsonArray()) {
                        if (exclude.isJsonPrimitive()) {
                            entry.extractExcludes.add(exclude.getAsString());
                        }
                    }
                }
            }

            JsonElement rulesElement = root.get("rules");
            if (rulesElement != null && rulesElement.isJsonArray()) {
                for (JsonElement rule : rulesElement.getAsJsonArray()) {
                    if (rule.isJsonObject()) {
                        entry.rules.add(RuleEntry.parse(rule.getAsJsonObject()));
                    }
                }
            }

            // Manifest paths are keyed by "artifact" for the main jar and by classifier name for
            // each native jar, and they take precedence over the Maven layout.
            JsonElement downloadsElement = root.get("downloads");
            if (downloadsElement != null && downloadsElement.isJsonObject()) {
                JsonObject downloads = downloadsElement.getAsJsonObject();
                JsonElement artifactElement = downloads.get("artifact");
                if (artifactElement != null && artifactElement.isJsonObject()) {
                    String path = optString(artifactElement.getAsJsonObject(), "path");
                    if (path != null && !path.isEmpty()) {
                        entry.downloadArtifactPaths.put("artifact", path);
                    }
                }
                JsonElement classifiersElement = downloads.get("classifiers");
                if (classifiersElement != null && classifiersElement.isJsonObject()) {
                    for (Map.Entry<String, JsonElement> classifierEntry : classifiersElement.getAsJsonObject().entrySet()) {
                        if (!classifierEntry.getValue().isJsonObject()) {
                            continue;
                        }
                        String path = optString(classifierEntry.getValue().getAsJsonObject(), "path");
                        if (path != null && !path.isEmpty()) {
                            entry.downloadArtifactPaths.put(classifierEntry.getKey(), path);
                        }
                    }
                }
            }
            return entry;
        }

        String coordinateKey() {
            return groupId + ":" + artifactId + (classifier == null ? "" : ":" + classifier);
        }

        /**
         * Rules are applied in order and the last matching rule decides; no rules means allowed,
         * but rules where none match means disallowed. With [allow, disallow for osx] a library is
         * allowed on windows and linux and disallowed on osx; with only [allow for osx] it is
         * disallowed on linux.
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

        String nativeClassifier(String osKey) {
            return nativeClassifiers.get(osKey);
        }

        /**
         * Manifest paths use '/', which is turned into the platform separator before resolving
         * under the libraries folder.
         */
        String relativeArtifactPath() {
            String fromManifest = downloadArtifactPaths.get("artifact");
            if (fromManifest != null) {
                return fromManifest.replace('/', File.separatorChar);
            }
            return mavenPath(null);
        }

        String relativeClassifierPath(String classifier) {
            String fromManifest = downloadArtifactPaths.get(classifier);
            if (fromManifest != null) {
                return fromManifest.replace('/', File.separatorChar);
            }
            return mavenPath(classifier);
        }

        /**
         * Group dots become folders: group a.b, artifact c, version 1.0 and classifier
         * natives-linux give a/b/c/1.0/c-1.0-natives-linux.jar, and a null or empty classifier
         * gives c-1.0.jar.
         */
        private String mavenPath(String overrideClassifier) {
            String groupPath = groupId.replace('.', File.separatorChar);
            String fileSuffix = (overrideClassifier == null || overrideClassifier.isEmpty()) ? "" : "-" + overrideClassifier;
            return groupPath + File.separatorChar + artifactId + File.separatorChar + version + File.separatorChar
                    + artifactId + "-" + version + fileSuffix + ".jar";
        }
    }

    /**
     * One rule from a library's rules array; only the action and the os name are read.
     */
    private static final class RuleEntry {
        final boolean allow;
        final String osName;

        private RuleEntry(boolean allow, String osName) {
            this.allow = allow;
            this.osName = osName;
        }

        static RuleEntry parse(JsonObject root) {
            // Only "allow", ignoring case, permits; any other action, or none, disallows.
            boolean allow = "allow".equalsIgnoreCase(optString(root, "action"));
            String osName = null;
            JsonElement osElement = root.get("os");
            if (osElement != null && osElement.isJsonObject()) {
                osName = optString(osElement.getAsJsonObject(), "name");
            }
            return new RuleEntry(allow, osName);
        }

        /**
         * A rule without an os name matches every OS key.
         */
        boolean matches(String osKey) {
            if (osName == null || osName.isEmpty()) {
                return true;
            }
            return osName.equalsIgnoreCase(osKey);
        }
    }

    /**
     * Mutable accumulator filled by applyVersionFile; each field stays null until some file in the
     * chain sets it, and the library list keeps parent entries before child entries.
     */
    private static final class ResolvedVersion {
        String versionId;
        String mainClass;
        String minecraftArguments;
        String assetsId;
        String clientJar;
        final List<LibraryEntry> libraries = new java.util.ArrayList<LibraryEntry>();
    }
}
