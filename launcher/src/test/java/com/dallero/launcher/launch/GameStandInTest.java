package com.dallero.launcher.launch;

import com.dallero.launcher.ServiceEndpoint;
import com.dallero.launcher.account.AccountProfile;
import com.dallero.stubs.StubServer;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/** Install, Play through each binding and the Java runtime, against the stand-in game services. */
class GameStandInTest {

    /**
     * The 32 hex digit id given to the Steve profile; launch logs must repeat it exactly.
     */
    private static final String UUID = "0123456789abcdef0123456789abcdef";
    private static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();

    /**
     * Static, so one directory serves every test: the shared install lives here and each test
     * works in its own subfolder.
     */
    @TempDir
    static Path temp;
    private static HttpServer server;
    private static Path root;

    @BeforeAll
    static void installFromTheStandIns() throws IOException {
        // Set only when nothing set it earlier in this JVM, so an existing launcher home wins;
        // otherwise it goes under temp.
        if (System.getProperty("aitoclient.launcherHome") == null) {
            System.setProperty("aitoclient.launcherHome", temp.resolve("home").toString());
        }
        server = StubServer.start(Map.of());
        System.setProperty(ServiceEndpoint.SYSTEM_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        root = temp.resolve(".minecraft");
        // A null listener installs without progress reports; every test relies on this install
        // having finished.
        new MinecraftForgeInstaller(root).install(null);
    }

    @AfterAll
    static void stop() {
        System.clearProperty(ServiceEndpoint.SYSTEM_PROPERTY);
        System.clearProperty("aitoclient.minecraftRoot");
        System.clearProperty("aitoclient.instancesRoot");
        System.clearProperty("aitoclient.java");
        server.stop(0);
    }

    @Test
    void installPutsGameForgeAndLibrariesInPlaceAndASecondInstallDownloadsNothing() throws IOException {
        String forge = MinecraftForgeInstaller.FORGE_FULL_ID;
        Path libraries = root.resolve("libraries/com/dallero/standin");
        assertTrue(Files.isRegularFile(root.resolve("versions/" + forge + "/" + forge + ".json")));
        assertTrue(Files.isRegularFile(libraries.resolve("standin-platform/1.0/standin-platform-1.0-natives-linux.jar")));
        assertTrue(Files.isRegularFile(libraries.resolve("standin-launchwrapper/1.0/standin-launchwrapper-1.0.jar")));
        assertTrue(Files.isRegularFile(libraries.resolve("standin-forge-library/1.0/standin-forge-library-1.0.jar")));
        // The server-only library must not be fetched for a client install.
        assertFalse(Files.exists(libraries.resolve("standin-server-library")));
        try (var objects = Files.walk(root.resolve("assets/objects"))) {
            assertEquals(2, objects.filter(Files::isRegularFile).count());
        }
        MinecraftForgeInstaller installer = new MinecraftForgeInstaller(root);
        // A fresh installer on the same root must see the finished install without downloading
        // anything.
        assertTrue(installer.isAlreadyInstalled());

        // Nothing answers here, so the second install only passes if it downloads nothing.
        String base = System.getProperty(ServiceEndpoint.SYSTEM_PROPERTY);
        System.setProperty(ServiceEndpoint.SYSTEM_PROPERTY, "http://127.0.0.1:9");
        try {
            installer.install(null);
        } finally {
            System.setProperty(ServiceEndpoint.SYSTEM_PROPERTY, base);
        }
    }

    @Test
    void installRefusesAClientJarWhoseSha1DiffersFromTheVersionJson() throws IOException {
        HttpServer corrupt = StubServer.start(Map.of("game-corrupt-client", "true"));
        String base = System.getProperty(ServiceEndpoint.SYSTEM_PROPERTY);
        System.setProperty(ServiceEndpoint.SYSTEM_PROPERTY, "http://127.0.0.1:" + corrupt.getAddress().getPort());
        Path other = temp.resolve("corrupt");
        try {
            IOException refused = assertThrows(IOException.class, () -> new MinecraftForgeInstaller(other).install(null));
            // The message is passed as the failure text so a different IOException shows why it
            // did not match.
            assertTrue(refused.getMessage().startsWith("Checksum mismatch"), refused.getMessage());
        } finally {
            System.setProperty(ServiceEndpoint.SYSTEM_PROPERTY, base);
            corrupt.stop(0);
        }
        // The rejected client jar must not be left where a later install or launch would find it.
        assertFalse(Files.exists(other.resolve("versions/1.8.9/1.8.9.jar")));
    }

    @Test
    void installFailsAndIsNotTakenAsReadyWhileALibraryIsMissingUnreachableOrWrong() throws IOException {
        Path other = temp.resolve("unfinished");
        // Seeds a fresh root with only the version JSON, copied from the shared install and then
        // edited.
        Path versionJson = Files.createDirectories(other.resolve("versions/1.8.9")).resolve("1.8.9.json");
        String served = Files.readString(root.resolve("versions/1.8.9/1.8.9.json"));
        // The version JSON names a game library the server does not have.
        Files.writeString(versionJson, served.replace("standin-library/1.0/", "standin-library/0.9/"));
        // The missing 0.9 library must make the whole install fail.
        assertThrows(IOException.class, () -> new MinecraftForgeInstaller(other).install(null));
        // Puts back the served JSON so the next attempts get past the game libraries to the Forge
        // ones.
        Files.writeString(versionJson, served);

        // A Forge profile library that no server answers for, then one that arrives empty: the
        // progress listener sends that one download, and no other, to the failing address.
        HttpServer empty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Answers every path with 200 and length -1, which sends headers and no body, so a
        // download arrives empty.
        empty.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        empty.start();
        String base = System.getProperty(ServiceEndpoint.SYSTEM_PROPERTY);
        try {
            // Port 9 has nothing listening, and the second address answers with an empty body.
            for (String failing : List.of("http://127.0.0.1:9", "http://127.0.0.1:" + empty.getAddress().getPort())) {
                assertThrows(IOException.class, () -> new MinecraftForgeInstaller(other).install((stage, fraction, detail) ->
                        System.setProperty(ServiceEndpoint.SYSTEM_PROPERTY,
                                detail.equals("com.dallero.standin:standin-launchwrapper:1.0") ? failing : base)));
                // After each failure, a new installer on the same root must not report it as
                // installed; the failing address labels the assertion.
                assertFalse(new MinecraftForgeInstaller(other).isAlreadyInstalled(), failing);
            }
        } finally {
            System.setProperty(ServiceEndpoint.SYSTEM_PROPERTY, base);
            empty.stop(0);
        }
        new MinecraftForgeInstaller(other).install(null);
        assertTrue(Files.isRegularFile(other.resolve(
                "libraries/com/dallero/standin/standin-launchwrapper/1.0/standin-launchwrapper-1.0.jar")));
    }

    @Test
    void playThroughTheInstalledGameBinding() throws Exception {
        // These properties make detect find the shared install and launch with the test JVM's
        // Java.
        System.setProperty("aitoclient.minecraftRoot", root.toString());
        System.setProperty("aitoclient.instancesRoot", temp.resolve("official").toString());
        System.setProperty("aitoclient.java", JAVA);
        ForgeClientBinding binding = ForgeClientBinding.detect();
        assertTrue(binding instanceof OfficialMinecraftForgeBinding, binding.getClass().getName());
        String log = play(binding, 0);
        assertTrue(log.contains("player Steve, uuid " + UUID + ", version " + MinecraftForgeInstaller.FORGE_FULL_ID), log);
        assertTrue(log.contains("account Steve " + UUID + " msa (active)"), log);
    }

    @Test
    void playThroughTheBundledRuntimeBinding() throws Exception {
        // Builds a bundled runtime tree: manifest, game jar, mod jar and empty assets and natives
        // folders.
        Path install = temp.resolve("bundle");
        Path runtime = Files.createDirectories(install.resolve("bundled-runtime"));
        Files.createDirectories(runtime.resolve("assets"));
        Files.createDirectories(runtime.resolve("natives"));
        Files.createDirectories(runtime.resolve("mods"));
        Files.copy(root.resolve("versions/1.8.9/1.8.9.jar"), runtime.resolve("game.jar"));
        Files.copy(root.resolve("versions/1.8.9/1.8.9.jar"), runtime.resolve("mods/aitoclient-1.0.0.jar"));
        // The ${...} placeholders in programArgs are for the launcher to fill with the account and
        // instance directory.
        Files.writeString(runtime.resolve("launch-manifest.json"), "{\"version\":\"1.8.9\","
                + "\"mainClass\":\"com.dallero.stubs.StandInGame\",\"classpath\":[\"game.jar\"],"
                + "\"programArgs\":[\"--username\",\"${ACCOUNT_NAME}\",\"--uuid\",\"${ACCOUNT_UUID}\","
                + "\"--gameDir\",\"${INSTANCE_DIR}\"],"
                + "\"assetsDir\":\"assets\",\"nativesDir\":\"natives\",\"modJar\":\"mods/aitoclient-1.0.0.jar\"}");
        // A shell script named java under java-runtime-8 forwards all its arguments to the test
        // JVM's java.
        script(install.resolve("java-runtime-8/bin/java"), "exec '" + JAVA + "' \"$@\"");
        // An installed game is there too; the bundled runtime comes first.
        System.setProperty("aitoclient.minecraftRoot", root.toString());
        System.setProperty("aitoclient.instancesRoot", temp.resolve("bundled").toString());
        System.setProperty(BundledForgeClientBinding.BUNDLED_ROOT_PROPERTY, install.toString());
        ForgeClientBinding binding;
        try {
            binding = ForgeClientBinding.detect();
        } finally {
            // Cleared at once so later detect calls in other tests do not pick the bundle.
            System.clearProperty(BundledForgeClientBinding.BUNDLED_ROOT_PROPERTY);
        }
        assertTrue(binding instanceof BundledForgeClientBinding, binding.getClass().getName());
        // Exit code 3 checks that a non-zero game exit code is reported back unchanged.
        String log = play(binding, 3);
        assertTrue(log.contains("player Steve, uuid " + UUID), log);
        assertTrue(log.contains("account Steve " + UUID + " msa (active)"), log);
    }

    @Test
    void playThroughTheWorkspaceBinding() throws Exception {
        // The workspace is the parent of the created forge-client folder.
        Path workspace = Files.createDirectories(temp.resolve("workspace/forge-client")).getParent();
        Files.writeString(workspace.resolve("settings.gradle.kts"), "include(\"forge-client\")\n");
        // Stands in for the workspace's Gradle wrapper: runs the stand-in game in the run directory.
        script(workspace.resolve("gradlew"), "for a; do case \"$a\" in -PaitoclientRunDir=*) dir=\"${a#*=}\";; esac; done\n"
                + "exec '" + JAVA + "' -cp '" + root.resolve("versions/1.8.9/1.8.9.jar") + "' com.dallero.stubs.StandInGame --gameDir \"$dir\"");
        String log = play(ForgeClientBinding.fromWorkspace(workspace, temp.resolve("workspaced"), false), 0);
        assertTrue(log.contains("account Steve " + UUID + " msa (active)"), log);
    }

    @Test
    void provisionerUnpacksTheStandInRuntime() throws Exception {
        Path java = JavaRuntimeProvisioner.ensureJava8Available();
        assertEquals(MinecraftForgeInstaller.launcherHome().resolve("runtime/java-8/jdk8u-standin-jre/bin/java"), java);
        assertEquals(0, new ProcessBuilder(java.toString(), "-version").start().waitFor());
    }

    @Test
    void aLaunchAfterAnUnfinishedRuntimeDownloadProvisionsTheRuntimeAgain() throws Exception {
        Path runtime = MinecraftForgeInstaller.launcherHome().resolve("runtime/java-8");
        // Deletes any earlier runtime deepest first, via reverse order, so each folder is empty
        // before its own delete; delete results are not checked.
        if (Files.exists(runtime)) {
            try (Stream<Path> earlier = Files.walk(runtime)) {
                earlier.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        // The earlier download stopped once bin/java was created, before its content and mode were written.
        Files.createFile(Files.createDirectories(runtime.resolve("jdk8u-standin-jre/bin")).resolve("java"));
        // The first element of the launch command is the Java the launcher chose; it must run, so
        // the empty file cannot have been accepted.
        String java = launchCommandWithoutAChosenJava().get(0);
        assertEquals(0, new ProcessBuilder(java, "-version").start().waitFor());
    }

    @Test
    void aLaunchSkipsAJavaFolderTheUserCannotRead() throws Exception {
        Path unreadable = Files.createDirectories(MinecraftForgeInstaller.launcherHome().resolve("bundle-runtime/root-only"));
        // Removes every permission so the folder cannot be listed.
        Files.setPosixFilePermissions(unreadable, PosixFilePermissions.fromString("---------"));
        try {
            // Skips the test when the folder is still readable, as it is for a user who reads
            // every folder.
            assumeFalse(Files.isReadable(unreadable), "this user reads every folder");
            assertTrue(Files.isExecutable(Paths.get(launchCommandWithoutAChosenJava().get(0))));
        } finally {
            // Restores the owner's permissions so the temp folder can be cleaned up.
            Files.setPosixFilePermissions(unreadable, PosixFilePermissions.fromString("rwx------"));
        }
    }

    /** The installed game's launch command, with the Java left for the launcher to find. */
    private static List<String> launchCommandWithoutAChosenJava() throws IOException {
        System.setProperty("aitoclient.minecraftRoot", root.toString());
        System.setProperty("aitoclient.instancesRoot", temp.resolve("official").toString());
        // With no chosen Java, the launcher has to find or provision one itself.
        System.clearProperty("aitoclient.java");
        // Only builds the command for a throwaway instance folder; nothing is started.
        return ForgeClientBinding.detect().buildLaunchCommand(temp.resolve("official/no-java-chosen"));
    }

    /** Launches as the signed-in Steve; the stand-in game exits at once with the given code. */
    private static String play(ForgeClientBinding binding, int exitCode) throws Exception {
        // The expiry is one hour ahead in epoch seconds; the last argument is the current time in
        // milliseconds.
        AccountProfile steve = AccountProfile.microsoft("steve-id", "Steve", "Steve", UUID, "access", "refresh",
                System.currentTimeMillis() / 1000L + 3600L, System.currentTimeMillis());
        ForgeClientLaunchService service = new ForgeClientLaunchService(binding, builder -> {
            builder.environment().put("STANDIN_GAME_SECONDS", "0");
            builder.environment().put("STANDIN_GAME_EXIT_CODE", Integer.toString(exitCode));
            return builder.start();
        });
        // Launches 1.8.9 with "1 GB", Steve as the only account in the list and as the active one.
        ForgeClientLaunchService.LaunchSession session = service.launch("1.8.9", steve, "1 GB", List.of(steve), steve);
        assertEquals(exitCode, session.waitForExit());
        return Files.readString(session.getLogFile());
    }

    private static void script(Path file, String body) throws IOException {
        Files.createDirectories(file.getParent());
        // The shebang makes the script runnable on its own; the POSIX permissions need a POSIX
        // file system.
        Files.writeString(file, "#!/bin/sh\n" + body + "\n");
        Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rwxr-xr-x"));
    }
}
