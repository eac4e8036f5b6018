/*
 * Holds two strings without checks; either may be null or blank, and the class neither parses nor
 * validates them.
 */
package com.dallero.launcher.auth.microsoft;

/** XSTS token for the Minecraft relying party and the user hash (uhs) from its first xui claim. */
public final class XstsToken {
    private final String token;
    private final String userHash;

    public XstsToken(String token, String userHash) {
        this.token = token;
        this.userHash = userHash;
    }

    public String getToken() {
        return token;
    }

    public String getUserHash() {
        return userHash;
    }
}
