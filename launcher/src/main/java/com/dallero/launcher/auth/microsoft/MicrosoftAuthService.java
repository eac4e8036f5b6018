/*
 * Signs a user into Minecraft services through Microsoft, either with the OAuth device-code flow
 * or with a browser authorization-code flow that uses PKCE and a loopback HTTP listener, and
 * refreshes saved accounts from their refresh tokens. Each entry point first resolves a client id
 * from a fixed priority chain: runtime override, constructor value, system property, environment
 * variable, stored file, then the built-in default. It then obtains a Microsoft token and hands it
 * to completeMicrosoftProfile. That method chains Xbox Live, XSTS, Minecraft login and the profile
 * fetch through the injected MicrosoftApiClient. Clock and sleeping are injected, so the
 * device-code polling can run without real delays.
 */
package com.dallero.launcher.auth.microsoft;

import com.dallero.launcher.LauncherDiagnostics;
import com.dallero.launcher.LauncherPaths;
import com.dallero.launcher.ServiceEndpoint;
import com.dallero.launcher.account.AccountProfile;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.LongSupplier;

/**
 * Keeps no per-sign-in state beyond the runtime override; each browser sign-in creates its own
 * listener, latch, state and PKCE values.
 */
public final class MicrosoftAuthService {
    /**
     * The built-in client id used when no other source provides a valid one.
     */
    private static final String DEFAULT_CLIENT_ID = "00000000-0000-0000-0000-000000000000";
    /**
     * A stored id equal to either legacy constant, compared case-insensitively after trimming, is
     * ignored on read and replaced by DEFAULT_CLIENT_ID when the constructor migrates the store
     * file.
     */
    private static final String LEGACY_PLACEHOLDER_CLIENT_ID = "11111111-2222-3333-4444-555555555555";
    private static final String LEGACY_RENLALIO_DEFAULT_CLIENT_ID = "00000000-0000-0000-0000-000000000001";
    /**
     * Environment variable consulted fourth in resolveClientId; its name is also shown to the user
     * by getConfigurationHint.
     */
    private static final String CLIENT_ID_ENV = "AITOCLIENT_MICROSOFT_CLIENT_ID";
    /**
     * System property consulted third in resolveClientId, after the runtime override and the
     * constructor value.
     */
    private static final String CLIENT_ID_PROPERTY = "aitoclient.microsoft.clientId";
    /**
     * When this system property holds a non-blank path, that path replaces the default
     * launcher.properties location as the store file.
     */
    private static final String CLIENT_ID_FILE_PROPERTY = "aitoclient.microsoft.clientIdFile";
    /**
     * Key under which the client id is read from and written to the store file; other keys in that
     * file are kept on write.
     */
    private static final String STORED_CLIENT_ID_KEY = "microsoft.clientId";
    /**
     * Classpath resource carrying the bundled launcher config.
     */
    private static final String BUNDLED_CONFIG_RESOURCE = "aitoclient-launcher.properties";
    private final MicrosoftApiClient apiClient;
    /**
     * Client id given at construction; the no-arg constructor fills it from the bundled classpath
     * properties, so it may be empty.
     */
    private final String configuredClientId;
    /**
     * Source of wall-clock milliseconds, used for device-code expiry and for the account expiry
     * timestamp.
     */
    private final LongSupplier currentTimeMillis;
    /**
     * Used for the waits between device-code polls, so the delay can be replaced without touching
     * Thread.sleep.
     */
    private final Sleeper sleeper;
    /**
     * Absolute and normalized when a path is passed in explicitly; otherwise the default store
     * file as returned.
     */
    private final Path clientIdStoreFile;
    /**
     * Volatile so a value set on one thread is seen by resolveClientId on another; null until
     * first set, empty after an invalid value was set.
     */
    private volatile String runtimeClientIdOverride;

    /**
     * Wires the production collaborators: HTTP API client, bundled client id, system clock,
     * Thread.sleep and the default store file.
     */
    public MicrosoftAuthService() {
        this(
                new HttpMicrosoftApiClient(),
                loadBundledClientId(),
                new LongSupplier() {
                    @Override
                    public long getAsLong() {
                        return System.currentTimeMillis();
                    }
                },
                new Sleeper() {
                    @Override
                    public void sleep(long millis) throws InterruptedException {
                        Thread.sleep(millis);
                    }
                },
                defaultClientIdStoreFile()
        );
    }

    /**
     * Public constructor that keeps the default store file while letting the API client, clock and
     * sleeper be swapped.
     */
    public MicrosoftAuthService(
            MicrosoftApiClient apiClient,
            String configuredClientId,
            LongSupplier currentTimeMillis,
            Sleeper sleeper
    ) {
        this(apiClient, configuredClientId, currentTimeMillis, sleeper, defaultClientIdStoreFile());
    }

    /**
     * Package-private so a different store file can be supplied.
     */
    MicrosoftAuthService(
            MicrosoftApiClient apiClient,
            String configuredClientId,
            LongSupplier currentTimeMillis,
            Sleeper sleeper,
            Path clientIdStoreFile
    ) {
        this.apiClient = apiClient;
        this.configuredClientId = configuredClientId;
        this.currentTimeMillis = currentTimeMillis;
        this.sleeper = sleeper;
        // A null path falls back to the default; only a supplied path is made absolute and
        // normalized here.
        this.clientIdStoreFile = clientIdStoreFile == null ? defaultClientIdStoreFile() : clientIdStoreFile.toAbsolutePath().normalize();
        // Runs during construction, so creating the service may read and rewrite the store file.
        migrateStoredClientIdIfNeeded();
    }

    public boolean isConfigured() {
        return !resolveClientId().isEmpty();
    }

    /**
     * Checks only the 8-4-4-4-12 hexadecimal shape after trimming; it does not check that the id
     * is registered anywhere.
     */
    public boolean isValidClientId(String clientId) {
        return isValidClientIdFormat(clientId);
    }

    public void setRuntimeClientIdOverride(String runtimeClientIdOverride) {
        // Null becomes empty, and surrounding whitespace is removed before validation.
        String sanitized = runtimeClientIdOverride == null ? "" : runtimeClientIdOverride.trim();
        // An invalid value clears the override to empty instead of keeping the previous one, so
        // resolveClientId falls through to the next source, and nothing is written to disk.
        if (!isValidClientIdFormat(sanitized)) {
            this.runtimeClientIdOverride = "";
            return;
        }
        this.runtimeClientIdOverride = sanitized;
        // A valid override is also saved to the store file, so it is found on later runs through
        // the stored-id step.
        persistClientId(sanitized);
    }

    public String getCurrentClientId() {
        return resolveClientId();
    }

    /**
     * Names the environment variable and the -D system property; resolveRequiredClientId appends
     * this text to its error.
     */
    public String getConfigurationHint() {
        return "Paste a Microsoft Application (client) ID below to save it for this launcher, or set "
                + CLIENT_ID_ENV
                + " / -D" + CLIENT_ID_PROPERTY
                + ".";
    }

    /**
     * Signs in via the OAuth 2.0 device-code flow -- the user opens a browser, types a
     * short code, and approves access.
     *
     * <p>Microsoft's token endpoint is polled roughly every {@code interval} seconds (driven
     * by the device-code response). Cancellation is checked before each poll.
     */
    public AccountProfile authenticateWithDeviceCode(
            MicrosoftAuthProgressListener listener,
            CancellationSignal cancellationSignal
    ) throws IOException, InterruptedException {
        // Fails with MicrosoftAuthException before any network call if no client id resolves.
        String clientId = resolveRequiredClientId();
        notifyStatus(listener, "Requesting Microsoft device code...");
        DeviceCodeInfo deviceCodeInfo = apiClient.requestDeviceCode(clientId);
        // The listener receives the device-code info before polling starts, so the caller can
        // present it to the user.
        if (listener != null) {
            listener.onDeviceCodeReceived(deviceCodeInfo);
        }
        notifyStatus(listener, "Open Microsoft and confirm the device code.");
        // Blocks until a token arrives, the code expires, a call fails or cancellation is
        // signalled; the null existing account makes completeMicrosoftProfile build a fresh
        // profile.
        TokenResponse tokenResponse = waitForDeviceToken(clientId, deviceCodeInfo, listener, cancellationSignal);
        return completeMicrosoftProfile(null, tokenResponse, listener);
    }

    /**
     * Signs in via OAuth 2.0 Authorization Code + PKCE against the Microsoft identity
     * platform's consumer-tenant authorize endpoint. The launcher opens the user's
     * browser, runs a loopback HTTP listener on {@code http://localhost:<port>} to
     * receive the redirect, and exchanges the returned code for tokens.
     *
     * <p>Cancellation is checked between listener polls so the user's "Cancel" click
     * does not have to wait for browser sign-in to finish.
     */
    public AccountProfile authenticateWithBrowser(
            MicrosoftAuthProgressListener listener,
            CancellationSignal cancellationSignal
    ) throws IOException, InterruptedException {
        String clientId = resolveRequiredClientId();
        notifyStatus(listener, "Starting local sign-in listener...");

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        try {
            int port = server.getAddress().getPort();
            String redirectUri = "http://localhost:" + port;
            // 24 random bytes give a 32-character base64url state; 64 bytes give an 86-character
            // verifier, within the 43 to 128 characters PKCE allows.
            String state = randomUrlSafe(24);
            String codeVerifier = randomUrlSafe(64);
            String codeChallenge = pkceChallenge(codeVerifier);

            // The callback handler releases the latch once; resultRef carries its parsed result
            // back to this thread.
            CountDownLatch latch = new CountDownLatch(1);
            AtomicReference<CallbackResult> resultRef = new AtomicReference<CallbackResult>();
            server.createContext("/", new CallbackHandler(state, latch, resultRef));
            // A null executor makes the server handle requests on its own dispatcher thread.
            server.setExecutor(null);
            server.start();

            String authorizeUrl = buildAuthorizeUrl(clientId, redirectUri, state, codeChallenge);
            notifyStatus(listener, "Opening Microsoft sign-in in your browser...");
            openBrowser(authorizeUrl, listener);

            // Waits in 500 ms slices, so a cancel request is noticed within about half a second;
            // there is no overall timeout, so without cancellation this waits until a callback
            // with code= or error= arrives.
            while (!latch.await(500, TimeUnit.MILLISECONDS)) {
                ensureNotCancelled(cancellationSignal);
            }

            // Null here means the handler released the latch without storing a result, for example
            // when decoding the query or writing the response threw.
            CallbackResult result = resultRef.get();
            if (result == null) {
                throw new MicrosoftAuthException("Microsoft sign-in did not return a response.");
            }
            // Covers provider errors as well as the handler's own missing_code and state_mismatch
            // markers.
            if (!result.error.isEmpty()) {
                throw new MicrosoftAuthException(
                        "Microsoft sign-in was denied ("
                                + result.error
                                + (result.errorDescription.isEmpty() ? "" : ": " + result.errorDescription)
                                + ")."
                );
            }
            if (result.code.isEmpty()) {
                throw new MicrosoftAuthException("Microsoft sign-in returned no authorization code.");
            }

            notifyStatus(listener, "Exchanging Microsoft authorization code...");
            // The verifier is sent only in this exchange; the authorize URL carried just its
            // SHA-256 challenge.
            TokenResponse tokenResponse = apiClient.exchangeAuthorizationCode(clientId, result.code, redirectUri, codeVerifier);
            if (tokenResponse.getStatus() != TokenResponse.Status.SUCCESS) {
                throw tokenFailure(tokenResponse, "Microsoft token exchange failed.");
            }
            return completeMicrosoftProfile(null, tokenResponse, listener);
        } finally {
            // Stops the listener immediately on every exit, including cancellation and exceptions.
            server.stop(0);
        }
    }

    /**
     * Builds the consumer-tenant authorization URL with PKCE parameters.
     */
    private static String buildAuthorizeUrl(String clientId, String redirectUri, String state, String codeChallenge) {
        // LinkedHashMap keeps the parameters in insertion order, so the URL is built the same way
        // every time.
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("client_id", clientId);
        params.put("response_type", "code");
        params.put("redirect_uri", redirectUri);
        params.put("response_mode", "query");
        // offline_access requests a refresh token; the one returned is stored on the profile and
        // later used by refresh.
        params.put("scope", "XboxLive.signin offline_access");
        params.put("state", state);
        params.put("code_challenge", codeChallenge);
        params.put("code_challenge_method", "S256");
        // select_account makes the sign-in page show the account picker even when a session
        // already exists.
        params.put("prompt", "select_account");

        // The base address goes through ServiceEndpoint.resolve before the query string is
        // appended after '?'.
        StringBuilder sb = new StringBuilder(ServiceEndpoint.resolve("https://login.microsoftonline.com/consumers/oauth2/v2.0/authorize") + "?");
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (!first) {
                sb.append('&');
            }
            // Keys and values are form-encoded, so the space in the scope becomes '+', giving
            // XboxLive.signin+offline_access.
            sb.append(urlEncode(entry.getKey())).append('=').append(urlEncode(entry.getValue()));
            first = false;
        }
        return sb.toString();
    }

    /**
     * Every Java platform must support UTF-8, so the catch only converts the checked exception.
     */
    private static String urlEncode(String value) {
        try {
            return java.net.URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException exception) {
            throw new IllegalStateException("UTF-8 should always be available", exception);
        }
    }

    /**
     * Opens {@code url} in the user's default browser. Tries the AWT desktop browse action
     * first and falls back to per-OS shell invocations when that is unavailable or fails.
     */
    private static void openBrowser(String url, MicrosoftAuthProgressListener listener) throws IOException {
        // Any failure from the desktop API, including in a headless environment, is swallowed and
        // the shell path is tried.
        try {
            if (java.awt.Desktop.isDesktopSupported()
                    && java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.BROWSE)) {
                java.awt.Desktop.getDesktop().browse(java.net.URI.create(url));
                return;
            }
        } catch (Exception ignored) {
            // fall through to shell fallback
        }
        // Matches substrings of the lowercased os.name: "Windows 11" selects rundll32, "Mac OS X"
        // selects open, and anything else uses xdg-open.
        String osName = System.getProperty("os.name", "").toLowerCase();
        ProcessBuilder pb;
        if (osName.contains("win")) {
            pb = new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", url);
        } else if (osName.contains("mac")) {
            pb = new ProcessBuilder("open", url);
        } else {
            pb = new ProcessBuilder("xdg-open", url);
        }
        // If the process cannot be started, the URL is shown through the listener before the
        // exception propagates, so the user can open it by hand.
        try {
            pb.start();
        } catch (IOException exception) {
            if (listener != null) {
                listener.onStatusChanged(
                        "Could not open the browser automatically. Visit: " + url
                );
            }
            throw exception;
        }
    }

    /**
     * Creates a new SecureRandom on each call; the output has ceil(4n/3) characters with no
     * padding, so 24 bytes become 32 characters.
     */
    private static String randomUrlSafe(int byteLength) {
        byte[] bytes = new byte[byteLength];
        new SecureRandom().nextBytes(bytes);
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * S256 method: unpadded base64url of the SHA-256 of the verifier's ASCII bytes, which is
     * always 43 characters for the 32-byte digest.
     */
    private static String pkceChallenge(String codeVerifier) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(codeVerifier.getBytes(StandardCharsets.US_ASCII));
            return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 must be available for PKCE", exception);
        }
    }

    /** Result captured by the loopback HTTP handler after the OAuth redirect lands. */
    private static final class CallbackResult {
        final String code;
        final String error;
        final String errorDescription;

        /**
         * Nulls become empty strings, so callers can test each field with isEmpty and skip null
         * checks.
         */
        CallbackResult(String code, String error, String errorDescription) {
            this.code = code == null ? "" : code;
            this.error = error == null ? "" : error;
            this.errorDescription = errorDescription == null ? "" : errorDescription;
        }
    }

    /** Loopback handler: extracts ?code / ?error and the state, then releases the waiting sign-in. */
    private static final class CallbackHandler implements HttpHandler {
        /**
         * State generated for this sign-in; a callback must carry exactly this value for its code
         * to be accepted.
         */
        private final String expectedState;
        private final CountDownLatch latch;
        private final AtomicReference<CallbackResult> resultRef;

        CallbackHandler(String expectedState, CountDownLatch latch, AtomicReference<CallbackResult> resultRef) {
            this.expectedState = expectedState;
            this.latch = latch;
            this.resultRef = resultRef;
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            // The raw query is used so that values are decoded once, in parseQuery.
            String rawQuery = exchange.getRequestURI().getRawQuery();
            // Only consume the request when it carries OAuth params; other requests on the
            // same loopback host get an empty 204 and do not trip the latch.
            if (rawQuery == null || rawQuery.isEmpty() || !(rawQuery.contains("code=") || rawQuery.contains("error="))) {
                // A length of -1 sends the status with no response body.
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
                return;
            }
            try {
                Map<String, String> query = parseQuery(rawQuery);
                String code = query.get("code");
                String state = query.get("state");
                String error = query.get("error");
                String errorDescription = query.get("error_description");

                String message;
                boolean success;
                // A non-empty error is checked first, so it wins over any state or code in the
                // same query.
                if (error != null && !error.isEmpty()) {
                    message = "Sign-in was cancelled. You can close this tab.";
                    success = false;
                } else if (state != null && state.equals(expectedState)) {
                    if (code == null || code.isEmpty()) {
                        message = "Sign-in did not return an authorization code. You can close this tab.";
                        success = false;
                        // These synthetic error names let authenticateWithBrowser report the case
                        // as a denied sign-in.
                        error = "missing_code";
                    } else {
                        message = "Sign-in complete. You can close this tab and return to AitoClient.";
                        success = true;
                    }
                } else {
                    message = "Sign-in failed: state mismatch. You can close this tab and try again.";
                    success = false;
                    error = "state_mismatch";
                }

                String html = renderResponseHtml(success, message);
                byte[] body = html.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
                // Content-Length is the UTF-8 byte count of the page, not its character count.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
                // The result is stored only after the page was sent; if sending throws, the latch
                // still opens with resultRef unset.
                resultRef.set(new CallbackResult(code == null ? "" : code, error == null ? "" : error, errorDescription == null ? "" : errorDescription));
            } finally {
                // Counting down in finally wakes the waiting loop even when parsing or writing
                // fails.
                latch.countDown();
            }
        }

        /**
         * Splits on '&' and then on the first '=' only, so a=b=c gives key a and value b=c; a pair
         * without '=' maps to an empty value, and a repeated key keeps its last value.
         */
        private static Map<String, String> parseQuery(String rawQuery) {
            Map<String, String> result = new HashMap<String, String>();
            if (rawQuery == null || rawQuery.isEmpty()) {
                return result;
            }
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key;
                String value;
                if (eq < 0) {
                    key = pair;
                    value = "";
                } else {
                    key = pair.substring(0, eq);
                    value = pair.substring(eq + 1);
                }
                result.put(decode(key), decode(value));
            }
            return result;
        }

        /**
         * URLDecoder also turns '+' into a space; an IllegalArgumentException from a malformed
         * percent escape propagates out of handle, whose finally still releases the latch.
         */
        private static String decode(String value) {
            try {
                return URLDecoder.decode(value, "UTF-8");
            } catch (UnsupportedEncodingException exception) {
                return value;
            }
        }

        private static String renderResponseHtml(boolean success, String message) {
            // Green accent on success, red otherwise; only the message is escaped, because the
            // other inserted text is fixed.
            String accent = success ? "#3ddc97" : "#ff6b6b";
            return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                    + "<title>AitoClient sign-in</title>"
                    + "<style>body{margin:0;background:#0f1115;color:#e6e8eb;font-family:Inter,system-ui,sans-serif;"
                    + "display:flex;align-items:center;justify-content:center;height:100vh;}"
                    + ".card{background:#171a21;border:1px solid #232732;border-radius:14px;padding:32px 40px;max-width:420px;"
                    + "text-align:center;box-shadow:0 18px 40px rgba(0,0,0,0.4);}h1{font-size:20px;margin:0 0 8px;color:"
                    + accent + ";}p{margin:0;font-size:14px;color:#a8adb8;line-height:1.5;}</style></head>"
                    + "<body><div class=\"card\"><h1>" + (success ? "Signed in" : "Sign-in failed")
                    + "</h1><p>" + escape(message) + "</p></div></body></html>";
        }

        /**
         * Escapes only &, < and >; & is replaced first so the entities added afterwards are not
         * escaped a second time.
         */
        private static String escape(String value) {
            return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        }
    }

    public AccountProfile refresh(
            AccountProfile existingAccount,
            MicrosoftAuthProgressListener listener,
            CancellationSignal cancellationSignal
    ) throws IOException, InterruptedException {
        // Checked before the client id is resolved, so an account without a refresh token fails
        // without any network call.
        if (existingAccount == null || !existingAccount.hasRefreshToken()) {
            throw new MicrosoftAuthException("The selected Microsoft account cannot be refreshed.");
        }
        String clientId = resolveRequiredClientId();
        notifyStatus(listener, "Refreshing Microsoft session...");
        // The returned profile carries the refresh token from this response, not the old one
        // passed in here.
        TokenResponse tokenResponse = apiClient.refreshTokens(clientId, existingAccount.getRefreshToken());
        if (tokenResponse.getStatus() != TokenResponse.Status.SUCCESS) {
            throw tokenFailure(tokenResponse, "Microsoft token refresh failed.");
        }
        // Passing the existing account keeps its id on the returned profile.
        return completeMicrosoftProfile(existingAccount, tokenResponse, listener);
    }

    /**
     * The first source that passes the format check wins, trimmed. The property defaults to empty
     * when unset, and getenv may return null, which the check rejects. The store file is read
     * again on every call, so edits to it take effect without a restart.
     */
    String resolveClientId() {
        return firstValidClientId(
                runtimeClientIdOverride,
                configuredClientId,
                System.getProperty(CLIENT_ID_PROPERTY, ""),
                System.getenv(CLIENT_ID_ENV),
                normalizeStoredClientId(loadStoredClientId()),
                DEFAULT_CLIENT_ID
        );
    }

    /**
     * Looks up the bundled launcher properties (aitoclient-launcher.properties on the
     * classpath) and returns the configured Microsoft Application (client) ID if available
     * and well-formed. Returns an empty string when the resource is missing or unreadable.
     */
    static String loadBundledClientId() {
        // Loaded through the class loader, so the name is relative to the classpath root.
        InputStream inputStream = MicrosoftAuthService.class.getClassLoader().getResourceAsStream(BUNDLED_CONFIG_RESOURCE);
        if (inputStream == null) {
            return "";
        }
        Properties properties = new Properties();
        try {
            // The inner finally closes the stream even when load fails; failures from load or from
            // close both end in the catch below.
            try {
                properties.load(inputStream);
            } finally {
                inputStream.close();
            }
        } catch (IOException exception) {
            LauncherDiagnostics.log("Failed to read bundled Microsoft client id from " + BUNDLED_CONFIG_RESOURCE + "; falling back to compiled default.", exception);
            return "";
        }
        // A malformed value in the resource yields an empty string, the same as a missing one.
        return firstValidClientId(properties.getProperty("microsoft.clientId", ""));
    }

    /**
     * Takes the candidates in priority order and returns "" when none match; for example (null, "
     * x ", " <well-formed id> ") returns the trimmed third value.
     */
    private static String firstValidClientId(String... candidates) {
        for (String candidate : candidates) {
            if (isValidClientIdFormat(candidate)) {
                return candidate.trim();
            }
        }
        return "";
    }

    /**
     * Legacy placeholders are dropped so they can never win resolution, even before migration has
     * rewritten the file.
     */
    private static String normalizeStoredClientId(String storedClientId) {
        if (isLegacyPlaceholderClientId(storedClientId)) {
            return "";
        }
        return storedClientId == null ? "" : storedClientId.trim();
    }

    private static boolean isLegacyPlaceholderClientId(String clientId) {
        if (clientId == null) {
            return false;
        }
        String trimmed = clientId.trim();
        return LEGACY_PLACEHOLDER_CLIENT_ID.equalsIgnoreCase(trimmed)
                || LEGACY_RENLALIO_DEFAULT_CLIENT_ID.equalsIgnoreCase(trimmed);
    }

    /**
     * Requires exactly 8-4-4-4-12 hexadecimal digits in either case after trimming; braces or
     * other separators fail.
     */
    private static boolean isValidClientIdFormat(String value) {
        if (value == null) {
            return false;
        }
        String trimmed = value.trim();
        return trimmed.matches("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");
    }

    private String resolveRequiredClientId() throws MicrosoftAuthException {
        String clientId = resolveClientId();
        if (clientId.isEmpty()) {
            throw new MicrosoftAuthException("Microsoft sign-in is not configured. " + getConfigurationHint());
        }
        return clientId;
    }

    private TokenResponse waitForDeviceToken(
            String clientId,
            DeviceCodeInfo deviceCodeInfo,
            MicrosoftAuthProgressListener listener,
            CancellationSignal cancellationSignal
    ) throws IOException, InterruptedException {
        // Clamps the server interval to at least 2 seconds, and each SLOW_DOWN adds 5 seconds for
        // the rest of the wait, so an interval of 5 becomes 10 and then 15.
        int intervalSeconds = Math.max(2, deviceCodeInfo.getIntervalSeconds());
        long expiresAtEpochSecond = deviceCodeInfo.getExpiresAtEpochSecond();
        while (true) {
            ensureNotCancelled(cancellationSignal);
            // Expiry is compared in whole seconds from the injected clock before each poll, so no
            // poll starts after the deadline.
            if ((currentTimeMillis.getAsLong() / 1000L) >= expiresAtEpochSecond) {
                throw new MicrosoftAuthException("The Microsoft device code expired before sign-in completed.");
            }
            TokenResponse response = apiClient.pollDeviceToken(clientId, deviceCodeInfo.getDeviceCode());
            if (response.getStatus() == TokenResponse.Status.SUCCESS) {
                return response;
            }
            if (response.getStatus() == TokenResponse.Status.AUTHORIZATION_PENDING) {
                notifyStatus(listener, "Waiting for Microsoft approval...");
                // Multiplying by 1000L widens to long before the multiplication.
                sleeper.sleep(intervalSeconds * 1000L);
                continue;
            }
            if (response.getStatus() == TokenResponse.Status.SLOW_DOWN) {
                intervalSeconds += 5;
                notifyStatus(listener, "Microsoft asked for a slower polling pace...");
                sleeper.sleep(intervalSeconds * 1000L);
                continue;
            }
            // Any other status ends the wait with the server's message, or with this fallback when
            // the message is blank.
            throw tokenFailure(response, "Microsoft device-code sign-in failed.");
        }
    }

    private AccountProfile completeMicrosoftProfile(
            AccountProfile existingAccount,
            TokenResponse tokenResponse,
            MicrosoftAuthProgressListener listener
    ) throws IOException {
        // Each step feeds the next: the Microsoft access token goes to Xbox Live, its token to
        // XSTS, the XSTS token and a user hash to Minecraft login, and the Minecraft token to the
        // profile fetch.
        notifyStatus(listener, "Authenticating with Xbox Live...");
        XboxLiveToken xboxLiveToken = apiClient.authenticateXboxLive(tokenResponse.getAccessToken());
        notifyStatus(listener, "Authorizing XSTS session...");
        XstsToken xstsToken = apiClient.authorizeXsts(xboxLiveToken.getToken());
        notifyStatus(listener, "Signing into Minecraft services...");
        MinecraftAccessToken minecraftAccessToken = apiClient.loginToMinecraft(
                xstsToken.getUserHash().isEmpty() ? xboxLiveToken.getUserHash() : xstsToken.getUserHash(),
                xstsToken.getToken()
        );
        notifyStatus(listener, "Fetching Minecraft profile...");
        MinecraftProfile minecraftProfile = apiClient.fetchProfile(minecraftAccessToken.getAccessToken());
        long nowMillis = currentTimeMillis.getAsLong();
        // Example: at 1,700,000,000,000 ms with a Minecraft lifetime of 86400 s, expiry is
        // 1,700,086,400; when that lifetime is 0 or less, the Microsoft token's lifetime is used
        // instead.
        long expiresAtEpochSecond = minecraftAccessToken.getExpiresInSeconds() > 0L
                ? (nowMillis / 1000L) + minecraftAccessToken.getExpiresInSeconds()
                : (nowMillis / 1000L) + tokenResponse.getExpiresInSeconds();
        // New sign-ins pass a null id, while refresh passes the existing account's id.
        String profileId = existingAccount == null ? null : existingAccount.getId();
        AccountProfile refreshed = AccountProfile.microsoft(
                profileId,
                minecraftProfile.getName(),
                minecraftProfile.getName(),
                minecraftProfile.getId(),
                minecraftAccessToken.getAccessToken(),
                tokenResponse.getRefreshToken(),
                expiresAtEpochSecond,
                nowMillis
        );
        // Applies a non-blank existing id again after construction; a blank one leaves the id as
        // the factory built it.
        if (existingAccount != null && existingAccount.getId() != null && !existingAccount.getId().trim().isEmpty()) {
            refreshed.setId(existingAccount.getId());
        }
        notifyStatus(listener, "Signed in as " + refreshed.getSafeDisplayName() + ".");
        return refreshed;
    }

    /**
     * Prefers the server-supplied message; a null or blank message is replaced by the caller's
     * fallback text.
     */
    private MicrosoftAuthException tokenFailure(TokenResponse response, String fallback) {
        String message = response.getMessage();
        if (message == null || message.trim().isEmpty()) {
            message = fallback;
        }
        return new MicrosoftAuthException(message);
    }

    /**
     * Throws the unchecked CancellationException, which is outside the authenticate methods'
     * declared exceptions; in the browser flow the finally still stops the server.
     */
    private void ensureNotCancelled(CancellationSignal cancellationSignal) {
        if (cancellationSignal != null && cancellationSignal.isCancelled()) {
            throw new CancellationException("Microsoft sign-in cancelled.");
        }
    }

    /**
     * Accepts a null listener, so every flow can run without progress reporting.
     */
    private void notifyStatus(MicrosoftAuthProgressListener listener, String status) {
        if (listener != null && status != null) {
            listener.onStatusChanged(status);
        }
    }

    /**
     * Read on each call; an override path is used as given, without normalization.
     */
    private static Path defaultClientIdStoreFile() {
        String override = System.getProperty(CLIENT_ID_FILE_PROPERTY, "").trim();
        if (!override.isEmpty()) {
            return Paths.get(override);
        }
        return LauncherPaths.resolve("launcher.properties");
    }

    /**
     * Returns the trimmed stored value, or "" when the file is absent, not a regular file,
     * unreadable or lacks the key; read failures are logged, not thrown.
     */
    private String loadStoredClientId() {
        if (clientIdStoreFile == null || !Files.isRegularFile(clientIdStoreFile)) {
            return "";
        }
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(clientIdStoreFile, StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException exception) {
            LauncherDiagnostics.log("Failed to read stored Microsoft client id from " + clientIdStoreFile + ".", exception);
            return "";
        }
        String storedClientId = properties.getProperty(STORED_CLIENT_ID_KEY, "");
        return storedClientId == null ? "" : storedClientId.trim();
    }

    /**
     * Only legacy placeholders are rewritten; any other stored value, well-formed or not, is left
     * untouched.
     */
    private void migrateStoredClientIdIfNeeded() {
        String storedClientId = loadStoredClientId();
        if (isLegacyPlaceholderClientId(storedClientId)) {
            persistClientId(DEFAULT_CLIENT_ID);
        }
    }

    private void persistClientId(String clientId) {
        // Writes nothing for a blank id or a null store path.
        if (clientIdStoreFile == null || clientId == null || clientId.trim().isEmpty()) {
            return;
        }
        Properties properties = new Properties();
        if (Files.isRegularFile(clientIdStoreFile)) {
            // Read existing content so other settings in the file are kept. A corrupt/unreadable
            // file is logged and overwritten below.
            try (Reader reader = Files.newBufferedReader(clientIdStoreFile, StandardCharsets.UTF_8)) {
                properties.load(reader);
            } catch (IOException exception) {
                LauncherDiagnostics.log("Existing client id store at " + clientIdStoreFile + " could not be parsed; rewriting from scratch.", exception);
                properties.clear();
            }
        }
        // Only this key changes, but properties.store rewrites the whole file, so the other keys
        // stay while comments and the original key order are lost.
        properties.setProperty(STORED_CLIENT_ID_KEY, clientId.trim());
        try {
            Path parent = clientIdStoreFile.getParent();
            if (parent != null) {
                // Creates missing parent directories first, so the first save into a new directory
                // succeeds.
                Files.createDirectories(parent);
            }
            try (Writer writer = Files.newBufferedWriter(clientIdStoreFile, StandardCharsets.UTF_8)) {
                properties.store(writer, "AitoClient launcher settings");
            }
        } catch (IOException exception) {
            // Write failures are only logged; a runtime override still stays in memory for this
            // session.
            LauncherDiagnostics.log("Failed to persist Microsoft client id to " + clientIdStoreFile + "; sign-in will continue with the in-memory value.", exception);
        }
    }

    /**
     * Checked by the device-code loop before each token request and by the browser flow every 500
     * ms.
     */
    public interface CancellationSignal {
        boolean isCancelled();
    }

    /**
     * Lets the wait between polls be replaced; the production constructor's implementation calls
     * Thread.sleep.
     */
    interface Sleeper {
        void sleep(long millis) throws InterruptedException;
    }
}
