package com.dallero.launcher.launch;

import com.dallero.launcher.account.AccountProfile;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

/**
 * Launch binding for the AitoClient desktop launcher.
 */
public interface ForgeClientBinding {

    /**
     * Detects an available forge-client binding.
     */
    static ForgeClientBinding detect() {
        return ForgeClientBindingFactory.detect();
    }

    /**
     * Builds a binding rooted to the given workspace layout.
     */
    static ForgeClientBinding fromWorkspace(Path workspaceRoot, Path instancesRoot, boolean windows) {
        return ForgeClientBindingFactory.fromWorkspace(workspaceRoot, instancesRoot, windows);
    }

    /**
     * Minecraft version bound to the client runtime.
     */
    String getSupportedVersion();

    /**
     * Supported versions; by default only the bound version.
     */
    default List<String> getSupportedVersions() {
        // Returns an immutable one-element list, so adding to it throws
        // UnsupportedOperationException. Bindings that serve several versions have to override
        // this.
        return Collections.singletonList(getSupportedVersion());
    }

    boolean isLaunchAvailable();

    Path prepareInstanceDirectory(
            String selectedVersion,
            AccountProfile accountProfile,
            String memorySelection) throws IOException;

    Path resolveInstanceDirectory(String selectedVersion);

    Path resolveLogFile(String selectedVersion);

    /**
     * Takes a directory returned by prepareInstanceDirectory. The bundled binding reads its launch
     * context there and falls back to defaults when the context is missing.
     */
    List<String> buildLaunchCommand(Path instanceDirectory) throws IOException;

    Path resolveWorkingDirectory(Path instanceDirectory);
}
