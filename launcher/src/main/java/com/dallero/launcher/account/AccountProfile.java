/*
 * A mutable bean for one account's identity and tokens. microsoft builds a fully set profile, and
 * the setters let a refresh or a later use replace tokens, id and last-use time in place. copy
 * gives a separate object, so stored values can be changed without touching the live profile.
 * getSafeDisplayName and hasRefreshToken guard against the null or blank fields a load can leave.
 * A profile loaded without a type reads as Offline.
 */
package com.dallero.launcher.account;

import java.util.UUID;

/**
 * One saved account, as kept in LauncherState and written by Gson to accounts.json. Gson fills the
 * fields through the no-arg constructor, so every field may be null after a load.
 */
public final class AccountProfile {
    /**
     * The key for finding the active account; nothing here keeps it unique across profiles.
     */
    private String id;
    private AccountType type;
    private String username;
    private String displayName;
    private String uuid;
    private String accessToken;
    private String refreshToken;
    /**
     * Epoch seconds, unlike the epoch milliseconds in the next field; mixing the two would be off
     * by a factor of 1000.
     */
    private long expiresAtEpochSecond;
    private long lastUsedAtEpochMilli;

    public AccountProfile() {
    }

    /**
     * A blank id gets a new random one, so a freshly signed-in account can be saved as the active
     * account and found again after a restart.
     */
    public static AccountProfile microsoft(
        String id,
        String username,
        String displayName,
        String uuid,
        String accessToken,
        String refreshToken,
        long expiresAtEpochSecond,
        long lastUsedAtEpochMilli
    ) {
        AccountProfile profile = new AccountProfile();
        // A whitespace-only id such as "  " also counts as blank; a non-blank id is kept as given,
        // untrimmed.
        profile.id = id == null || id.trim().isEmpty() ? UUID.randomUUID().toString() : id;
        profile.type = AccountType.MICROSOFT;
        profile.username = username;
        profile.displayName = displayName;
        profile.uuid = uuid;
        profile.accessToken = accessToken;
        profile.refreshToken = refreshToken;
        profile.expiresAtEpochSecond = expiresAtEpochSecond;
        profile.lastUsedAtEpochMilli = lastUsedAtEpochMilli;
        return profile;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public AccountType getType() {
        return type;
    }

    /**
     * A null type gives false, so the label falls back to Offline.
     */
    public boolean isMicrosoft() {
        return type == AccountType.MICROSOFT;
    }

    /**
     * "Microsoft" or "Offline". The launch bindings compare the Microsoft label ignoring case.
     */
    public String getTypeLabel() {
        return isMicrosoft() ? "Microsoft" : "Offline";
    }

    public String getUsername() {
        return username;
    }

    /**
     * The display name, else the username, else "Unknown player"; never null or blank.
     */
    public String getSafeDisplayName() {
        // Example: " Alex " gives "Alex"; a whitespace-only display name falls through to the
        // username.
        if (displayName != null && !displayName.trim().isEmpty()) {
            return displayName.trim();
        }
        if (username != null && !username.trim().isEmpty()) {
            return username.trim();
        }
        return "Unknown player";
    }

    public String getUuid() {
        return uuid;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public boolean hasRefreshToken() {
        // A token of only spaces counts as absent.
        return refreshToken != null && !refreshToken.trim().isEmpty();
    }

    public long getExpiresAtEpochSecond() {
        return expiresAtEpochSecond;
    }

    public void setLastUsedAtEpochMilli(long lastUsedAtEpochMilli) {
        this.lastUsedAtEpochMilli = lastUsedAtEpochMilli;
    }

    /**
     * A field-by-field copy; AccountStore encrypts the copy's tokens and leaves this one alone.
     */
    public AccountProfile copy() {
        // Every field is a String, enum or long, so a setter on the copy never changes this
        // profile.
        AccountProfile copy = new AccountProfile();
        copy.id = id;
        copy.type = type;
        copy.username = username;
        copy.displayName = displayName;
        copy.uuid = uuid;
        copy.accessToken = accessToken;
        copy.refreshToken = refreshToken;
        copy.expiresAtEpochSecond = expiresAtEpochSecond;
        copy.lastUsedAtEpochMilli = lastUsedAtEpochMilli;
        return copy;
    }
}
