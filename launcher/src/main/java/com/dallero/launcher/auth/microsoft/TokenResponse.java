/*
 * Immutable outcome of one token request. success() carries the access token, the refresh token
 * and their lifetime, with an empty message. status() carries a status and a message, with empty
 * tokens and a zero lifetime, so the token getters never return null from either factory.
 */
package com.dallero.launcher.auth.microsoft;

/** Poll result for the Microsoft OAuth token endpoint. */
public final class TokenResponse {

    /**
     * Every value except SUCCESS describes why no token came back, letting a poller tell waiting
     * and throttling apart from final outcomes.
     */
    public enum Status {
        SUCCESS,
        AUTHORIZATION_PENDING,
        SLOW_DOWN,
        ACCESS_DENIED,
        EXPIRED,
        ERROR
    }

    private final Status status;
    private final String accessToken;
    private final String refreshToken;
    private final long expiresInSeconds;
    private final String message;

    private TokenResponse(Status status, String accessToken, String refreshToken,
            long expiresInSeconds, String message) {
        this.status = status;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expiresInSeconds = expiresInSeconds;
        this.message = message;
    }

    public static TokenResponse success(String accessToken, String refreshToken, long expiresInSeconds) {
        return new TokenResponse(Status.SUCCESS, accessToken, refreshToken, expiresInSeconds, "");
    }

    /**
     * Tokens are empty strings rather than null, so callers may call isEmpty() on them without a
     * null check.
     */
    public static TokenResponse status(Status status, String message) {
        return new TokenResponse(status, "", "", 0L, message);
    }

    public Status getStatus() {
        return status;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public long getExpiresInSeconds() {
        return expiresInSeconds;
    }

    public String getMessage() {
        return message;
    }
}
