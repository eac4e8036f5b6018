/*
 * An immutable pair of a Minecraft services token and its relative lifetime; a caller must add
 * that lifetime to the current time to get an expiry moment.
 */
package com.dallero.launcher.auth.microsoft;

/** Minecraft services access token and its lifetime in seconds (0 when the reply gave none). */
public final class MinecraftAccessToken {
    private final String accessToken;
    private final long expiresInSeconds;

    public MinecraftAccessToken(String accessToken, long expiresInSeconds) {
        this.accessToken = accessToken;
        this.expiresInSeconds = expiresInSeconds;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public long getExpiresInSeconds() {
        return expiresInSeconds;
    }
}
