// STAND-IN for an outside host the launcher talks to; not the real service, not shipped (see the class comment).
package com.dallero.stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * STAND-IN: the launcher's release server (the base URL of {@code ReleaseEndpoint}), served
 * under {@code /releases}. Registered only when {@code --releases <dir>} names a folder.
 *
 * <p>The files of that folder are served as they are, and the two documents the launcher
 * reads are built from the jars found there on every request, so a jar dropped in is seen by
 * the next check:</p>
 * <ul>
 *   <li>{@code launcher/latest.json} from {@code <dir>/<platform>/AitoLauncher-<version>.jar},
 *       platform being {@code windows}, {@code mac} or {@code linux};</li>
 *   <li>{@code manifest/distribution.json} from {@code <dir>/aitoclient-<version>.jar}, sent
 *       with an ETag and answered with 304 when {@code If-None-Match} matches it.</li>
 * </ul>
 * <p>The highest version wins. A {@code <jar>.sha256} file beside a jar publishes its first
 * word as the jar's hash instead of the real one.</p>
 */
final class ReleasesStub {

    static final String PREFIX = "/releases";

    private static final String[] PLATFORMS = {"windows", "mac", "linux"};
    private static final Pattern LAUNCHER_JAR = Pattern.compile("AitoLauncher-(.+)\\.jar");
    private static final Pattern CLIENT_JAR = Pattern.compile("aitoclient-(.+)\\.jar");

    private ReleasesStub() {}

    static void register(HttpServer server, String base, Map<String, String> options) {
        String folder = options.get("releases");
        if (folder == null) return;
        final Path root = Paths.get(folder).toAbsolutePath().normalize();
        final String releasesBase = base + PREFIX;
        server.createContext(PREFIX + "/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
                    if (path.equals("/launcher/latest.json")) {
                        JsonObject latest = launcherLatest(root, releasesBase);
                        if (latest == null) {
                            StubServer.sendText(exchange, 404, "text/plain", "No launcher jar published under " + root);
                        } else {
                            StubServer.sendText(exchange, 200, "application/json", latest.toString());
                        }
                    } else if (path.equals("/manifest/distribution.json")) {
                        byte[] body = distribution(root, releasesBase).toString().getBytes(StandardCharsets.UTF_8);
                        String etag = "\"" + sha256(body) + "\"";
                        exchange.getResponseHeaders().set("ETag", etag);
                        boolean unchanged = etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"));
                        StubServer.send(exchange, unchanged ? 304 : 200, "application/json", unchanged ? new byte[0] : body);
                    } else {
                        // Anything else is a file of the folder; paths that climb out of it are not found.
                        Path file = root.resolve(path.substring(1)).normalize();
                        if (file.startsWith(root) && Files.isRegularFile(file)) {
                            StubServer.send(exchange, 200, "application/java-archive", Files.readAllBytes(file));
                        } else {
                            StubServer.sendText(exchange, 404, "text/plain", "Not found: " + path);
                        }
                    }
                } finally {
                    exchange.close();
                }
            }
        });
    }

    /** {@code latest.json}: the highest launcher version, with each platform's jar of that version. */
    private static JsonObject launcherLatest(Path root, String releasesBase) throws IOException {
        String version = null;
        for (String platform : PLATFORMS) {
            Path jar = highest(root.resolve(platform), LAUNCHER_JAR);
            if (jar != null && (version == null || compareVersions(versionOf(jar, LAUNCHER_JAR), version) > 0)) {
                version = versionOf(jar, LAUNCHER_JAR);
            }
        }
        if (version == null) return null;
        JsonObject assets = new JsonObject();
        String publishedAt = "";
        for (String platform : PLATFORMS) {
            Path jar = root.resolve(platform).resolve("AitoLauncher-" + version + ".jar");
            if (!Files.isRegularFile(jar)) continue;
            assets.add(platform, asset(root, releasesBase, jar));
            publishedAt = Files.getLastModifiedTime(jar).toInstant().toString();
        }
        JsonObject latest = new JsonObject();
        latest.addProperty("schemaVersion", 1);
        latest.addProperty("version", version);
        latest.addProperty("publishedAt", publishedAt);
        latest.add("assets", assets);
        return latest;
    }

    /** {@code distribution.json}: the highest client build as the mod entry, none when no jar is published. */
    private static JsonObject distribution(Path root, String releasesBase) throws IOException {
        JsonObject manifest = new JsonObject();
        manifest.addProperty("schemaVersion", 1);
        manifest.addProperty("channel", "stable");
        Path jar = highest(root, CLIENT_JAR);
        if (jar != null) {
            manifest.addProperty("publishedAt", Files.getLastModifiedTime(jar).toInstant().toString());
            JsonObject mod = asset(root, releasesBase, jar);
            mod.addProperty("id", "aitoclient");
            mod.addProperty("version", versionOf(jar, CLIENT_JAR));
            manifest.add("mod", mod);
        }
        return manifest;
    }

    private static JsonObject asset(Path root, String releasesBase, Path jar) throws IOException {
        Path published = jar.resolveSibling(jar.getFileName() + ".sha256");
        String hash = Files.isRegularFile(published)
                ? Files.readString(published).trim().split("\\s+")[0]
                : sha256(Files.readAllBytes(jar));
        JsonObject asset = new JsonObject();
        asset.addProperty("url", releasesBase + "/" + root.relativize(jar).toString().replace('\\', '/'));
        asset.addProperty("sha256", hash);
        asset.addProperty("size", Files.size(jar));
        return asset;
    }

    /** The highest-versioned file in {@code folder} whose name matches {@code pattern}, or null. */
    private static Path highest(Path folder, Pattern pattern) throws IOException {
        if (!Files.isDirectory(folder)) return null;
        Path best = null;
        try (Stream<Path> files = Files.list(folder)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                if (!Files.isRegularFile(file) || versionOf(file, pattern) == null) continue;
                if (best == null || compareVersions(versionOf(file, pattern), versionOf(best, pattern)) > 0) {
                    best = file;
                }
            }
        }
        return best;
    }

    private static String versionOf(Path file, Pattern pattern) {
        Matcher matcher = pattern.matcher(file.getFileName().toString());
        return matcher.matches() ? matcher.group(1) : null;
    }

    /** Compares dot/dash parts, numerically where both are numbers; a pre-release suffix sorts below its release. */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("[.-]");
        String[] y = b.split("[.-]");
        for (int i = 0; i < Math.min(x.length, y.length); i++) {
            int c = x[i].matches("\\d+") && y[i].matches("\\d+")
                    ? Long.compare(Long.parseLong(x[i]), Long.parseLong(y[i]))
                    : x[i].compareTo(y[i]);
            if (c != 0) return c;
        }
        return Integer.compare(y.length, x.length);
    }

    private static String sha256(byte[] bytes) {
        return StubServer.hexDigest("SHA-256", bytes);
    }
}
