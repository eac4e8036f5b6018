/*
 * Sends each HTTP request of the Microsoft-to-Minecraft sign-in chain through a pluggable
 * transport and turns the JSON replies into typed results. The three token-endpoint calls (device
 * poll, code exchange, refresh) report OAuth errors as a TokenResponse status. The device-code,
 * Xbox Live, XSTS, Minecraft login and profile calls throw MicrosoftAuthException on any non-2xx
 * reply. The types line up as a chain: a Microsoft access token feeds authenticateXboxLive, its
 * token feeds authorizeXsts, whose user hash and token feed loginToMinecraft, whose access token
 * feeds fetchProfile. Every endpoint passes through resolve first, and log lines show tokens only
 * as a length or a presence flag.
 */
package com.dallero.launcher.auth.microsoft;

import com.dallero.launcher.ServiceEndpoint;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.renlalio.log.Logger;
import com.renlalio.log.LoggerFactory;

import java.io.IOException;
import java.net.URI;

public final class HttpMicrosoftApiClient implements MicrosoftApiClient {
    private static final Logger LOGGER = LoggerFactory.getLogger(HttpMicrosoftApiClient.class);

    /**
     * Sent with device-code, code-exchange and refresh requests but not with device polling;
     * offline_access is the OAuth scope that asks for a refresh token.
     */
    private static final String OAUTH_SCOPE = "XboxLive.signin offline_access";
    private static final URI DEVICE_CODE_ENDPOINT = URI.create(
            "https://login.microsoftonline.com/consumers/oauth2/v2.0/devicecode");
    private static final URI TOKEN_ENDPOINT = URI.create(
            "https://login.microsoftonline.com/consumers/oauth2/v2.0/token");
    private static final URI XBOX_LIVE_ENDPOINT = URI.create(
            "https://user.auth.xboxlive.com/user/authenticate");
    private static final URI XSTS_ENDPOINT = URI.create(
            "https://xsts.auth.xboxlive.com/xsts/authorize");
    private static final URI MINECRAFT_LOGIN_ENDPOINT = URI.create(
            "https://api.minecraftservices.com/authentication/login_with_xbox");
    private static final URI MINECRAFT_PROFILE_ENDPOINT = URI.create(
            "https://api.minecraftservices.com/minecraft/profile");

    /**
     * Relying party for the Xbox Live user token; the XSTS and Minecraft steps use
     * MINECRAFT_RELYING_PARTY instead, so the XSTS token is issued for Minecraft services.
     */
    private static final String XBOX_RELYING_PARTY = "http://auth.xboxlive.com";
    private static final String MINECRAFT_RELYING_PARTY = "rp://api.minecraftservices.com/";
    private static final String JWT_TOKEN_TYPE = "JWT";

    /**
     * These labels reach only log lines, where they appear in square brackets to tell the steps
     * apart; parseTokenResponse and ensureSuccess receive them for the same purpose.
     */
    private static final String DEVICE_CODE_STAGE = "device-code";
    private static final String DEVICE_TOKEN_STAGE = "device-token";
    private static final String AUTH_CODE_STAGE = "auth-code-exchange";
    private static final String TOKEN_REFRESH_STAGE = "token-refresh";
    private static final String XBOX_LIVE_STAGE = "xbox-live";
    private static final String XSTS_STAGE = "xsts";
    private static final String MINECRAFT_LOGIN_STAGE = "minecraft-login";
    private static final String MINECRAFT_PROFILE_STAGE = "minecraft-profile";

    /**
     * Never null: both constructors end up with a real transport.
     */
    private final MicrosoftHttpTransport transport;

    public HttpMicrosoftApiClient() {
        this(new UrlConnectionMicrosoftHttpTransport());
    }

    /**
     * Package-private entry point for a custom transport; null falls back to the URL-connection
     * transport, the same one the public constructor uses.
     */
    HttpMicrosoftApiClient(MicrosoftHttpTransport transport) {
        this.transport = transport == null ? new UrlConnectionMicrosoftHttpTransport() : transport;
    }

    /**
     * Starts the device-code flow and throws MicrosoftAuthException on a non-2xx reply. Missing
     * string fields become "", a missing interval becomes 5 and a missing expires_in becomes 900.
     */
    @Override
    public DeviceCodeInfo requestDeviceCode(String clientId) throws IOException {
        LOGGER.info("Microsoft auth [{}] request: clientId={}, scope={}",
                DEVICE_CODE_STAGE,
                maskedGuid(clientId),
                OAUTH_SCOPE);
        FormBody request = FormBody.builder()
                .add("client_id", clientId)
                .add("scope", OAUTH_SCOPE)
                .build();
        JsonHttpResponse response = transport.postForm(resolve(DEVICE_CODE_ENDPOINT), request);
        ensureSuccess(DEVICE_CODE_STAGE, response, "Unable to start Microsoft sign-in.");

        JsonObject json = response.getBody();
        // Taken after the reply arrives, so the expiry counts from receipt; with now 1000 and
        // expires_in 900 the record gets 1900.
        long nowEpochSecond = System.currentTimeMillis() / 1000L;
        int expiresInSeconds = intValue(json, "expires_in", 900);
        LOGGER.info("Microsoft auth [{}] success: status={}, verificationUri={}, expiresInSeconds={}, pollIntervalSeconds={}",
                DEVICE_CODE_STAGE,
                response.getStatusCode(),
                stringValue(json, "verification_uri"),
                expiresInSeconds,
                intValue(json, "interval", 5));
        return new DeviceCodeInfo(
                stringValue(json, "device_code"),
                stringValue(json, "user_code"),
                stringValue(json, "verification_uri"),
                stringValue(json, "message"),
                intValue(json, "interval", 5),
                nowEpochSecond + expiresInSeconds
        );
    }

    /**
     * One poll of the token endpoint with the device-code grant. An OAuth error reply such as
     * authorization_pending or slow_down comes back as a status rather than an exception, so the
     * caller can keep polling at the DeviceCodeInfo interval until success or a final status.
     */
    @Override
    public TokenResponse pollDeviceToken(String clientId, String deviceCode) throws IOException {
        FormBody request = FormBody.builder()
                .add("grant_type", "urn:ietf:params:oauth:grant-type:device_code")
                .add("client_id", clientId)
                .add("device_code", deviceCode)
                .build();
        return parseTokenResponse(DEVICE_TOKEN_STAGE, transport.postForm(resolve(TOKEN_ENDPOINT), request));
    }

    /**
     * Redeems an authorization code with its PKCE verifier. Under OAuth the redirectUri must equal
     * the one used to obtain the code. The log records only whether the code and verifier are
     * non-blank, never their values.
     */
    @Override
    public TokenResponse exchangeAuthorizationCode(
            String clientId,
            String authorizationCode,
            String redirectUri,
            String codeVerifier
    ) throws IOException {
        LOGGER.info("Microsoft auth [{}] request: clientId={}, redirectUri={}, codePresent={}, verifierPresent={}",
                AUTH_CODE_STAGE,
                maskedGuid(clientId),
                redirectUri,
                !isBlank(authorizationCode),
                !isBlank(codeVerifier));
        FormBody request = FormBody.builder()
                .add("client_id", clientId)
                .add("grant_type", "authorization_code")
                .add("code", authorizationCode)
                .add("redirect_uri", redirectUri)
                .add("code_verifier", codeVerifier)
                .add("scope", OAUTH_SCOPE)
                .build();
        return parseTokenResponse(AUTH_CODE_STAGE, transport.postForm(resolve(TOKEN_ENDPOINT), request));
    }

    /**
     * Trades a stored refresh token for new tokens; failures come back as statuses through
     * parseTokenResponse, as with polling.
     */
    @Override
    public TokenResponse refreshTokens(String clientId, String refreshToken) throws IOException {
        LOGGER.info("Microsoft auth [{}] request: clientId={}, refreshToken={}",
                TOKEN_REFRESH_STAGE,
                maskedGuid(clientId),
                tokenState(refreshToken));
        FormBody request = FormBody.builder()
                .add("grant_type", "refresh_token")
                .add("client_id", clientId)
                .add("refresh_token", refreshToken)
                .add("scope", OAUTH_SCOPE)
                .build();
        return parseTokenResponse(TOKEN_REFRESH_STAGE, transport.postForm(resolve(TOKEN_ENDPOINT), request));
    }

    /**
     * First Xbox step: exchanges the Microsoft access token for an Xbox Live user token plus the
     * user hash that later goes into the Minecraft identity token.
     */
    @Override
    public XboxLiveToken authenticateXboxLive(String microsoftAccessToken) throws IOException {
        LOGGER.info("Microsoft auth [{}] request: relyingParty={}, tokenType={}, accessToken={}",
                XBOX_LIVE_STAGE,
                XBOX_RELYING_PARTY,
                JWT_TOKEN_TYPE,
                tokenState(microsoftAccessToken));
        JsonObject properties = new JsonObject();
        properties.addProperty("AuthMethod", "RPS");
        properties.addProperty("SiteName", "user.auth.xboxlive.com");
        // The Microsoft access token travels as an RPS ticket and must carry the "d=" prefix.
        properties.addProperty("RpsTicket", "d=" + microsoftAccessToken);

        JsonObject payload = new JsonObject();
        payload.add("Properties", properties);
        payload.addProperty("RelyingParty", XBOX_RELYING_PARTY);
        payload.addProperty("TokenType", JWT_TOKEN_TYPE);

        JsonHttpResponse response = transport.postJson(resolve(XBOX_LIVE_ENDPOINT), payload);
        ensureSuccess(XBOX_LIVE_STAGE, response, "Xbox Live authentication failed.");

        JsonObject json = response.getBody();
        // Expects DisplayClaims.xui to hold at least one entry. A missing DisplayClaims yields
        // null here, so the next call throws NullPointerException, and an empty array throws
        // IndexOutOfBoundsException; neither is a MicrosoftAuthException.
        JsonArray xuiClaims = json.getAsJsonObject("DisplayClaims").getAsJsonArray("xui");
        // Only the first claim's uhs is used.
        JsonObject xui = xuiClaims.get(0).getAsJsonObject();
        XboxLiveToken token = new XboxLiveToken(stringValue(json, "Token"), stringValue(xui, "uhs"));
        LOGGER.info("Microsoft auth [{}] success: status={}, xboxToken={}, userHashPresent={}",
                XBOX_LIVE_STAGE,
                response.getStatusCode(),
                tokenState(token.getToken()),
                !token.getUserHash().isEmpty());
        return token;
    }

    /**
     * Trades the Xbox Live user token for an XSTS token aimed at Minecraft services in the RETAIL
     * sandbox. It sends exactly one user token, which is why the log prints 1.
     */
    @Override
    public XstsToken authorizeXsts(String xboxLiveToken) throws IOException {
        LOGGER.info("Microsoft auth [{}] request: relyingParty={}, sandboxId={}, userTokens={}, xboxToken={}",
                XSTS_STAGE,
                MINECRAFT_RELYING_PARTY,
                "RETAIL",
                1,
                tokenState(xboxLiveToken));
        JsonArray userTokens = new JsonArray();
        userTokens.add(xboxLiveToken);

        JsonObject properties = new JsonObject();
        properties.add("UserTokens", userTokens);
        properties.addProperty("SandboxId", "RETAIL");

        JsonObject payload = new JsonObject();
        payload.add("Properties", properties);
        payload.addProperty("RelyingParty", MINECRAFT_RELYING_PARTY);
        payload.addProperty("TokenType", JWT_TOKEN_TYPE);

        JsonHttpResponse response = transport.postJson(resolve(XSTS_ENDPOINT), payload);
        ensureSuccess(XSTS_STAGE, response, "XSTS authorization failed.");

        JsonObject json = response.getBody();
        JsonArray xuiClaims = json.getAsJsonObject("DisplayClaims").getAsJsonArray("xui");
        JsonObject xui = xuiClaims.get(0).getAsJsonObject();
        XstsToken token = new XstsToken(stringValue(json, "Token"), stringValue(xui, "uhs"));
        LOGGER.info("Microsoft auth [{}] success: status={}, xstsToken={}, userHashPresent={}",
                XSTS_STAGE,
                response.getStatusCode(),
                tokenState(token.getToken()),
                !token.getUserHash().isEmpty());
        return token;
    }

    /**
     * Joins the user hash and XSTS token in the form Minecraft services expect. With hash "abc"
     * and token "T", identityToken becomes "XBL3.0 x=abc;T".
     */
    @Override
    public MinecraftAccessToken loginToMinecraft(String userHash, String xstsToken) throws IOException {
        LOGGER.info("Microsoft auth [{}] request: relyingParty={}, userHashPresent={}, xstsToken={}",
                MINECRAFT_LOGIN_STAGE,
                MINECRAFT_RELYING_PARTY,
                !isBlank(userHash),
                tokenState(xstsToken));
        JsonObject payload = new JsonObject();
        payload.addProperty("identityToken", "XBL3.0 x=" + userHash + ";" + xstsToken);

        JsonHttpResponse response = transport.postJson(resolve(MINECRAFT_LOGIN_ENDPOINT), payload);
        ensureSuccess(MINECRAFT_LOGIN_STAGE, response, "Minecraft services login failed.");

        JsonObject json = response.getBody();
        MinecraftAccessToken token = new MinecraftAccessToken(
                stringValue(json, "access_token"),
                longValue(json, "expires_in", 0L)
        );
        LOGGER.info("Microsoft auth [{}] success: status={}, minecraftAccessToken={}, expiresInSeconds={}",
                MINECRAFT_LOGIN_STAGE,
                response.getStatusCode(),
                tokenState(token.getAccessToken()),
                token.getExpiresInSeconds());
        return token;
    }

    /**
     * The only GET in the chain; the Minecraft access token is sent as a Bearer header, not in a
     * body.
     */
    @Override
    public MinecraftProfile fetchProfile(String minecraftAccessToken) throws IOException {
        LOGGER.info("Microsoft auth [{}] request: accessToken={}",
                MINECRAFT_PROFILE_STAGE,
                tokenState(minecraftAccessToken));
        RequestHeaders headers = RequestHeaders.builder()
                .add("Authorization", "Bearer " + minecraftAccessToken)
                .build();

        JsonHttpResponse response = transport.getJson(resolve(MINECRAFT_PROFILE_ENDPOINT), headers);
        ensureSuccess(MINECRAFT_PROFILE_STAGE, response, "Minecraft profile lookup failed.");

        JsonObject json = response.getBody();
        MinecraftProfile profile = new MinecraftProfile(stringValue(json, "id"), stringValue(json, "name"));
        LOGGER.info("Microsoft auth [{}] success: status={}, profileId={}, profileName={}",
                MINECRAFT_PROFILE_STAGE,
                response.getStatusCode(),
                valueState(profile.getId()),
                profile.getName());
        return profile;
    }

    /**
     * Maps a token-endpoint reply without throwing. A 2xx reply becomes a success with missing
     * fields as "" and 0. Otherwise the OAuth error code picks the status: authorization_pending
     * gives AUTHORIZATION_PENDING, slow_down gives SLOW_DOWN and access_denied gives
     * ACCESS_DENIED. Both expired_token and authorization_declined give EXPIRED, and any other
     * code gives ERROR, each carrying JsonHttpResponse.getMessage.
     */
    private TokenResponse parseTokenResponse(String stage, JsonHttpResponse response) {
        JsonObject json = response.getBody();
        if (response.isSuccess()) {
            TokenResponse tokenResponse = TokenResponse.success(
                    stringValue(json, "access_token"),
                    stringValue(json, "refresh_token"),
                    longValue(json, "expires_in", 0L)
            );
            LOGGER.info("Microsoft auth [{}] success: status={}, accessToken={}, refreshToken={}, expiresInSeconds={}",
                    stage,
                    response.getStatusCode(),
                    tokenState(tokenResponse.getAccessToken()),
                    tokenState(tokenResponse.getRefreshToken()),
                    tokenResponse.getExpiresInSeconds());
            return tokenResponse;
        }

        // An absent error field reads as "", which matches no branch and so ends in ERROR.
        String error = stringValue(json, "error");
        String message = response.getMessage();
        if ("authorization_pending".equals(error)) {
            // Logged at debug because this reply repeats on every poll until the user finishes
            // signing in.
            LOGGER.debug("Microsoft auth [{}] pending: status={}, message={}",
                    stage,
                    response.getStatusCode(),
                    safeMessage(message));
            return TokenResponse.status(TokenResponse.Status.AUTHORIZATION_PENDING, message);
        }
        if ("slow_down".equals(error)) {
            LOGGER.info("Microsoft auth [{}] throttled: status={}, message={}",
                    stage,
                    response.getStatusCode(),
                    safeMessage(message));
            return TokenResponse.status(TokenResponse.Status.SLOW_DOWN, message);
        }
        if ("access_denied".equals(error)) {
            LOGGER.warn("Microsoft auth [{}] denied: status={}, message={}",
                    stage,
                    response.getStatusCode(),
                    safeMessage(message));
            return TokenResponse.status(TokenResponse.Status.ACCESS_DENIED, message);
        }
        if ("expired_token".equals(error) || "authorization_declined".equals(error)) {
            LOGGER.warn("Microsoft auth [{}] expired: status={}, message={}",
                    stage,
                    response.getStatusCode(),
                    safeMessage(message));
            return TokenResponse.status(TokenResponse.Status.EXPIRED, message);
        }

        LOGGER.warn("Microsoft auth [{}] failed: status={}, error={}, message={}",
                stage,
                response.getStatusCode(),
                error,
                safeMessage(message));
        return TokenResponse.status(TokenResponse.Status.ERROR, message);
    }

    /**
     * Returns quietly on 2xx. Otherwise it throws with the reply's own message, or with
     * fallbackMessage when the reply gives none; as an IOException it fits the callers' throws
     * clauses.
     */
    private void ensureSuccess(String stage, JsonHttpResponse response, String fallbackMessage) throws IOException {
        if (response.isSuccess()) {
            return;
        }
        LOGGER.warn("Microsoft auth [{}] failed: status={}, message={}",
                stage,
                response.getStatusCode(),
                safeMessage(response.getMessageOrDefault(fallbackMessage)));
        throw new MicrosoftAuthException(response.getMessageOrDefault(fallbackMessage));
    }

    /**
     * Keeps the last 8 characters, so "abcdefghij" logs as "...cdefghij". A value that is blank or
     * 8 characters or fewer logs only as present or missing.
     */
    private static String maskedGuid(String value) {
        if (isBlank(value) || value.length() <= 8) {
            return valueState(value);
        }
        return "..." + value.substring(value.length() - 8);
    }

    /**
     * The endpoint as requested: moved under the outside-services base URL when one is set.
     */
    private static URI resolve(URI endpoint) {
        // Goes through a string because ServiceEndpoint.resolve takes one; URI.create throws
        // IllegalArgumentException if the result is not a valid URI.
        return URI.create(ServiceEndpoint.resolve(endpoint.toString()));
    }

    /**
     * Reports the trimmed length, so " abc " logs as present(len=3); blank or null logs as
     * missing.
     */
    private static String tokenState(String token) {
        if (isBlank(token)) {
            return "missing";
        }
        return "present(len=" + token.trim().length() + ")";
    }

    private static String valueState(String value) {
        return isBlank(value) ? "missing" : "present";
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Flattens line breaks into spaces so each message stays on one log line, and caps it at 240
     * characters plus "..." (a 300-character message logs as 243 characters).
     */
    private static String safeMessage(String message) {
        if (isBlank(message)) {
            return "";
        }
        String normalized = message.trim().replace('\n', ' ').replace('\r', ' ');
        return normalized.length() <= 240 ? normalized : normalized.substring(0, 240) + "...";
    }

    /**
     * A missing key or JSON null gives "" rather than null, so callers can call isEmpty directly;
     * a number comes back as its text.
     */
    private static String stringValue(JsonObject json, String key) {
        if (json == null || !json.has(key)) {
            return "";
        }
        JsonElement element = json.get(key);
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    /**
     * A missing key or JSON null gives defaultValue; a numeric string such as "900" is parsed,
     * while non-numeric text makes Gson throw NumberFormatException.
     */
    private static int intValue(JsonObject json, String key, int defaultValue) {
        if (json == null || !json.has(key)) {
            return defaultValue;
        }
        JsonElement element = json.get(key);
        return element == null || element.isJsonNull() ? defaultValue : element.getAsInt();
    }

    /**
     * Same rules as intValue but reads a long.
     */
    private static long longValue(JsonObject json, String key, long defaultValue) {
        if (json == null || !json.has(key)) {
            return defaultValue;
        }
        JsonElement element = json.get(key);
        return element == null || element.isJsonNull() ? defaultValue : element.getAsLong();
    }
}
