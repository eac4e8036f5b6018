/*
 * Holds one HTTP reply as a status code, a parsed JSON object and the raw text, and derives
 * success and a readable error message from them. The constructor replaces a null body with an
 * empty object and null text with "", so the getters never return null.
 */
package com.dallero.launcher.auth.microsoft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class JsonHttpResponse {
    private final int statusCode;
    private final JsonObject body;
    private final String rawBody;

    JsonHttpResponse(int statusCode, JsonObject body, String rawBody) {
        this.statusCode = statusCode;
        this.body = body == null ? new JsonObject() : body;
        this.rawBody = rawBody == null ? "" : rawBody;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public JsonObject getBody() {
        return body;
    }

    public String getRawBody() {
        return rawBody;
    }

    /**
     * Only 2xx counts; a 3xx or any other code is treated as failure.
     */
    public boolean isSuccess() {
        return statusCode >= 200 && statusCode < 300;
    }

    /**
     * Looks for the first non-blank of error_description, Message and message (trimmed), then
     * error, then the trimmed raw text. For {"error":"invalid_grant"} it returns "invalid_grant";
     * it returns "" only when all of these are empty.
     */
    public String getMessage() {
        String description = firstNonBlank(
                stringValue(body, "error_description"),
                stringValue(body, "Message"),
                stringValue(body, "message")
        );
        if (!description.isEmpty()) {
            return description;
        }
        String error = stringValue(body, "error");
        if (!error.isEmpty()) {
            return error;
        }
        return rawBody.trim();
    }

    /**
     * The fallback applies only when getMessage finds nothing at all.
     */
    public String getMessageOrDefault(String fallback) {
        String message = getMessage();
        return message.isEmpty() ? fallback : message;
    }

    private static String stringValue(JsonObject json, String key) {
        if (json == null || !json.has(key)) {
            return "";
        }
        JsonElement element = json.get(key);
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    private static String firstNonBlank(String... values) {
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return "";
    }
}
