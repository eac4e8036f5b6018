/*
 * Receives sign-in progress: status text updates and the device code to show the user.
 */
package com.dallero.launcher.auth.microsoft;

public interface MicrosoftAuthProgressListener {
    void onStatusChanged(String message);

    void onDeviceCodeReceived(DeviceCodeInfo deviceCodeInfo);
}
