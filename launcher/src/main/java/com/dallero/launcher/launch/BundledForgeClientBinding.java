/*
 * Locates an installed runtime bundle, validates its JSON launch manifest and turns it into a
 * binding that prepares instance directories and builds the JVM command line. Detection tries a
 * system-property override, then the ancestors of the code location, then the ancestors of the
 * working directory. fromInstallRoot parses the manifest with Gson and checks that every
 * referenced file and directory exists before constructing the binding. prepareInstanceDirectory
 * seeds and updates the instance and writes the launch context, which buildLaunchCommand later
 * reads back to fill the account placeholders in the manifest's arguments.
 */
package com.dallero.launcher.launch;

import com.dallero.launcher.account.AccountProfile;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

/**
 * Binding to the bundled Forge runtime described by its launch manifest.
 */
public final class BundledForgeClientBinding extends AbstractForgeClientBinding {

    /**
     * When set to a directory that contains bundled-runtime, this property wins over
     * location-based scanning; otherwise it is ignored and scanning proceeds.
     */
    static final String BUNDLED_ROOT_PROPERTY = "aitoclient.bundledRoot";

    private static final String BUNDLED_RUNTIME_DIR = "bundled-runtime";
    private static final String BUNDLED_JAVA_DIR = "java-runtime-8";
    private static final String MANIFEST_FILE = "launch-manifest.json";
    private static final String INSTANCE_TEMPLATE_DIR = "instance-template";
    private static final String MODS_DIR = "mods";
    private static final String WINDOWS_JAVA_EXECUTABLE = "bin\\java.exe";
    private static final String GENERIC_JAVA_EXECUTABLE = "bin/java";
    private static final Gson GSON = new Gson();

    private final Path installRoot;
    private final Path bundledRuntimeRoot;
    private final Path javaRuntimeRoot;
    /**
     * Non-null once built through fromInstallRoot, the only caller of the private constructor, so
     * later methods read its fields without null checks.
     */
    private final LaunchManifest manifest;

    private BundledForgeClientBinding(Path installRoot, Path instancesRoot, LaunchManifest manifest) {
        // A null manifest, or a null or blank manifest.version, falls back to the default bound
        // version through the superclass constructor.
        super(instancesRoot, manifest == null ? DEFAULT_VERSION : manifest.version);
        this.installRoot = installRoot.toAbsolutePath().normalize();
        this.bundledRuntimeRoot = this.installRoot.resolve(BUNDLED_RUNTIME_DIR).toAbsolutePath().normalize();
        this.javaRuntimeRoot = this.installRoot.resolve(BUNDLED_JAVA_DIR).toAbsolutePath().normalize();
        this.manifest = manifest;
    }

    /**
     * Returns null when no bundle is found, but throws IllegalStateException when a
     * bundled-runtime directory exists and its manifest or files fail validation, so a broken
     * bundle is reported instead of silently ignored.
     */
    static BundledForgeClientBinding tryDetect(Path instancesRoot) {
        Path installRoot = findInstallRoot();
        if (installRoot == null) {
            return null;
        }

        Path runtimeRoot = installRoot.resolve(BUNDLED_RUNTIME_DIR);
        if (!Files.isDirectory(runtimeRoot)) {
            return null;
        }

        try {
            return fromInstallRoot(installRoot, instancesRoot);
        } catch (IOException exception) {
            throw new IllegalStateException(
                    "The bundled forge-client runtime is incomplete: " + exception.getMessage(),
                    exception);
        }
    }

    /**
     * Gson returns null for an empty file, which validateManifest reports as empty. Malformed JSON
     * is rethrown as IOException, so callers see one exception type.
     */
    static BundledForgeClientBinding fromInstallRoot(Path installRoot, Path instancesRoot) throws IOException {
        Path normalizedInstallRoot = installRoot.toAbsolutePath().normalize();
        Path runtimeRoot = normalizedInstallRoot.resolve(BUNDLED_RUNTIME_DIR);
        Path manifestFile = runtimeRoot.resolve(MANIFEST_FILE);
        if (!Files.isRegularFile(manifestFile)) {
            throw new IOException("Missing bundled launch manifest: " + manifestFile);
        }

        LaunchManifest manifest;
        try (Reader reader = Files.newBufferedReader(manifestFile, StandardCharsets.UTF_8)) {
            manifest = GSON.fromJson(reader, LaunchManifest.class);
        } catch (JsonSyntaxException exception) {
            throw new IOException("Bundled launch manifest is not valid JSON: " + manifestFile, exception);
        }

        validateManifest(runtimeRoot, normalizedInstallRoot, manifest);
        return new BundledForgeClientBinding(normalizedInstallRoot, instancesRoot, manifest);
    }

    /**
     * version, jvmArgs and programArgs are optional: version gets a default in the superclass, and
     * null argument lists become empty in applyReplacements. Every relative path is resolved
     * against runtimeRoot, while the Java runtime sits beside it under installRoot.
     */
    private static void validateManifest(Path runtimeRoot, Path installRoot, LaunchManifest manifest) throws IOException {
        if (manifest == null) {
            throw new IOException("Bundled launch manifest is empty.");
        }
        if (trimToEmpty(manifest.mainClass).isEmpty()) {
            throw new IOException("Bundled launch manifest is missing mainClass.");
        }
        if (manifest.classpath == null || manifest.classpath.isEmpty()) {
            throw new IOException("Bundled launch manifest is missing classpath entries.");
        }
        if (trimToEmpty(manifest.assetsDir).isEmpty()) {
            throw new IOException("Bundled launch manifest is missing assetsDir.");
        }
        if (trimToEmpty(manifest.nativesDir).isEmpty()) {
            throw new IOException("Bundled launch manifest is missing nativesDir.");
        }
        if (trimToEmpty(manifest.modJar).isEmpty()) {
            throw new IOException("Bundled launch manifest is missing modJar.");
        }

        Path bundledJavaRoot = installRoot.resolve(BUNDLED_JAVA_DIR);
        if (!Files.isDirectory(bundledJavaRoot)) {
            throw new IOException("Missing bundled Java 8 runtime: " + bundledJavaRoot);
        }

        // Entries are checked in manifest order, so the exception names the first missing one.
        for (String entry : manifest.classpath) {
            Path classpathEntry = runtimeRoot.resolve(entry).normalize();
            if (!Files.isRegularFile(classpathEntry)) {
                throw new IOException("Bundled classpath entry is missing: " + classpathEntry);
            }
        }

        Path bundledAssets = runtimeRoot.resolve(manifest.assetsDir).normalize();
        if (!Files.isDirectory(bundledAssets)) {
            throw new IOException("Bundled assets directory is missing: " + bundledAssets);
        }

        Path bundledNatives = runtimeRoot.resolve(manifest.nativesDir).normalize();
        if (!Files.isDirectory(bundledNatives)) {
            throw new IOException("Bundled natives directory is missing: " + bundledNatives);
        }

        Path bundledModJar = runtimeRoot.resolve(manifest.modJar).normalize();
        if (!Files.isRegularFile(bundledModJar)) {
            throw new IOException("Bundled mod jar is missing: " + bundledModJar);
        }
    }

    /**
     * Returns the first directory found in this order, or null when none of the three searches
     * succeeds.
     */
    private static Path findInstallRoot() {
        String override = trimToEmpty(System.getProperty(BUNDLED_ROOT_PROPERTY));
        if (!override.isEmpty()) {
            Path overridePath = Paths.get(override).toAbsolutePath().normalize();
            if (Files.isDirectory(overridePath.resolve(BUNDLED_RUNTIME_DIR))) {
                return overridePath;
            }
        }

        Path codeSourceRoot = resolveCodeSourceRoot();
        Path matched = scanAncestorsForBundledRuntime(codeSourceRoot);
        if (matched != null) {
            return matched;
        }

        Path currentDirectory = Paths.get(System.getProperty("user.dir", ".")).toAbsolutePath().normalize();
        return scanAncestorsForBundledRuntime(currentDirectory);
    }

    /**
     * A jar location yields its containing directory, and a class-output directory is used as it
     * is. Any failure, such as a non-file URI, yields null, which scanAncestorsForBundledRuntime
     * treats as nothing found.
     */
    private static Path resolveCodeSourceRoot() {
        try {
            CodeSource codeSource = BundledForgeClientBinding.class.getProtectionDomain().getCodeSource();
            if (codeSource == null || codeSource.getLocation() == null) {
                return null;
            }

            Path location = Paths.get(codeSource.getLocation().toURI()).toAbsolutePath().normalize();
            return Files.isDirectory(location) ? location : location.getParent();
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Checks start and then up to seven parents, eight directories in all. From /a/b/c it tests
     * /a/b/c, /a/b, /a and / and stops at the root. A null start returns null at once.
     */
    private static Path scanAncestorsForBundledRuntime(Path start) {
        int depth = 0;
        for (Path current = start; current != null && depth < 8; current = current.getParent(), depth++) {
            if (Files.isDirectory(current.resolve(BUNDLED_RUNTIME_DIR))) {
                return current;
            }
        }
        return null;
    }

    @Override
    public boolean isLaunchAvailable() {
        return Files.isRegularFile(resolveJavaExecutable())
                && Files.isDirectory(bundledRuntimeRoot)
                && Files.isRegularFile(bundledRuntimeRoot.resolve(MANIFEST_FILE));
    }

    @Override
    public Path prepareInstanceDirectory(
            String selectedVersion,
            AccountProfile accountProfile,
            String memorySelection) throws IOException {
        String effectiveVersion = requireSupportedVersion(selectedVersion);
        Path instanceDirectory = resolveManagedInstanceDirectory(effectiveVersion);

        // The template is copied before ensureDefaultWindowSize runs, so a template options.txt is
        // adjusted in place instead of being skipped because the file already exists. The launch
        // context is written last for buildLaunchCommand to read.
        Files.createDirectories(instanceDirectory);
        seedTemplateInstance(instanceDirectory);
        Files.createDirectories(instanceDirectory.resolve("logs"));
        syncBundledMod(instanceDirectory);
        ensureDefaultWindowSize(instanceDirectory);

        Map<String, String> metadata = new LinkedHashMap<>();
        metadata.put("installRoot", installRoot.toString());
        metadata.put("runtimeBundle", bundledRuntimeRoot.toString());
        writeLaunchContext(instanceDirectory, effectiveVersion, accountProfile, memorySelection, metadata);
        return instanceDirectory;
    }

    @Override
    public Path resolveInstanceDirectory(String selectedVersion) {
        return resolveManagedInstanceDirectory(selectedVersion);
    }

    @Override
    public Path resolveLogFile(String selectedVersion) {
        return resolveManagedLogFile(selectedVersion);
    }

    @Override
    public List<String> buildLaunchCommand(Path instanceDirectory) throws IOException {
        Properties context = loadLaunchContext(instanceDirectory);
        Map<String, String> replacements = new LinkedHashMap<>();
        replacements.put("${INSTANCE_DIR}", instanceDirectory.toAbsolutePath().normalize().toString());
        replacements.put("${ASSETS_DIR}", resolveBundledPath(manifest.assetsDir).toString());
        replacements.put("${NATIVES_DIR}", resolveBundledPath(manifest.nativesDir).toString());
        replacements.put("${ACCOUNT_NAME}", propertyOrDefault(context, "accountName", "Player"));
        replacements.put("${ACCOUNT_UUID}", propertyOrDefault(context, "accountUuid", "00000000000000000000000000000000"));
        replacements.put("${ACCESS_TOKEN}", propertyOrDefault(context, "accessToken", "0"));

        List<String> command = new ArrayList<>();
        command.add(resolveJavaExecutable().toString());
        command.addAll(applyReplacements(manifest.jvmArgs, replacements));
        command.add("-cp");
        command.add(resolveClasspath());
        command.add(manifest.mainClass);
        command.addAll(applyReplacements(manifest.programArgs, replacements));
        return command;
    }

    @Override
    public Path resolveWorkingDirectory(Path instanceDirectory) {
        return instanceDirectory.toAbsolutePath().normalize();
    }

    /**
     * Copies only files that do not yet exist in the instance and never overwrites, so edits made
     * inside the instance survive later preparations. Files.walk visits the template root first;
     * its relative path is empty, so it maps to instanceDirectory itself.
     */
    private void seedTemplateInstance(Path instanceDirectory) throws IOException {
        Path templateRoot = bundledRuntimeRoot.resolve(INSTANCE_TEMPLATE_DIR);
        if (!Files.isDirectory(templateRoot)) {
            return;
        }

        try (Stream<Path> stream = Files.walk(templateRoot)) {
            stream.forEach(source -> {
                try {
                    Path relative = templateRoot.relativize(source);
                    Path target = instanceDirectory.resolve(relative.toString());
                    if (Files.isDirectory(source)) {
                        Files.createDirectories(target);
                    } else if (!Files.exists(target)) {
                        Path parent = target.getParent();
                        if (parent != null) {
                            Files.createDirectories(parent);
                        }
                        Files.copy(source, target);
                    }
                } catch (IOException exception) {
                    // forEach cannot throw checked exceptions, so a copy failure surfaces as
                    // IllegalStateException and stops the walk.
                    throw new IllegalStateException(
                            "Could not seed bundled instance template: " + source,
                            exception);
                }
            });
        }
    }

    /**
     * Unlike the template, the mod jar is always replaced. The prefix is the file name up to and
     * including its first hyphen, so for client-2.1.jar every .jar in mods starting with client-
     * is deleted before the fresh copy. A name without a hyphen removes only its exact match.
     */
    private void syncBundledMod(Path instanceDirectory) throws IOException {
        Path bundledModJar = resolveBundledPath(manifest.modJar);
        Path modsDirectory = instanceDirectory.resolve(MODS_DIR);
        Files.createDirectories(modsDirectory);

        String modFileName = bundledModJar.getFileName().toString();
        String stalePrefix = modFileName.contains("-")
                ? modFileName.substring(0, modFileName.indexOf('-') + 1)
                : modFileName;

        File[] staleFiles = modsDirectory.toFile().listFiles();
        if (staleFiles != null) {
            for (File file : staleFiles) {
                if (file.isFile()
                        && file.getName().endsWith(".jar")
                        && (file.getName().equals(modFileName) || file.getName().startsWith(stalePrefix))) {
                    Files.deleteIfExists(file.toPath());
                }
            }
        }

        // Deleting the same-named jar first lets Files.copy succeed, since it throws
        // FileAlreadyExistsException when the target exists.
        Files.copy(bundledModJar, modsDirectory.resolve(modFileName));
    }

    /**
     * Prefers bin\java.exe when present and otherwise returns bin/java, which need not exist;
     * isLaunchAvailable reports that case as false.
     */
    private Path resolveJavaExecutable() {
        Path windowsJava = javaRuntimeRoot.resolve(WINDOWS_JAVA_EXECUTABLE);
        if (Files.isRegularFile(windowsJava)) {
            return windowsJava;
        }
        return javaRuntimeRoot.resolve(GENERIC_JAVA_EXECUTABLE);
    }

    private Path resolveBundledPath(String relativePath) {
        return bundledRuntimeRoot.resolve(relativePath).toAbsolutePath().normalize();
    }

    private String resolveClasspath() {
        List<String> resolvedEntries = new ArrayList<>();
        for (String entry : manifest.classpath) {
            resolvedEntries.add(resolveBundledPath(entry).toString());
        }
        return joinWithPathSeparator(resolvedEntries);
    }

    /**
     * Each argument has every placeholder replaced in the map's insertion order. A null list gives
     * an empty list and a null argument gives an empty string.
     */
    private static List<String> applyReplacements(List<String> source, Map<String, String> replacements) {
        List<String> resolved = new ArrayList<>();
        List<String> safeSource = source == null ? new ArrayList<String>() : source;
        for (String arg : safeSource) {
            String value = arg == null ? "" : arg;
            for (Map.Entry<String, String> entry : replacements.entrySet()) {
                value = value.replace(entry.getKey(), entry.getValue());
            }
            resolved.add(value);
        }
        return resolved;
    }

    /**
     * Blank values count as missing, so the empty account fields written for a null profile also
     * take the fallback.
     */
    private static String propertyOrDefault(Properties properties, String key, String fallback) {
        String value = trimToEmpty(properties.getProperty(key));
        return value.isEmpty() ? fallback : value;
    }

    /**
     * Joins with the platform path separator, ; on Windows and : elsewhere, with none before the
     * first entry or after the last.
     */
    private static String joinWithPathSeparator(List<String> entries) {
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < entries.size(); index++) {
            if (index > 0) {
                builder.append(File.pathSeparatorChar);
            }
            builder.append(entries.get(index));
        }
        return builder.toString();
    }

    /**
     * Gson fills these fields by name, so JSON keys must match these names exactly; absent keys
     * stay null.
     */
    private static final class LaunchManifest {

        private String version;
        private String mainClass;
        private List<String> classpath;
        private List<String> jvmArgs;
        private List<String> programArgs;
        private String assetsDir;
        private String nativesDir;
        private String modJar;
    }
}
