/*
 * Picks the Forge client binding the launcher will use. It tries the bundled runtime first, then
 * the official launcher's Forge install, and otherwise builds a workspace binding from a developer
 * checkout. A single instances root is resolved up front and passed to every candidate. The
 * workspace root comes from a system property, then an environment variable, then an upward search
 * from the working directory. The root is validated, and its gradle.properties supplies the
 * Minecraft version, with "1.8.9" as the fallback.
 */
package com.dallero.launcher.launch;

import com.dallero.launcher.LauncherPaths;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

final class ForgeClientBindingFactory {
    private static final String WORKSPACE_ROOT_PROPERTY = "aitoclient.workspaceRoot";
    private static final String WORKSPACE_ROOT_ENV = "AITOCLIENT_WORKSPACE";
    private static final String INSTANCES_ROOT_PROPERTY = "aitoclient.instancesRoot";
    private static final String SETTINGS_FILE = "settings.gradle.kts";
    private static final String GRADLE_PROPERTIES_FILE = "gradle.properties";

    private ForgeClientBindingFactory() {
    }

    /**
     * The first non-null detector result wins, and the workspace probe runs only when both
     * detectors return null. When no workspace can be found either, resolveWorkspaceRoot throws an
     * IllegalStateException whose message tells the user how to install Forge, so that text is
     * what a user without any install sees.
     */
    static ForgeClientBinding detect() {
        Path instancesRoot = resolveInstancesRoot();
        // Preference order:
        //   1. Launcher-bundled runtime.
        //   2. Official Minecraft launcher's existing Forge install.
        //   3. aitoclient workspace probe (developer fallback).
        ForgeClientBinding bundled = BundledForgeClientBinding.tryDetect(instancesRoot);
        if (bundled != null) {
            return bundled;
        }
        ForgeClientBinding official = OfficialMinecraftForgeBinding.tryDetect(instancesRoot);
        if (official != null) {
            return official;
        }
        Path workspaceRoot = resolveWorkspaceRoot();
        return fromWorkspace(workspaceRoot, instancesRoot, isWindows());
    }

    /**
     * The workspace is made absolute and normalized before validation, so the binding always
     * receives an absolute path. The OS flag is a parameter rather than read here, which lets
     * callers in this package choose the Windows or non-Windows behaviour explicitly.
     */
    static ForgeClientBinding fromWorkspace(Path workspaceRoot, Path instancesRoot, boolean windows) {
        Path normalizedWorkspace = workspaceRoot.toAbsolutePath().normalize();
        validateWorkspaceRoot(normalizedWorkspace);

        String supportedVersion = readSupportedVersion(normalizedWorkspace);
        return new WorkspaceForgeClientBinding(normalizedWorkspace, instancesRoot, supportedVersion, windows);
    }

    /**
     * The system property beats the environment variable. An override is validated but returned as
     * given, not normalized. A bad override throws instead of falling back to the directory
     * search. Without an override, the search starts at user.dir, or "." when that property is
     * unset.
     */
    private static Path resolveWorkspaceRoot() {
        String override = AbstractForgeClientBinding.trimToEmpty(System.getProperty(WORKSPACE_ROOT_PROPERTY));
        if (override.isEmpty()) {
            override = AbstractForgeClientBinding.trimToEmpty(System.getenv(WORKSPACE_ROOT_ENV));
        }
        if (!override.isEmpty()) {
            Path overriddenRoot = Paths.get(override);
            validateWorkspaceRoot(overriddenRoot);
            return overriddenRoot;
        }

        Path current = Paths.get(System.getProperty("user.dir", ".")).toAbsolutePath().normalize();
        Path root = findWorkspaceRoot(current);
        if (root != null) {
            return root;
        }
        throw new IllegalStateException(
            "Forge 1.8.9 not found. Open the official Minecraft launcher, "
                + "install \"Forge 1.8.9\", play it once so it downloads, "
                + "then return here and press Play."
        );
    }

    /**
     * An instances-root override is used as given, with no existence check or normalization;
     * otherwise the root is "instances" under the launcher paths.
     */
    private static Path resolveInstancesRoot() {
        String override = AbstractForgeClientBinding.trimToEmpty(System.getProperty(INSTANCES_ROOT_PROPERTY));
        if (!override.isEmpty()) {
            return Paths.get(override);
        }
        return LauncherPaths.resolve("instances");
    }

    /**
     * Walks from start up to the filesystem root and returns the first directory holding the
     * settings file plus launcher, common and forge-client directories. For example, starting in
     * /w/launcher/build it checks that directory, then /w/launcher, then /w. Returns null when no
     * ancestor matches.
     */
    private static Path findWorkspaceRoot(Path start) {
        for (Path current = start; current != null; current = current.getParent()) {
            if (Files.isRegularFile(current.resolve(SETTINGS_FILE))
                && Files.isDirectory(current.resolve("launcher"))
                && Files.isDirectory(current.resolve("common"))
                && Files.isDirectory(current.resolve("forge-client"))) {
                return current;
            }
        }
        return null;
    }

    /**
     * This check is looser than findWorkspaceRoot: it requires only the settings file and
     * forge-client, not launcher or common. Each failure throws an IllegalStateException that
     * names the normalized path.
     */
    private static void validateWorkspaceRoot(Path workspaceRoot) {
        Path normalized = workspaceRoot.toAbsolutePath().normalize();
        if (!Files.isDirectory(normalized)) {
            throw new IllegalStateException("Configured launcher workspace does not exist: " + normalized);
        }
        if (!Files.isRegularFile(normalized.resolve(SETTINGS_FILE))) {
            throw new IllegalStateException("Configured launcher workspace is missing " + SETTINGS_FILE + ": " + normalized);
        }
        if (!Files.isDirectory(normalized.resolve("forge-client"))) {
            throw new IllegalStateException("Configured launcher workspace is missing forge-client: " + normalized);
        }
    }

    /**
     * A missing or unreadable file yields "1.8.9". Otherwise minecraft_version wins over
     * aitoclient.mc_version, and "1.8.9" is used when both are blank. For example, a file
     * containing only aitoclient.mc_version=1.12.2 returns "1.12.2".
     */
    private static String readSupportedVersion(Path workspaceRoot) {
        Properties properties = new Properties();
        Path gradleProperties = workspaceRoot.resolve(GRADLE_PROPERTIES_FILE);
        if (!Files.isRegularFile(gradleProperties)) {
            return "1.8.9";
        }

        try (Reader reader = Files.newBufferedReader(gradleProperties, StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException exception) {
            return "1.8.9";
        }

        String minecraftVersion = AbstractForgeClientBinding.trimToEmpty(properties.getProperty("minecraft_version"));
        if (!minecraftVersion.isEmpty()) {
            return minecraftVersion;
        }

        String projectVersion = AbstractForgeClientBinding.trimToEmpty(properties.getProperty("aitoclient.mc_version"));
        return projectVersion.isEmpty() ? "1.8.9" : projectVersion;
    }

    /**
     * This is a substring test on the lowercased os.name, so any name containing "win" counts as
     * Windows; toLowerCase uses the default locale.
     */
    private static boolean isWindows() {
        String osName = System.getProperty("os.name", "").toLowerCase();
        return osName.contains("win");
    }
}
