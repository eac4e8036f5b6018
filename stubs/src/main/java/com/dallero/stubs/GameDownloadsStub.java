// STAND-IN for an outside host the launcher talks to; not the real service, not shipped (see the class comment).
package com.dallero.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

/**
 * STAND-IN: the game download services the installer talks to: the version manifest and version
 * JSONs ({@code launchermeta.mojang.com}), the client jar ({@code launcher.mojang.com}), libraries
 * ({@code libraries.minecraft.net}), asset objects ({@code resources.download.minecraft.net}) and
 * the Forge repository ({@code maven.minecraftforge.net}), whose installer jar is built on the fly
 * for the version asked for. The one game version offered is 1.8.9; its client jar is a jar of
 * {@link StandInGame}, and every SHA-1 advertised is that of the bytes served.
 *
 * <p>Option {@code --game-corrupt-client} serves the client jar with its last byte changed, as a
 * broken download would arrive, so it no longer matches the SHA-1 in the version JSON.
 */
final class GameDownloadsStub {

    /**
     * Only this one game version is offered; the real version manifest lists every released
     * version and snapshot.
     */
    private static final String VERSION = "1.8.9";
    private static final String ASSETS = "1.8";
    private static final String GAME_ARGUMENTS = "--username ${auth_player_name} --version ${version_name}"
            + " --gameDir ${game_directory} --assetsDir ${assets_root} --assetIndex ${assets_index_name}"
            + " --uuid ${auth_uuid} --accessToken ${auth_access_token} --userProperties ${user_properties}"
            + " --userType ${user_type}";
    private static final Pattern FORGE_INSTALLER =
            Pattern.compile("/maven\\.minecraftforge\\.net/net/minecraftforge/forge/([^/]+)/forge-\\1-installer\\.jar");
    /** Fixed entry time, so a jar built twice has the same bytes and the same SHA-1. */
    private static final long ENTRY_TIME = 1_450_000_000_000L;

    private GameDownloadsStub() {}

    static void register(HttpServer server, String base, Map<String, String> options) throws IOException {
        Map<String, byte[]> files = new LinkedHashMap<>();

        byte[] clientJar = jar(StandInGame.class.getName(), gameClassEntry());
        String clientPath = "/launcher.mojang.com/v1/objects/" + sha1(clientJar) + "/client.jar";
        byte[] served = clientJar.clone();
        if (options.containsKey("game-corrupt-client")) served[served.length - 1] ^= 1;
        files.put(clientPath, served);

        JsonObject objects = new JsonObject();
        for (String name : new String[] {"stand-in/lang/en_US.lang", "stand-in/sounds.json"}) {
            byte[] content = ("STAND-IN asset " + name + "\n").getBytes(StandardCharsets.UTF_8);
            String hash = sha1(content);
            files.put("/resources.download.minecraft.net/" + hash.substring(0, 2) + "/" + hash, content);
            JsonObject object = new JsonObject();
            object.addProperty("hash", hash);
            object.addProperty("size", content.length);
            objects.add(name, object);
        }
        JsonObject assetIndexJson = new JsonObject();
        assetIndexJson.add("objects", objects);
        byte[] assetIndex = utf8(assetIndexJson.toString());
        String assetIndexPath = "/launchermeta.mojang.com/v1/packages/" + sha1(assetIndex) + "/" + ASSETS + ".json";
        files.put(assetIndexPath, assetIndex);

        JsonArray libraries = new JsonArray();
        libraries.add(library(files, base, "com.dallero.standin:standin-library:1.0", false));
        libraries.add(library(files, base, "com.dallero.standin:standin-platform:1.0", true));

        // The version JSON holds only the fields set below; the real one also carries fields this
        // stub leaves out, such as release times.
        JsonObject version = new JsonObject();
        version.addProperty("id", VERSION);
        version.addProperty("type", "release");
        version.addProperty("mainClass", StandInGame.class.getName());
        version.addProperty("minecraftArguments", GAME_ARGUMENTS);
        version.addProperty("assets", ASSETS);
        version.add("assetIndex", download(base + assetIndexPath, assetIndex, ASSETS, null));
        JsonObject downloads = new JsonObject();
        downloads.add("client", download(base + clientPath, clientJar, null, null));
        version.add("downloads", downloads);
        version.add("libraries", libraries);
        byte[] versionJson = utf8(version.toString());
        String versionPath = "/launchermeta.mojang.com/v1/packages/" + sha1(versionJson) + "/" + VERSION + ".json";
        files.put(versionPath, versionJson);

        JsonObject entry = new JsonObject();
        entry.addProperty("id", VERSION);
        entry.addProperty("type", "release");
        entry.addProperty("url", base + versionPath);
        entry.addProperty("sha1", sha1(versionJson));
        JsonArray versions = new JsonArray();
        versions.add(entry);
        JsonObject latest = new JsonObject();
        latest.addProperty("release", VERSION);
        latest.addProperty("snapshot", VERSION);
        JsonObject manifest = new JsonObject();
        manifest.add("latest", latest);
        manifest.add("versions", versions);
        files.put("/launchermeta.mojang.com/mc/game/version_manifest_v2.json", utf8(manifest.toString()));

        // Libraries that the Forge profile names, on the Forge repository and on the Mojang one.
        files.put("/maven.minecraftforge.net/" + mavenPath("com.dallero.standin:standin-forge-library:1.0", null),
                libraryJar("com.dallero.standin:standin-forge-library:1.0", null));
        files.put("/libraries.minecraft.net/" + mavenPath("com.dallero.standin:standin-launchwrapper:1.0", null),
                libraryJar("com.dallero.standin:standin-launchwrapper:1.0", null));

        for (String host : new String[] {"launchermeta.mojang.com", "launcher.mojang.com", "libraries.minecraft.net",
                "resources.download.minecraft.net", "maven.minecraftforge.net"}) {
            // All hosts are served by one server, each under a path prefix named after it, rather
            // than from their own addresses.
            server.createContext("/" + host + "/", exchange -> serve(exchange, files, base));
        }
    }

    private static void serve(HttpExchange exchange, Map<String, byte[]> files, String base) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = files.get(path);
        Matcher forge = FORGE_INSTALLER.matcher(path);
        // Any path matching the installer pattern gets an installer built for it, whereas the real
        // Forge repository answers only for published builds. A version with no hyphen still ends
        // in a 404.
        if (body == null && forge.matches()) body = forgeInstaller(forge.group(1), base);
        if (body == null) {
            StubServer.sendText(exchange, 404, "text/plain", "Not found: " + path);
            return;
        }
        StubServer.send(exchange, 200, path.endsWith(".json") ? "application/json" : "application/java-archive", body);
    }

    /** A version JSON library entry; with natives it also carries a native jar per OS. */
    private static JsonObject library(Map<String, byte[]> files, String base, String coordinate, boolean natives)
            throws IOException {
        JsonObject library = new JsonObject();
        library.addProperty("name", coordinate);
        JsonObject downloads = new JsonObject();
        downloads.add("artifact", libraryDownload(files, base, coordinate, null));
        if (natives) {
            JsonObject nativesByOs = new JsonObject();
            JsonObject classifiers = new JsonObject();
            for (String os : new String[] {"linux", "windows", "osx"}) {
                nativesByOs.addProperty(os, "natives-" + os);
                classifiers.add("natives-" + os, libraryDownload(files, base, coordinate, "natives-" + os));
            }
            library.add("natives", nativesByOs);
            downloads.add("classifiers", classifiers);
            JsonObject extract = new JsonObject();
            JsonArray exclude = new JsonArray();
            exclude.add("META-INF/");
            extract.add("exclude", exclude);
            library.add("extract", extract);
        }
        library.add("downloads", downloads);
        return library;
    }

    private static JsonObject libraryDownload(Map<String, byte[]> files, String base, String coordinate,
                                              String classifier) throws IOException {
        String path = mavenPath(coordinate, classifier);
        byte[] jar = libraryJar(coordinate, classifier);
        files.put("/libraries.minecraft.net/" + path, jar);
        return download(base + "/libraries.minecraft.net/" + path, jar, null, path);
    }

    private static JsonObject download(String url, byte[] content, String id, String path) {
        JsonObject download = new JsonObject();
        if (id != null) download.addProperty("id", id);
        if (path != null) download.addProperty("path", path);
        download.addProperty("sha1", sha1(content));
        download.addProperty("size", content.length);
        download.addProperty("url", url);
        return download;
    }

    /**
     * The Forge installer for {@code forgeVersion} ({@code <game version>-<forge build>}): its
     * {@code install_profile.json} names the Forge version that inherits the game version and runs
     * the stand-in game, and the universal jar sits beside it.
     */
    private static byte[] forgeInstaller(String forgeVersion, String base) throws IOException {
        String gameVersion = forgeVersion.substring(0, Math.max(0, forgeVersion.indexOf('-')));
        if (gameVersion.isEmpty()) return null;
        String forgeCoordinate = "net.minecraftforge:forge:" + forgeVersion;
        String universal = "forge-" + forgeVersion + "-universal.jar";
        String target = gameVersion + "-forge" + forgeVersion;

        JsonObject install = new JsonObject();
        install.addProperty("profileName", "forge");
        install.addProperty("target", target);
        install.addProperty("path", forgeCoordinate);
        install.addProperty("version", "forge " + forgeVersion);
        install.addProperty("filePath", universal);
        install.addProperty("minecraft", gameVersion);

        JsonArray libraries = new JsonArray();
        libraries.add(forgeLibrary(forgeCoordinate, base + "/maven.minecraftforge.net/", null));
        libraries.add(forgeLibrary("com.dallero.standin:standin-forge-library:1.0", base + "/maven.minecraftforge.net/", null));
        libraries.add(forgeLibrary("com.dallero.standin:standin-launchwrapper:1.0", null, null));
        libraries.add(forgeLibrary("com.dallero.standin:standin-server-library:1.0", null, false));

        JsonObject versionInfo = new JsonObject();
        versionInfo.addProperty("id", target);
        versionInfo.addProperty("inheritsFrom", gameVersion);
        versionInfo.addProperty("jar", gameVersion);
        versionInfo.addProperty("type", "release");
        versionInfo.addProperty("mainClass", StandInGame.class.getName());
        versionInfo.addProperty("minecraftArguments",
                GAME_ARGUMENTS + " --tweakClass net.minecraftforge.fml.common.launcher.FMLTweaker");
        versionInfo.addProperty("assets", ASSETS);
        versionInfo.add("libraries", libraries);

        JsonObject profile = new JsonObject();
        profile.add("install", install);
        profile.add("versionInfo", versionInfo);

        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("install_profile.json", utf8(profile.toString()));
        entries.put(universal, libraryJar(forgeCoordinate, null));
        return jar(null, entries);
    }

    /** A Forge profile library; all but Forge itself carry the SHA-1 of their jar, as the real profiles do. */
    private static JsonObject forgeLibrary(String coordinate, String url, Boolean clientreq) throws IOException {
        JsonObject library = new JsonObject();
        library.addProperty("name", coordinate);
        if (url != null) library.addProperty("url", url);
        if (!coordinate.startsWith("net.minecraftforge:forge:")) {
            JsonArray checksums = new JsonArray();
            checksums.add(sha1(libraryJar(coordinate, null)));
            library.add("checksums", checksums);
        }
        if (clientreq != null) {
            library.addProperty("serverreq", true);
            library.addProperty("clientreq", clientreq);
        }
        return library;
    }

    /** A jar holding one text file that names it; a native jar holds a stand-in shared library. */
    private static byte[] libraryJar(String coordinate, String classifier) throws IOException {
        String artifact = coordinate.split(":")[1];
        String name = classifier == null ? "stand-in/" + artifact + ".txt" : "lib" + artifact + ".so";
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put(name, utf8("STAND-IN " + coordinate + (classifier == null ? "" : " " + classifier) + "\n"));
        return jar(null, entries);
    }

    private static Map<String, byte[]> gameClassEntry() throws IOException {
        String entry = StandInGame.class.getName().replace('.', '/') + ".class";
        try (InputStream in = GameDownloadsStub.class.getResourceAsStream("/" + entry)) {
            if (in == null) throw new IOException("Stand-in game class not found: " + entry);
            Map<String, byte[]> entries = new LinkedHashMap<>();
            entries.put(entry, in.readAllBytes());
            return entries;
        }
    }

    /** A jar of the entries, with a manifest naming the main class when one is given. */
    private static byte[] jar(String mainClass, Map<String, byte[]> entries) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (mainClass != null) manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, mainClass);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(bytes)) {
            ZipEntry manifestEntry = new ZipEntry("META-INF/MANIFEST.MF");
            manifestEntry.setTime(ENTRY_TIME);
            jar.putNextEntry(manifestEntry);
            manifest.write(jar);
            jar.closeEntry();
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                ZipEntry zipEntry = new ZipEntry(entry.getKey());
                zipEntry.setTime(ENTRY_TIME);
                jar.putNextEntry(zipEntry);
                jar.write(entry.getValue());
                jar.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** {@code group:artifact:version} as a repository path, with {@code -classifier} when given. */
    private static String mavenPath(String coordinate, String classifier) {
        String[] parts = coordinate.split(":");
        return parts[0].replace('.', '/') + "/" + parts[1] + "/" + parts[2] + "/" + parts[1] + "-" + parts[2]
                + (classifier == null ? "" : "-" + classifier) + ".jar";
    }

    private static String sha1(byte[] content) {
        return StubServer.hexDigest("SHA-1", content);
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
