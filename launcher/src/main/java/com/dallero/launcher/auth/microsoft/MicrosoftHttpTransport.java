/*
 * Declares the blocking calls used by Microsoft sign-in, a form POST, a JSON POST and a GET with
 * headers, each answering with a JSON response or an IOException.
 */
package com.dallero.launcher.auth.microsoft;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;

/**
 * Small HTTP transport seam for Microsoft sign-in calls.
 */
interface MicrosoftHttpTransport {
    JsonHttpResponse postForm(URI uri, FormBody form) throws IOException;

    JsonHttpResponse postJson(URI uri, JsonObject body) throws IOException;

    JsonHttpResponse getJson(URI uri, RequestHeaders headers) throws IOException;
}
