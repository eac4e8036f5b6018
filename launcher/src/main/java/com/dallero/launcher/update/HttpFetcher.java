/*
 * Gives the updater two GETs that share the setup in open. fetchText returns status, text and
 * ETag, so a caller can keep the ETag and send it back to get a 304. downloadTo streams a file to
 * disk. Each call opens and disconnects its own connection, so there is no shared state.
 */
package com.dallero.launcher.update;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Plain HTTP GETs for release manifests and downloads. Stateless: the update check and the mod
 * prefetch call it from two threads at once.
 */
public final class HttpFetcher {
    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    /**
     * The limit applies to each wait for data, so a slow download that keeps arriving is not cut
     * off by it.
     */
    private static final int READ_TIMEOUT_MILLIS = 60000;
    private static final String USER_AGENT = "AitoClient-Launcher";

    private HttpFetcher() {
    }

    /**
     * GETs {@code url} as UTF-8 text. A non-blank etag is sent as If-None-Match. Every HTTP status,
     * errors and 304 included, comes back in the result; only network failures throw.
     */
    public static FetchResult fetchText(String url, String etagOrNull) throws IOException {
        HttpURLConnection connection = open(url);
        try {
            if (etagOrNull != null && !etagOrNull.trim().isEmpty()) {
                // Sent trimmed; an unchanged resource then answers 304, which reaches the caller
                // as a result rather than an exception.
                connection.setRequestProperty("If-None-Match", etagOrNull.trim());
            }
            int status = connection.getResponseCode();
            // Error bodies come from the error stream, which is null when there is none.
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String body = readText(stream);
            // Read after the body; null when the server sent no ETag.
            return new FetchResult(status, body, connection.getHeaderField("ETag"));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Downloads {@code url} to {@code target}, replacing an existing file. A non-2xx status throws
     * before the target is touched.
     */
    public static void downloadTo(String url, Path target) throws IOException {
        HttpURLConnection connection = open(url);
        try {
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " downloading " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                // A failure partway through throws, and the target may already be partly written
                // by then.
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
        connection.setReadTimeout(READ_TIMEOUT_MILLIS);
        // Every request, text or download, sends this agent.
        connection.setRequestProperty("User-Agent", USER_AGENT);
        return connection;
    }

    private static String readText(InputStream stream) throws IOException {
        if (stream == null) {
            return "";
        }
        try (InputStream in = stream) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Status, body ("" when there is none) and the ETag header (null when absent). */
    public static final class FetchResult {
        public final int status;
        public final String body;
        public final String etag;

        FetchResult(int status, String body, String etag) {
            this.status = status;
            this.body = body;
            this.etag = etag;
        }

        /** Any 2xx status. */
        public boolean isOk() {
            // Example: 304 is not ok here, so isNotModified is what tells it apart from an error
            // status.
            return status >= 200 && status < 300;
        }

        public boolean isNotModified() {
            return status == 304;
        }
    }
}
