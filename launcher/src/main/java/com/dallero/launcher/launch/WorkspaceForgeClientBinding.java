/*
 * Launch backend that starts the client through a workspace's Gradle wrapper rather than a
 * prepared game install. prepareInstanceDirectory checks the version through the base class,
 * creates the managed instance folder with its logs subfolder, and records launch context tagged
 * with the workspace root. buildLaunchCommand then points the Gradle task at that folder, while
 * the process itself runs from the workspace root.
 */
package com.dallero.launcher.launch;

import com.dallero.launcher.account.AccountProfile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Launch backend that runs the Forge client from a workspace checkout
 * through its Gradle wrapper task {@code :forge-client:launcherRunClient}.
 */
public final class WorkspaceForgeClientBinding extends AbstractForgeClientBinding {
    private final Path workspaceRoot;
    private final Path gradleWrapper;
    private final boolean windows;

    /**
     * Paths are made absolute once here; the windows flag, not the running OS, picks gradlew.bat
     * or gradlew and later the shape of the command.
     */
    WorkspaceForgeClientBinding(Path workspaceRoot, Path instancesRoot, String supportedVersion, boolean windows) {
        super(instancesRoot, supportedVersion);
        this.workspaceRoot = workspaceRoot.toAbsolutePath().normalize();
        this.gradleWrapper = this.workspaceRoot.resolve(windows ? "gradlew.bat" : "gradlew").toAbsolutePath().normalize();
        this.windows = windows;
    }

    public Path getWorkspaceRoot() {
        return workspaceRoot;
    }

    public Path getGradleWrapper() {
        return gradleWrapper;
    }

    @Override
    public boolean isLaunchAvailable() {
        // Only the wrapper file's existence is checked; Gradle and the project itself are not
        // probed.
        return Files.isRegularFile(gradleWrapper);
    }

    @Override
    public Path prepareInstanceDirectory(String selectedVersion, AccountProfile accountProfile, String memorySelection) throws IOException {
        // The value returned by requireSupportedVersion, not the raw selection, names the instance
        // folder.
        String effectiveVersion = requireSupportedVersion(selectedVersion);
        Path instanceDirectory = resolveManagedInstanceDirectory(effectiveVersion);
        // createDirectories also creates the instance folder itself when it is missing.
        Files.createDirectories(instanceDirectory.resolve("logs"));
        ensureDefaultWindowSize(instanceDirectory);
        writeLaunchContext(
                instanceDirectory,
                effectiveVersion,
                accountProfile,
                memorySelection,
                singletonMetadata("workspaceRoot", workspaceRoot.toString()));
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
    public List<String> buildLaunchCommand(Path instanceDirectory) {
        // Passed as an absolute path because the process starts in the workspace root, where a
        // relative path would resolve against a different folder.
        String runDirectoryProperty = "-PaitoclientRunDir=" + instanceDirectory.toAbsolutePath().normalize().toString();

        // A .bat file runs through cmd.exe /c as one command line, so the wrapper path and the
        // property are each quoted; elsewhere each argument is passed separately and needs no
        // quoting.
        if (windows) {
            String commandLine = quoteWindows(gradleWrapper.toString())
                    + " --console=plain "
                    + quoteWindows(runDirectoryProperty)
                    + " :forge-client:launcherRunClient";
            List<String> command = new ArrayList<>();
            command.add("cmd.exe");
            command.add("/c");
            command.add(commandLine);
            return command;
        }

        List<String> command = new ArrayList<>();
        command.add(gradleWrapper.toString());
        command.add("--console=plain");
        command.add(runDirectoryProperty);
        command.add(":forge-client:launcherRunClient");
        return command;
    }

    @Override
    public Path resolveWorkingDirectory(Path instanceDirectory) {
        // Always the workspace root, whatever instance directory is given, so the wrapper runs
        // inside its own project.
        return workspaceRoot;
    }

    /**
     * Embedded double quotes become \" and the value is always wrapped in quotes, so cmd.exe takes
     * spaces and characters such as an ampersand or a caret literally. For example,
     * C:\My Work\gradlew.bat becomes "C:\My Work\gradlew.bat", and null becomes "".
     */
    private static String quoteWindows(String value) {
        if (value == null) {
            return "\"\"";
        }

        String sanitized = value.replace("\"", "\\\"");
        return "\"" + sanitized + "\"";
    }
}
