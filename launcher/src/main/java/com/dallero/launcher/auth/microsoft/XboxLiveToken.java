/*
 * An immutable, unchecked pair: nothing here validates the token's format or the hash, and either
 * may be null.
 */
package com.dallero.launcher.auth.microsoft;

/** Xbox Live user token and the user hash (uhs) from its first xui claim. */
public final class XboxLiveToken {
    private final String token;
    private final String userHash;

    public XboxLiveToken(String token, String userHash) {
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
