/*
 * Sends each sign-in request as one blocking HttpURLConnection exchange. postForm, postJson and
 * getJson only choose the method, headers, content type and body bytes, and send does the rest.
 * Every reply is read as UTF-8 text and wrapped with its status and parsed object, so callers
 * decide from the status what counts as failure. Each call opens and disconnects its own
 * connection, and no state is kept between calls.
 */
package com.dallero.launcher.auth.microsoft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * MicrosoftHttpTransport over HttpURLConnection. Non-2xx replies are returned as responses, with
 * the error stream as body, and never thrown: the device-code poll reads its pending and slow_down
 * states from 400 replies. Only connection and read failures throw.
 */
final class UrlConnectionMicrosoftHttpTransport implements MicrosoftHttpTransport {
    /**
     * Limits only the opening of the connection; the read timeout limits each wait for data, not
     * the whole exchange.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final int READ_TIMEOUT_MILLIS = 30000;

    @Override
    public JsonHttpResponse postForm(URI uri, FormBody form) throws IOException {
        // Form posts carry no extra headers.
        return send(uri, "POST", RequestHeaders.empty(),
                "application/x-www-form-urlencoded", form.encode().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public JsonHttpResponse postJson(URI uri, JsonObject body) throws IOException {
        // Gson's toString gives compact JSON text.
        return send(uri, "POST", RequestHeaders.empty(),
                "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public JsonHttpResponse getJson(URI uri, RequestHeaders headers) throws IOException {
        // A GET has no body, so send skips the Content-Type and output steps.
        return send(uri, "GET", headers, null, null);
    }

    private JsonHttpResponse send(URI uri, String method, RequestHeaders headers, String contentType, byte[] body)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            connection.setRequestMethod(method);
            // Set before the caller's headers, so a caller's own Accept value is added beside this
            // one rather than replacing it.
            connection.setRequestProperty("Accept", "application/json");
            for (RequestHeaders.Header header : headers.getHeaders()) {
                // addRequestProperty keeps repeated names, as RequestHeaders does.
                connection.addRequestProperty(header.getName(), header.getValue());
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                // Sends a Content-Length header and streams the bytes without buffering; it must
                // be set before getOutputStream.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            // Runs the exchange if it has not run yet; I/O failures here leave the method
            // uncaught.
            int status = connection.getResponseCode();
            // 4xx and 5xx bodies come from the error stream, which may be null when empty.
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String raw = readFully(stream);
            // Example: a 400 reply with body {"error":"authorization_pending"} returns status 400,
            // that object, and the same text as raw.
            return new JsonHttpResponse(status, parseObject(raw), raw);
        } finally {
            // Also runs when reading the body throws.
            connection.disconnect();
        }
    }

    private static String readFully(InputStream stream) throws IOException {
        if (stream == null) {
            return "";
        }
        try (InputStream in = stream) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * A body that is empty, not JSON or not a JSON object gives null, which JsonHttpResponse turns
     * into an empty object; the raw text stays available for error messages.
     */
    private static JsonObject parseObject(String raw) {
        if (raw.trim().isEmpty()) {
            return null;
        }
        try {
            JsonElement element = JsonParser.parseString(raw);
            // A valid JSON array or string, such as [], also gives null.
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException exception) {
            return null;
        }
    }
}
