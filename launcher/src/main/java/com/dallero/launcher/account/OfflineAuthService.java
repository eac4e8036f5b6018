package com.dallero.launcher.account;

/**
 * Offline sign-in service held by AccountManager. It has no behaviour of its own yet: the launcher
 * only signs in through Microsoft.
 */
public final class OfflineAuthService {
}
