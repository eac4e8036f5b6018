package com.dallero.launcher.update;

import com.dallero.launcher.LauncherPaths;
import com.dallero.launcher.distribution.DistributionManifestService;
import com.dallero.launcher.distribution.ModSyncService;
import com.dallero.launcher.distribution.ModSyncService.SyncResult;
import com.dallero.stubs.StubServer;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Launcher self-update, manifest refresh and mod sync against the release-server stand-in. */
class ReleaseServerTest {

    @TempDir
    Path dir;
    HttpServer server;
    String base;

    @BeforeEach
    void start() throws Exception {
        // The launcher home is resolved once per JVM; keep it out of the real user home.
        if (System.getProperty("aitoclient.launcherHome") == null) {
            System.setProperty("aitoclient.launcherHome", Files.createTempDirectory("launcher-home").toString());
        }
        // Pins the running launcher as 1.3.0, so 1.3.1 counts as newer and 1.3.0 as the same.
        System.setProperty("aitoclient.launcher.versionOverride", "1.3.0");
        // The platform folder must exist before launcher jars are published into it.
        Files.createDirectories(dir.resolve("rel").resolve(ReleaseEndpoint.currentPlatform()));
        server = StubServer.start(Map.of("releases", dir.resolve("rel").toString()));
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/releases";
    }

    @AfterEach
    void stop() {
        server.stop(0);
        System.clearProperty("aitoclient.launcher.versionOverride");
    }

    private Path publish(String name, String published) throws Exception {
        Path jar = dir.resolve("rel").resolve(name);
        // The jar's text names its own file, so a staged or downloaded copy can be matched to it.
        Files.writeString(jar, "jar " + jar.getFileName());
        // Only written when a hash is given, so a test can publish a hash that does not match.
        if (published != null) Files.writeString(jar.resolveSibling(jar.getFileName() + ".sha256"), published);
        return jar;
    }

    /** Serves a fixed 200 body with an ETag at {@code path} on the stand-in's port. */
    private String serve(String path, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("ETag", "\"fixed\"");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        // The route's full URL on the same port, made by swapping /releases for the route's path.
        return base.replace("/releases", path);
    }

    private LauncherUpdateService.UpdateOutcome checkLauncher(String version, String published) throws Exception {
        publish(ReleaseEndpoint.currentPlatform() + "/AitoLauncher-" + version + ".jar", published);
        return new LauncherUpdateService(base + "/launcher/latest.json").check();
    }

    @Test
    void newerLauncherIsStagedVerified() throws Exception {
        LauncherUpdateService.UpdateOutcome outcome = checkLauncher("1.3.1", null);
        assertEquals(LauncherUpdateService.UpdateOutcome.State.STAGED, outcome.state, outcome.message);
        assertEquals("1.3.1", outcome.remote.canonical());
        // A staged update goes to updates/pending under the launcher home, named after the jar.
        assertEquals(LauncherPaths.resolve("updates").resolve("pending").resolve("AitoLauncher-1.3.1.jar"), outcome.stagedJar);
        assertEquals("jar AitoLauncher-1.3.1.jar", Files.readString(outcome.stagedJar));
    }

    @Test
    void signedAssetUrlStagesUnderTheJarName() throws Exception {
        publish(ReleaseEndpoint.currentPlatform() + "/AitoLauncher-1.3.1.jar", null);
        String manifest = HttpFetcher.fetchText(base + "/launcher/latest.json", null).body;
        // Serves the real manifest with ?sig=1 after each jar URL, like a signed asset link.
        String signed = serve("/signed", manifest.replace(".jar\"", ".jar?sig=1\""));
        LauncherUpdateService.UpdateOutcome outcome = new LauncherUpdateService(signed).check();
        assertEquals(LauncherUpdateService.UpdateOutcome.State.STAGED, outcome.state, outcome.message);
        // The query is dropped, and the staged file keeps the plain jar name.
        assertEquals("AitoLauncher-1.3.1.jar", outcome.stagedJar.getFileName().toString());
    }

    @Test
    void sameLauncherVersionIsUpToDate() throws Exception {
        assertEquals(LauncherUpdateService.UpdateOutcome.State.UP_TO_DATE, checkLauncher("1.3.0", null).state);
    }

    @Test
    void launcherWithWrongHashIsRefusedAndDeleted() throws Exception {
        // Sixty-four zeros as the published hash can never match, so the check fails with a
        // mismatch.
        LauncherUpdateService.UpdateOutcome outcome = checkLauncher("1.3.2", "0".repeat(64));
        assertEquals(LauncherUpdateService.UpdateOutcome.State.FAILED, outcome.state);
        assertTrue(outcome.message.contains("mismatch"), outcome.message);
        // The refused jar must not be left in the pending folder.
        assertFalse(Files.exists(LauncherPaths.resolve("updates").resolve("pending").resolve("AitoLauncher-1.3.2.jar")));
    }

    @Test
    void manifestIsServedFromCacheOn304AndWhenOffline() throws Exception {
        publish("aitoclient-1.2.0.jar", null);
        Path cache = dir.resolve("cache");
        DistributionManifestService service = new DistributionManifestService(base + "/manifest/distribution.json", cache);
        // The first refresh downloads the manifest and saves it as distribution.json in the cache
        // folder.
        assertEquals("1.2.0", service.refresh().mod.version);

        // Only a 304 can bring back the edited cached copy.
        Path cached = cache.resolve("distribution.json");
        Files.writeString(cached, Files.readString(cached).replace("\"1.2.0\"", "\"1.2.1\""));
        assertEquals("1.2.1", service.refresh().mod.version);

        // With the server stopped, refresh must fall back to the cached copy.
        server.stop(0);
        assertEquals("1.2.1", service.refresh().mod.version);
    }

    @Test
    void brokenManifestKeepsTheGoodCacheAndBrokenCacheFallsBackToBundledJar() throws Exception {
        publish("aitoclient-1.2.0.jar", null);
        Path cache = dir.resolve("cache");
        assertEquals("1.2.0", new DistributionManifestService(base + "/manifest/distribution.json", cache).refresh().mod.version);
        // This route returns invalid JSON, so refresh has to keep using the good cached manifest.
        DistributionManifestService broken = new DistributionManifestService(serve("/broken", "{broken"), cache);
        assertEquals("1.2.0", broken.refresh().mod.version);

        // Now the cache is broken too, so no manifest can be read at all.
        Files.writeString(cache.resolve("distribution.json"), "{broken");
        Path bundled = dir.resolve("bundled.jar");
        SyncResult result = new ModSyncService(broken).ensureUpToDate(bundled);
        assertEquals(SyncResult.State.UNKNOWN, result.state);
        // With nothing readable, the state is UNKNOWN and the bundled jar that was passed in stays
        // active.
        assertEquals(bundled, result.activeModJar);
    }

    @Test
    void modIsDownloadedOnceThenReused() throws Exception {
        publish("aitoclient-1.2.0.jar", null);
        ModSyncService sync = new ModSyncService(new DistributionManifestService(base + "/manifest/distribution.json", dir.resolve("cache")));
        // No bundled jar is given, so the mod must be downloaded, landing in the cache's mods
        // folder.
        SyncResult first = sync.ensureUpToDate(null);
        assertEquals(SyncResult.State.UPDATED, first.state, first.message);
        assertEquals(dir.resolve("cache/mods/aitoclient-1.2.0.jar"), first.activeModJar);
        assertEquals("jar aitoclient-1.2.0.jar", Files.readString(first.activeModJar));
        // A second sync finds the cached jar and reports it up to date.
        assertEquals(SyncResult.State.UP_TO_DATE, sync.ensureUpToDate(null).state);
    }

    @Test
    void modWithWrongHashIsRefused() throws Exception {
        publish("aitoclient-1.2.0.jar", "0".repeat(64));
        Path bundled = dir.resolve("bundled.jar");
        SyncResult result = new ModSyncService(new DistributionManifestService(base + "/manifest/distribution.json", dir.resolve("cache")))
                .ensureUpToDate(bundled);
        assertEquals(SyncResult.State.FAILED, result.state);
        assertTrue(result.message.contains("mismatch"), result.message);
        // On a hash mismatch the bundled jar stays active, and no bad copy is kept in the cache.
        assertEquals(bundled, result.activeModJar);
        assertFalse(Files.exists(dir.resolve("cache/mods/aitoclient-1.2.0.jar")));
    }
}
