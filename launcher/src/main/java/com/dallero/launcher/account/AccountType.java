/*
 * Lists the two account kinds, Microsoft and offline.
 */
package com.dallero.launcher.account;

public enum AccountType {
    MICROSOFT,
    OFFLINE
}
