/*
 * Immutable record of a started device-code sign-in. It holds the code to poll with, the code and
 * address shown to the user, a display message, the poll interval and an absolute expiry time.
 */
package com.dallero.launcher.auth.microsoft;

public final class DeviceCodeInfo {
    private final String deviceCode;
    private final String userCode;
    private final String verificationUri;
    private final String message;
    /**
     * Seconds to wait between token polls; HttpMicrosoftApiClient puts 5 here when the reply omits
     * "interval".
     */
    private final int intervalSeconds;
    /**
     * An absolute Unix time in seconds, not a duration: a reply at second 1000 with expires_in 900
     * stores 1900.
     */
    private final long expiresAtEpochSecond;

    public DeviceCodeInfo(
            String deviceCode,
            String userCode,
            String verificationUri,
            String message,
            int intervalSeconds,
            long expiresAtEpochSecond
    ) {
        this.deviceCode = deviceCode;
        this.userCode = userCode;
        this.verificationUri = verificationUri;
        this.message = message;
        this.intervalSeconds = intervalSeconds;
        this.expiresAtEpochSecond = expiresAtEpochSecond;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    public String getUserCode() {
        return userCode;
    }

    public String getVerificationUri() {
        return verificationUri;
    }

    public String getMessage() {
        return message;
    }

    public int getIntervalSeconds() {
        return intervalSeconds;
    }

    public long getExpiresAtEpochSecond() {
        return expiresAtEpochSecond;
    }
}
