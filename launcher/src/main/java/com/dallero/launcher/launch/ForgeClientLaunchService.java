/*
 * Starts at most one Forge client process at a time and tracks it. launch refuses when a client is
 * still alive or the binding cannot launch. It then optionally syncs the mod jar, has the binding
 * prepare the instance directory, and writes the accounts JSON. Next it stages the mod jars and
 * runs the seeders, then starts the binding's command with combined output appended to a log file.
 * The active process and sync state are read and written from synchronized methods. The
 * ProcessStarter hook lets the package-level constructor replace ProcessBuilder.start.
 */
package com.dallero.launcher.launch;

import com.dallero.launcher.LauncherDiagnostics;
import com.dallero.launcher.account.AccountProfile;
import com.dallero.launcher.account.AccountType;
import com.dallero.launcher.distribution.ModSyncService;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

public final class ForgeClientLaunchService {
    /**
     * Single-method seam around process creation; the default implementation simply calls
     * processBuilder.start().
     */
    interface ProcessStarter {
        Process start(ProcessBuilder processBuilder) throws IOException;
    }

    /**
     * Handle returned by launch. Its version is the binding's supported version, not the
     * selectedVersion argument. waitForExit blocks until the process ends and returns its exit
     * code.
     */
    public static final class LaunchSession {
        private final String version;
        private final Path instanceDirectory;
        private final Path logFile;
        private final Process process;

        private LaunchSession(String version, Path instanceDirectory, Path logFile, Process process) {
            this.version = version;
            this.instanceDirectory = instanceDirectory;
            this.logFile = logFile;
            this.process = process;
        }

        public String getVersion() {
            return version;
        }

        public Path getInstanceDirectory() {
            return instanceDirectory;
        }

        public Path getLogFile() {
            return logFile;
        }

        Process getProcess() {
            return process;
        }

        public boolean isAlive() {
            return process != null && process.isAlive();
        }

        public int waitForExit() throws InterruptedException {
            return process.waitFor();
        }
    }

    private static final ProcessStarter DEFAULT_PROCESS_STARTER = new ProcessStarter() {
        @Override
        public Process start(ProcessBuilder processBuilder) throws IOException {
            return processBuilder.start();
        }
    };

    private static final String ACCOUNTS_FILE = "launcher-accounts.json";
    private static final com.google.gson.Gson ACCOUNTS_GSON = new com.google.gson.Gson();

    private final ForgeClientBinding binding;
    private final ProcessStarter processStarter;
    /**
     * Set only by launch after the process starts. It is cleared lazily by hasRunningClient once
     * the process has exited, or by clearActiveProcess for the same process.
     */
    private Process activeProcess;
    private ModSyncService modSyncService;
    /**
     * Replaced only when ensureUpToDate returns normally, so a sync that throws leaves the
     * previous result in place.
     */
    private ModSyncService.SyncResult lastSyncResult;

    public ForgeClientLaunchService() {
        this(ForgeClientBinding.detect(), DEFAULT_PROCESS_STARTER);
    }

    /**
     * A null starter falls back to the default, so tests can pass only the binding.
     */
    ForgeClientLaunchService(ForgeClientBinding binding, ProcessStarter processStarter) {
        this.binding = binding;
        this.processStarter = processStarter == null ? DEFAULT_PROCESS_STARTER : processStarter;
    }

    public ForgeClientBinding getBinding() {
        return binding;
    }

    /** Inject the mod-sync service. Optional; without it no sync is attempted. */
    public synchronized void setModSyncService(ModSyncService modSyncService) {
        this.modSyncService = modSyncService;
    }

    /** Last sync result captured by a launch; {@code null} if no sync succeeded yet. */
    public synchronized ModSyncService.SyncResult getLastSyncResult() {
        return lastSyncResult;
    }

    /**
     * A client that has already exited is forgotten here, so a finished game never blocks the next
     * launch.
     */
    public synchronized boolean hasRunningClient() {
        if (activeProcess != null && !activeProcess.isAlive()) {
            activeProcess = null;
        }
        return activeProcess != null;
    }

    public synchronized LaunchSession launch(String selectedVersion,
                                             AccountProfile accountProfile,
                                             String memorySelection,
                                             List<AccountProfile> allAccounts,
                                             AccountProfile activeAccount)
        throws IOException {
        // A running client gives IllegalStateException, while an unavailable backend gives
        // IOException, so callers can tell the two apart.
        if (hasRunningClient()) {
            throw new IllegalStateException("The forge client is already running from the launcher.");
        }
        if (!binding.isLaunchAvailable()) {
            throw new IOException("No forge-client launch backend is currently available.");
        }

        // 1. Sync the aitoclient mod, with the bundled jar as fallback.
        Path bundledModJar = locateBundledAitoClientJar();
        // Sync runs before the instance is prepared. The result is null when no sync service is
        // set or when the sync threw a RuntimeException.
        ModSyncService.SyncResult syncResult = runModSync(bundledModJar);

        // 2. Binding prepares the instance directory. Must run before we write
        //    launcher-accounts.json or copy in the mod jar.
        Path instanceDirectory = binding.prepareInstanceDirectory(selectedVersion, accountProfile, memorySelection);

        // 3. Write the account set as a JSON file into the instance directory.
        writeAccountsFile(instanceDirectory, allAccounts, activeAccount);

        // 4. Drop the synced jar (or the bundled one) into the instance's mods
        //    folder. When no jar is available at all, the client boots with vanilla Forge.
        Path activeModJar = (syncResult != null && syncResult.activeModJar != null)
            ? syncResult.activeModJar
            : bundledModJar;
        if (activeModJar != null) {
            // Unlike the accounts file and shared mods, failures here are not caught: an
            // IOException from applyModSyncJar propagates out of launch before any process is
            // started.
            applyModSyncJar(instanceDirectory, activeModJar);
        } else {
            LauncherDiagnostics.log("No AitoClient mod jar available (no manifest, no bundled fallback). The forge instance will boot vanilla Forge without the client mod.");
        }

        // 5. Seed OptiFine and user-shared mods.
        OptiFineSeeder.seedBundledOptifine();
        // This runs after the client jar is staged, so a shared jar with the same file name as the
        // staged client jar overwrites it.
        applyUserSharedMods(instanceDirectory);

        // 6. Seed the default server list entry and profile.
        ServerListSeeder.seedDefaultServer(instanceDirectory);
        ProfileSeeder.seedDefaultProfile(instanceDirectory);

        // 7. Disable the Forge splash in the instance.
        SplashSeeder.disableForgeSplash(instanceDirectory);

        Path logFile = binding.resolveLogFile(selectedVersion);
        // The log directory must exist before start, because the append redirect opens the log
        // file when the process is created.
        Files.createDirectories(logFile.getParent());

        List<String> command = binding.buildLaunchCommand(instanceDirectory);
        ProcessBuilder processBuilder = new ProcessBuilder(command);
        processBuilder.directory(binding.resolveWorkingDirectory(instanceDirectory).toFile());
        // Stderr is merged into stdout, and both append to the log rather than truncating it, so
        // earlier runs remain in the file.
        processBuilder.redirectErrorStream(true);
        processBuilder.redirectOutput(ProcessBuilder.Redirect.appendTo(logFile.toFile()));

        Process process = processStarter.start(processBuilder);
        // The process is recorded only after start succeeds. If start throws, nothing is tracked,
        // but the instance directory stays prepared.
        this.activeProcess = process;
        return new LaunchSession(binding.getSupportedVersion(), instanceDirectory, logFile, process);
    }

    /**
     * A session whose process has already been replaced by a newer launch does not clear that
     * newer process, because clearing requires the same Process instance.
     */
    public synchronized void clearActiveProcess(LaunchSession session) {
        if (session != null) {
            clearActiveProcess(session.getProcess());
        }
    }

    private synchronized void clearActiveProcess(Process process) {
        if (process != null && activeProcess == process) {
            activeProcess = null;
        }
    }

    /**
     * Write a {@code launcher-accounts.json} file into the instance directory.
     *
     * Best-effort: any I/O failure is logged but does not stop the launch.
     */
    private static void writeAccountsFile(Path instanceDirectory,
                                          List<AccountProfile> accounts,
                                          AccountProfile activeAccount) {
        // With no accounts, nothing is written, and any file from an earlier launch is left
        // unchanged.
        if (accounts == null || accounts.isEmpty()) {
            return;
        }
        com.google.gson.JsonArray array = new com.google.gson.JsonArray();
        String activeId = activeAccount == null ? null : activeAccount.getId();
        for (AccountProfile p : accounts) {
            com.google.gson.JsonObject entry = new com.google.gson.JsonObject();
            entry.addProperty("name", p.getSafeDisplayName());
            // Null uuid and token are written as empty strings, and MICROSOFT maps to "msa" while
            // every other type becomes "offline". Only the account whose id equals the active
            // account's id gets "active": true; the rest omit the key, and none are marked when
            // activeAccount is null.
            entry.addProperty("uuid", p.getUuid() == null ? "" : p.getUuid());
            entry.addProperty("accessToken", p.getAccessToken() == null ? "" : p.getAccessToken());
            entry.addProperty("type", p.getType() == AccountType.MICROSOFT ? "msa" : "offline");
            if (activeId != null && activeId.equals(p.getId())) {
                entry.addProperty("active", true);
            }
            array.add(entry);
        }
        Path accountsFile = instanceDirectory.resolve(ACCOUNTS_FILE);
        try (BufferedWriter writer = Files.newBufferedWriter(accountsFile, StandardCharsets.UTF_8)) {
            ACCOUNTS_GSON.toJson(array, writer);
        } catch (IOException e) {
            LauncherDiagnostics.log("Could not write " + ACCOUNTS_FILE + " to instance directory.", e);
        }
    }

    private ModSyncService.SyncResult runModSync(Path fallbackBundledJar) {
        // The service is read once into a local. Only RuntimeException is caught, so a failing
        // sync falls back to the bundled jar instead of stopping the launch.
        ModSyncService service = this.modSyncService;
        if (service == null) {
            return null;
        }
        try {
            ModSyncService.SyncResult result = service.ensureUpToDate(fallbackBundledJar);
            this.lastSyncResult = result;
            return result;
        } catch (RuntimeException unexpected) {
            // Unexpected failures must not break every launch attempt.
            LauncherDiagnostics.log("Mod sync invocation failed; continuing with bundled jar.", unexpected);
            return null;
        }
    }

    /**
     * Public entry point to the private bundled-jar lookup, which is otherwise reachable only
     * through launch.
     */
    public static Path locateBundledAitoClientJarPublic() {
        return locateBundledAitoClientJar();
    }

    /**
     * Probe the launcher home's {@code bundle-runtime/} tree for the bundled
     * AitoClient mod jar, used as the fallback for {@link ModSyncService}.
     *
     * <p>The selection rule is "last path in natural order wins".</p>
     */
    private static Path locateBundledAitoClientJar() {
        // Walks bundle-runtime up to six levels deep. A file counts when its lowercased name ends
        // in ".jar" and contains "aitoclient", and its parent directory is named exactly "client"
        // (case-sensitive). Returns null when the directory is absent or nothing matches.
        Path bundleRuntime = MinecraftForgeInstaller.launcherHome().resolve("bundle-runtime");
        if (!Files.isDirectory(bundleRuntime)) {
            return null;
        }
        java.util.List<Path> matches = new java.util.ArrayList<>();
        try (java.util.stream.Stream<Path> stream = Files.walk(bundleRuntime, 6)) {
            for (Path candidate : (Iterable<Path>) stream::iterator) {
                if (!Files.isRegularFile(candidate)) {
                    continue;
                }
                String name = candidate.getFileName().toString().toLowerCase(java.util.Locale.ROOT);
                if (!name.endsWith(".jar")) {
                    continue;
                }
                if (!name.contains("aitoclient")) {
                    continue;
                }
                // Only jars directly inside a client/ directory count.
                Path parent = candidate.getParent();
                if (parent == null || !"client".equals(parent.getFileName().toString())) {
                    continue;
                }
                matches.add(candidate);
            }
        } catch (IOException e) {
            LauncherDiagnostics.log("Failed to scan bundle-runtime for AitoClient jar.", e);
            // A scan error returns null rather than any matches collected so far.
            return null;
        }
        if (matches.isEmpty()) {
            return null;
        }
        // Sort by path; the last entry wins.
        matches.sort(null);
        Path winner = matches.get(matches.size() - 1);
        Path resolved = winner.toAbsolutePath().normalize();
        LauncherDiagnostics.log("Bundled AitoClient mod jar resolved to " + resolved);
        return resolved;
    }

    /**
     * Copy every {@code *.jar} file from the launcher home's {@code mods/}
     * directory into the per-instance {@code mods/} dir so user-added mods
     * ride along every launch.
     */
    private static void applyUserSharedMods(Path instanceDirectory) {
        // The shared mods folder is created when it is absent. If either directory cannot be
        // created, the copy is skipped after logging. Only top-level files are listed, the ".jar"
        // check ignores case, and same-named files in the instance are overwritten. A failed copy
        // skips just that file.
        Path sharedMods = MinecraftForgeInstaller.launcherHome().resolve("mods");
        try {
            Files.createDirectories(sharedMods);
        } catch (IOException e) {
            LauncherDiagnostics.log("Could not create shared mods directory at " + sharedMods, e);
            return;
        }
        Path instanceMods = instanceDirectory.resolve("mods");
        try {
            Files.createDirectories(instanceMods);
        } catch (IOException e) {
            LauncherDiagnostics.log("Could not create instance mods directory at " + instanceMods, e);
            return;
        }
        try (java.util.stream.Stream<Path> stream = Files.list(sharedMods)) {
            for (Path source : (Iterable<Path>) stream::iterator) {
                if (!Files.isRegularFile(source)) {
                    continue;
                }
                String name = source.getFileName().toString();
                if (!name.toLowerCase(java.util.Locale.ROOT).endsWith(".jar")) {
                    continue;
                }
                Path target = instanceMods.resolve(name);
                try {
                    Files.copy(source, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException copyError) {
                    LauncherDiagnostics.log("Could not stage shared mod " + name + " into instance.", copyError);
                }
            }
        } catch (IOException e) {
            LauncherDiagnostics.log("Could not enumerate shared mods directory at " + sharedMods, e);
        }
    }

    /**
     * Copy {@code syncedJar} into the instance's {@code mods/} directory,
     * replacing any prior aitoclient jar. Non-aitoclient jars in mods/ are
     * left untouched.
     */
    private static void applyModSyncJar(Path instanceDirectory, Path syncedJar) throws IOException {
        // Returns silently when the jar is not a regular file. Every mods file whose lowercased
        // name contains "aitoclient" and whose name ends in ".jar" (case-sensitive suffix) is
        // deleted before the copy. The synced jar then keeps its own file name. For example, mods
        // holding AitoClient-1.0.jar and optifine.jar plus synced aitoclient-1.1.jar leaves
        // optifine.jar and aitoclient-1.1.jar.
        if (instanceDirectory == null || syncedJar == null || !Files.isRegularFile(syncedJar)) {
            return;
        }
        Path modsDirectory = instanceDirectory.resolve("mods");
        Files.createDirectories(modsDirectory);
        String preferredName = syncedJar.getFileName().toString();
        File[] existing = modsDirectory.toFile().listFiles();
        if (existing != null) {
            for (File file : existing) {
                if (file.isFile()
                    && file.getName().toLowerCase().contains("aitoclient")
                    && file.getName().endsWith(".jar")) {
                    Files.deleteIfExists(file.toPath());
                }
            }
        }
        Files.copy(syncedJar, modsDirectory.resolve(preferredName), StandardCopyOption.REPLACE_EXISTING);
    }
}
