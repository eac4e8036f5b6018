/*
 * Checks HttpFetcher against a local server: fetchText reports 200, 304 and 404 as statuses with
 * body and ETag, and downloadTo replaces a file on success and throws on an error status.
 * /manifest answers with an ETag and gives 304 when that ETag comes back, and /missing always
 * answers 404.
 */
package com.dallero.launcher.update;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class HttpFetcherTest {
    private static HttpServer server;
    private static String base;

    @BeforeAll
    static void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/manifest", exchange -> {
            // Only the exact quoted "v1" in If-None-Match gets the bodyless 304.
            if ("\"v1\"".equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                exchange.sendResponseHeaders(304, -1);
                exchange.close();
                return;
            }
            reply(exchange, 200, "{\"ok\":true}", "\"v1\"");
        });
        server.createContext("/missing", exchange -> reply(exchange, 404, "gone", null));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void fetchTextReturnsStatusesInsteadOfThrowing() throws IOException {
        // A blank ETag must still bring a full 200 response.
        HttpFetcher.FetchResult ok = HttpFetcher.fetchText(base + "/manifest", "  ");
        assertTrue(ok.isOk());
        assertEquals("{\"ok\":true}", ok.body);
        assertEquals("\"v1\"", ok.etag);

        // Sending back the ETag from the first response must give a not-modified result.
        assertTrue(HttpFetcher.fetchText(base + "/manifest", ok.etag).isNotModified());

        HttpFetcher.FetchResult missing = HttpFetcher.fetchText(base + "/missing", null);
        assertEquals(404, missing.status);
        assertFalse(missing.isOk());
        // The error body is still returned, not thrown away.
        assertEquals("gone", missing.body);
    }

    @Test
    void downloadToOverwritesAndThrowsOnErrorStatus(@TempDir Path dir) throws IOException {
        // The old contents are longer than the new body, so a file not truncated before writing
        // would keep a leftover tail.
        Path target = Files.writeString(dir.resolve("file.json"), "old contents that are longer");
        HttpFetcher.downloadTo(base + "/manifest", target);
        assertEquals("{\"ok\":true}", Files.readString(target));

        assertThrows(IOException.class, () -> HttpFetcher.downloadTo(base + "/missing", target));
        // A failed download leaves the earlier file as it was.
        assertEquals("{\"ok\":true}", Files.readString(target));
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, int status, String body, String etag)
            throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (etag != null) {
            exchange.getResponseHeaders().add("ETag", etag);
        }
        // Sends the exact byte length, and closing the body stream ends the exchange.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
