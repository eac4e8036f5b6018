// STAND-IN for an outside host the launcher talks to; not the real service, not shipped (see the class comment).
package com.dallero.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

/**
 * STAND-IN: the Java-runtime download service ({@code api.adoptium.net}) and the release-asset
 * host it redirects to ({@code github.com}). Asked for the latest Java 8 JRE for a Linux or macOS
 * machine, it redirects to a {@code .tar.gz} holding {@code jdk8u-standin-jre/bin/java}: an
 * executable shell script that runs the Java of the machine this server runs on, which is not a
 * Java 8. There is no Windows archive.
 */
final class JavaRuntimeStub {

    private static final Pattern BINARY =
            Pattern.compile("/api\\.adoptium\\.net/v3/binary/latest/8/ga/([^/]+)/([^/]+)/jre/hotspot/normal/eclipse");
    private static final String ASSET_PATH = "/github.com/adoptium/temurin8-binaries/releases/download/jdk8u-standin/";
    private static final String TOP = "jdk8u-standin-jre/";

    private JavaRuntimeStub() {}

    static void register(HttpServer server, String base, Map<String, String> options) {
        server.createContext("/api.adoptium.net/", exchange -> {
            Matcher binary = BINARY.matcher(exchange.getRequestURI().getPath());
            if (!binary.matches() || "windows".equals(binary.group(1))) {
                StubServer.sendText(exchange, 404, "application/json", "{\"errorMessage\":\"No binary found\"}");
                return;
            }
            exchange.getResponseHeaders().set("Location",
                    base + ASSET_PATH + "OpenJDK8U-jre_" + binary.group(2) + "_" + binary.group(1) + "_hotspot_standin.tar.gz");
            StubServer.send(exchange, 307, null, new byte[0]);
        });
        server.createContext(ASSET_PATH, JavaRuntimeStub::sendArchive);
    }

    private static void sendArchive(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().endsWith(".tar.gz")) {
            StubServer.sendText(exchange, 404, "text/plain", "Not Found");
            return;
        }
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        String script = "#!/bin/sh\n# STAND-IN Java 8 runtime: runs this machine's Java.\nexec '"
                + java.replace("'", "'\\''") + "' \"$@\"\n";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            tarEntry(gzip, TOP, 0755, null);
            tarEntry(gzip, TOP + "bin/", 0755, null);
            tarEntry(gzip, TOP + "bin/java", 0755, script.getBytes(StandardCharsets.UTF_8));
            gzip.write(new byte[1024]);
        }
        StubServer.send(exchange, 200, "application/gzip", bytes.toByteArray());
    }

    /** One ustar header block, then the content padded to whole blocks; no content makes a directory. */
    private static void tarEntry(OutputStream out, String name, int mode, byte[] content) throws IOException {
        byte[] header = new byte[512];
        put(header, 0, name);
        put(header, 100, String.format("%07o", mode));
        put(header, 108, "0000000");
        put(header, 116, "0000000");
        put(header, 124, String.format("%011o", content == null ? 0 : content.length));
        put(header, 136, String.format("%011o", 1_450_000_000L));
        header[156] = (byte) (content == null ? '5' : '0');
        put(header, 257, "ustar");
        put(header, 263, "00");
        for (int i = 148; i < 156; i++) header[i] = ' ';
        int sum = 0;
        for (byte b : header) sum += b & 0xff;
        put(header, 148, String.format("%06o", sum));
        header[154] = 0;
        out.write(header);
        if (content == null) return;
        out.write(content);
        out.write(new byte[(512 - content.length % 512) % 512]);
    }

    private static void put(byte[] header, int offset, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, header, offset, bytes.length);
    }
}
