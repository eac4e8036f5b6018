/*
 * Reads and writes the launcher's accounts as one JSON file, passing token fields through an
 * optional AccountTokenCipher on the way. load accepts either a bare array of profiles or an
 * object holding an active account id plus that array, and routes both through loadAccounts so
 * null entries are skipped and tokens are decrypted the same way. save always writes the object
 * form. A null cipher, which the public constructors receive when the key cannot be set up, makes
 * both directions plain pass-through.
 */
package com.dallero.launcher.account;

import com.dallero.launcher.LauncherPaths;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class AccountStore {

    /**
     * One shared pretty-printing Gson with default field naming, so JSON keys are the Java field
     * names.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final Path storagePath;
    private final AccountTokenCipher tokenCipher;

    public AccountStore() {
        this(defaultStoragePath());
    }

    public AccountStore(Path storagePath) {
        // loadOrCreate returns null when the key file cannot be read or written, which leaves this
        // store saving tokens as plain text.
        this(storagePath, AccountTokenCipher.loadOrCreate());
    }

    /**
     * Allows the cipher to be supplied directly; a {@code null} cipher stores
     * tokens unencrypted.
     */
    AccountStore(Path storagePath, AccountTokenCipher tokenCipher) {
        this.storagePath = storagePath;
        this.tokenCipher = tokenCipher;
    }

    public Path getStoragePath() {
        return storagePath;
    }

    public AccountStoreSnapshot load() throws IOException {
        // A missing path or a directory gives an empty snapshot rather than an IOException.
        if (!Files.isRegularFile(storagePath)) {
            return AccountStoreSnapshot.empty();
        }
        try (BufferedReader reader = Files.newBufferedReader(storagePath, StandardCharsets.UTF_8)) {
            // Malformed JSON is not caught here; Gson's unchecked parse exception reaches the
            // caller.
            var root = JsonParser.parseReader(reader);
            if (root == null || root.isJsonNull()) {
                return AccountStoreSnapshot.empty();
            }
            // A bare top-level array carries no active account id, so the snapshot holds null for
            // it.
            if (root.isJsonArray()) {
                var accounts = loadAccounts(root, new ArrayList<>());
                return new AccountStoreSnapshot(null, accounts);
            }

            var stored = GSON.fromJson(root, StoredAccounts.class);
            if (stored == null || stored.accounts == null) {
                return AccountStoreSnapshot.empty();
            }

            // The typed list is turned back into a JSON tree so the object form takes the same
            // loadAccounts path, with its null filtering and decryption.
            var accountsJson = GSON.toJsonTree(stored.accounts);
            return new AccountStoreSnapshot(stored.activeAccountId, loadAccounts(accountsJson, new ArrayList<>()));
        }
    }

    public void save(List<AccountProfile> accounts, String activeAccountId) throws IOException {
        var parent = storagePath.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        // A null entry stays null here, is written as JSON null and is dropped again by
        // loadAccounts on the next load.
        var encrypted = new ArrayList<AccountProfile>(accounts.size());
        for (var profile : accounts) {
            encrypted.add(encryptForSave(profile));
        }
        var stored = new StoredAccounts();
        stored.activeAccountId = activeAccountId;
        stored.accounts = encrypted;
        // The writer truncates any existing file, so each save replaces the whole document instead
        // of merging with it.
        try (BufferedWriter writer = Files.newBufferedWriter(storagePath, StandardCharsets.UTF_8)) {
            GSON.toJson(stored, writer);
        }
    }

    private static Path defaultStoragePath() {
        return LauncherPaths.resolve("accounts.json");
    }

    private List<AccountProfile> loadAccounts(JsonElement jsonElement, List<AccountProfile> target) {
        var parsed = GSON.fromJson(jsonElement, AccountProfile[].class);
        if (parsed == null) {
            return target;
        }
        for (var account : parsed) {
            if (account == null) {
                continue;
            }
            target.add(decryptAfterLoad(account));
        }
        return target;
    }

    /**
     * Returns a copy of {@code profile} with its token fields encrypted,
     * leaving the in-memory {@link AccountProfile} untouched.
     */
    private AccountProfile encryptForSave(AccountProfile profile) {
        if (profile == null || tokenCipher == null) {
            return profile;
        }
        var copy = profile.copy();
        copy.setAccessToken(tokenCipher.encrypt(copy.getAccessToken()));
        copy.setRefreshToken(tokenCipher.encrypt(copy.getRefreshToken()));
        return copy;
    }

    /**
     * Decrypts token fields on a freshly loaded {@link AccountProfile} in place.
     */
    private AccountProfile decryptAfterLoad(AccountProfile profile) {
        if (profile == null || tokenCipher == null) {
            return profile;
        }
        profile.setAccessToken(tokenCipher.decrypt(profile.getAccessToken()));
        profile.setRefreshToken(tokenCipher.decrypt(profile.getRefreshToken()));
        return profile;
    }

    /**
     * These field names are the on-disk keys; renaming either one makes existing files lose that
     * value on load.
     */
    private static final class StoredAccounts {
        private String activeAccountId;
        private List<AccountProfile> accounts = new ArrayList<>();
    }
}
