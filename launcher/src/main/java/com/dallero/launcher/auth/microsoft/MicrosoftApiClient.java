/*
 * Declares the steps of the Microsoft-to-Minecraft sign-in. Three of them obtain Microsoft OAuth
 * tokens (device-code polling, authorization-code exchange, refresh), and the Xbox Live, XSTS,
 * Minecraft login and profile calls follow.
 */
package com.dallero.launcher.auth.microsoft;

import java.io.IOException;

public interface MicrosoftApiClient {
    /**
     * The deviceCode that pollDeviceToken takes comes from the DeviceCodeInfo returned here.
     */
    DeviceCodeInfo requestDeviceCode(String clientId) throws IOException;

    TokenResponse pollDeviceToken(String clientId, String deviceCode) throws IOException;

    TokenResponse refreshTokens(String clientId, String refreshToken) throws IOException;

    TokenResponse exchangeAuthorizationCode(
            String clientId,
            String authorizationCode,
            String redirectUri,
            String codeVerifier
    ) throws IOException;

    XboxLiveToken authenticateXboxLive(String microsoftAccessToken) throws IOException;

    XstsToken authorizeXsts(String xboxLiveToken) throws IOException;

    MinecraftAccessToken loginToMinecraft(String userHash, String xstsToken) throws IOException;

    MinecraftProfile fetchProfile(String minecraftAccessToken) throws IOException;
}
