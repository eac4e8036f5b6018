// STAND-IN for an outside host the launcher talks to; not the real service, not shipped (see the class comment).
package com.dallero.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * STAND-IN: one loopback HTTP server that plays the outside hosts the launcher
 * talks to (sign-in services, release server, game downloads, skins), each
 * under {@code /<host>/...}. Nothing here is the real service.
 *
 * <p>Usage: {@code java -jar stubs.jar --port <n> [--option value | --flag]...}
 */
public final class StubServer {

    private StubServer() {}

    public static void main(String[] args) throws IOException {
        HttpServer server = start(parseOptions(args));
        System.out.println("Stand-in services listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the server on loopback; port 0 (or no {@code port} option) picks a free one. */
    public static HttpServer start(Map<String, String> options) throws IOException {
        int port = Integer.parseInt(options.getOrDefault("port", "0"));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Each stand-in registers its own contexts here.
        ReleasesStub.register(server, base, options);
        SignInStub.register(server, base, options);
        GameProfileStub.register(server, base, options);
        GameDownloadsStub.register(server, base, options);
        JavaRuntimeStub.register(server, base, options);
        server.start();
        return server;
    }

    /** {@code --name value} pairs; a flag not followed by a value maps to "true". */
    public static Map<String, String> parseOptions(String[] args) {
        Map<String, String> options = new LinkedHashMap<>();
        for (int i = 0; i < args.length; i++) {
            if (!args[i].startsWith("--")) continue;
            String name = args[i].substring(2);
            boolean hasValue = i + 1 < args.length && !args[i + 1].startsWith("--");
            options.put(name, hasValue ? args[++i] : "true");
        }
        return options;
    }

    /** The lower-case hex digest of the bytes with the given algorithm ("SHA-1", "SHA-256"). */
    static String hexDigest(String algorithm, byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(bytes));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void sendText(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        send(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }
}
