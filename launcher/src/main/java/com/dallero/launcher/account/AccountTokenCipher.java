/*
 * Turns token strings into marked, Base64-encoded AES-GCM envelopes and back, using one key that
 * loadOrCreate obtains through readOrGenerateKey. A newly generated key is written and then passed
 * to applyRestrictivePermissions. Callers must handle a null result from loadOrCreate, which
 * stands for "no encryption". Neither direction throws on a crypto failure: encrypt falls back to
 * the plaintext, and decrypt returns an empty string so the affected account has no token.
 */
package com.dallero.launcher.account;

import com.dallero.launcher.LauncherDiagnostics;
import com.dallero.launcher.LauncherPaths;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.DosFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.EnumSet;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stores account tokens at rest in AES-256-GCM ciphertext. The symmetric key
 * is generated on first use and persisted in the launcher directory with
 * restrictive filesystem permissions where the platform supports them (POSIX
 * {@code 0600}, owner-only ACL); on DOS-attribute filesystems the file is also
 * marked hidden.
 *
 * <p>Encrypted token values carry a {@code enc-v1:} marker prefix so that
 * plaintext values still load unchanged; on the next save operation they are
 * encrypted and the marker is added.
 *
 * <p>The key file itself is the secret; no passphrase-derived key is used.
 */
final class AccountTokenCipher {

    static final String PREFIX = "enc-v1:";
    private static final String KEY_FILE_NAME = ".token-key";
    private static final String ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * 32 key bytes give AES-256; the 12-byte nonce and 128-bit tag go into every GCMParameterSpec,
     * and decrypt uses the same nonce length to split the envelope.
     */
    private static final int KEY_BYTES = 32;
    private static final int NONCE_BYTES = 12;
    private static final int TAG_BITS = 128;

    private final SecretKeySpec key;
    /**
     * Supplies a fresh random nonce for each encrypt call; GCM must never reuse a nonce under the
     * same key.
     */
    private final SecureRandom random = new SecureRandom();

    /**
     * Only IOException is caught, and it turns into a null result rather than an error, so the
     * launcher keeps running with plaintext tokens.
     */
    static AccountTokenCipher loadOrCreate() {
        var keyFile = LauncherPaths.resolve(KEY_FILE_NAME);
        try {
            var material = readOrGenerateKey(keyFile);
            return new AccountTokenCipher(new SecretKeySpec(material, ALGORITHM));
        } catch (IOException exception) {
            LauncherDiagnostics.log("Could not initialise the account-token cipher at " + keyFile
                + "; tokens will be stored in plaintext.", exception);
            return null;
        }
    }

    private AccountTokenCipher(SecretKeySpec key) {
        this.key = key;
    }

    String encrypt(String plaintext) {
        // Null and empty tokens pass through, so an absent token stays absent instead of becoming
        // ciphertext of an empty string.
        if (plaintext == null || plaintext.isEmpty()) {
            return plaintext;
        }
        // A value that already carries the marker is returned unchanged, so stored ciphertext is
        // never wrapped a second time.
        if (plaintext.startsWith(PREFIX)) {
            return plaintext;
        }
        try {
            var nonce = new byte[NONCE_BYTES];
            random.nextBytes(nonce);
            // A new Cipher per call means no Cipher state is shared between calls.
            var cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, nonce));
            var ciphertext = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
            // The envelope is the nonce followed by the ciphertext, which has the 16-byte tag
            // appended; a 10-byte token gives 12 + 26 = 38 bytes, 51 unpadded Base64 characters
            // and 58 characters with the prefix.
            var envelope = new byte[nonce.length + ciphertext.length];
            System.arraycopy(nonce, 0, envelope, 0, nonce.length);
            System.arraycopy(ciphertext, 0, envelope, nonce.length, ciphertext.length);
            return PREFIX + Base64.getEncoder().withoutPadding().encodeToString(envelope);
        } catch (GeneralSecurityException exception) {
            // The fallback value has no prefix, so decrypt later returns it exactly as stored.
            LauncherDiagnostics.log("Token encryption failed; storing in plaintext as a fallback.", exception);
            return plaintext;
        }
    }

    String decrypt(String stored) {
        if (stored == null || stored.isEmpty()) {
            return stored;
        }
        if (!stored.startsWith(PREFIX)) {
            return stored;
        }
        // The basic decoder accepts the unpadded text that encrypt produces.
        var payload = stored.substring(PREFIX.length());
        try {
            var envelope = Base64.getDecoder().decode(payload);
            // An envelope of 12 bytes or fewer holds no ciphertext at all; a 20-byte one passes
            // this check, but its 8 remaining bytes are shorter than the tag and fail in doFinal
            // instead.
            if (envelope.length <= NONCE_BYTES) {
                LauncherDiagnostics.log("Encrypted token payload is shorter than the nonce; treating as missing.");
                return "";
            }
            var nonce = new byte[NONCE_BYTES];
            var ciphertext = new byte[envelope.length - NONCE_BYTES];
            System.arraycopy(envelope, 0, nonce, 0, NONCE_BYTES);
            System.arraycopy(envelope, NONCE_BYTES, ciphertext, 0, ciphertext.length);
            var cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, nonce));
            // doFinal checks the GCM tag before returning, so a different key or altered bytes
            // throw here instead of producing garbled text.
            return new String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException badBase64) {
            LauncherDiagnostics.log("Encrypted token payload is not valid Base64; treating account as needing re-auth.", badBase64);
            return "";
        } catch (GeneralSecurityException cryptoFailure) {
            LauncherDiagnostics.log("Encrypted token failed to decrypt (key file rotated or tampered with); the affected account will need to sign in again.", cryptoFailure);
            return "";
        }
    }

    private static byte[] readOrGenerateKey(Path keyFile) throws IOException {
        // A key of the right length is reused; a key of any other length is replaced by new random
        // bytes, after which tokens saved under the old key decrypt to an empty string.
        if (Files.isRegularFile(keyFile)) {
            var existing = Files.readAllBytes(keyFile);
            if (existing.length == KEY_BYTES) {
                return existing;
            }
            LauncherDiagnostics.log("Existing account-token key at " + keyFile + " has wrong length ("
                + existing.length + " bytes); regenerating.");
        }
        var parent = keyFile.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        var material = new byte[KEY_BYTES];
        new SecureRandom().nextBytes(material);
        // Files.write with default options creates or truncates the file; permissions are
        // tightened only on this newly written key, not on a key that is read back.
        Files.write(keyFile, material);
        applyRestrictivePermissions(keyFile);
        return material;
    }

    /**
     * The three steps are independent: each is tried whatever happened to the one before, and
     * failures are logged, never thrown, so key creation still succeeds.
     */
    private static void applyRestrictivePermissions(Path keyFile) {
        // POSIX: chmod 0600 — owner read/write only.
        try {
            var perms = EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE);
            Files.setPosixFilePermissions(keyFile, perms);
        } catch (UnsupportedOperationException unusedNonPosix) {
            // Non-POSIX filesystem; the hidden bit and ACL steps below still apply.
        } catch (IOException exception) {
            LauncherDiagnostics.log("Could not lock POSIX permissions on " + keyFile + "; continuing with default ACLs.", exception);
        }

        // DOS attributes: mark hidden where the filesystem supports it.
        try {
            // A null view means the filesystem has no DOS attributes, so the step is skipped
            // quietly.
            var dosView = Files.getFileAttributeView(keyFile, DosFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
            if (dosView != null) {
                dosView.setHidden(true);
            }
        } catch (IOException exception) {
            LauncherDiagnostics.log("Could not mark token key file as hidden.", exception);
        }

        // ACLs: replace the file's ACL with a single owner-only grant. Skipped
        // when the filesystem has no ACL view, the user name is unknown or the
        // principal cannot be looked up.
        try {
            var aclView = Files.getFileAttributeView(keyFile, AclFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
            if (aclView == null) {
                return;
            }
            var lookup = keyFile.getFileSystem().getUserPrincipalLookupService();
            var userName = System.getProperty("user.name", "");
            if (userName.isEmpty()) {
                return;
            }
            UserPrincipal owner;
            try {
                owner = lookup.lookupPrincipalByName(userName);
            } catch (IOException unsupported) {
                return;
            }
            var entry = AclEntry.newBuilder()
                .setType(AclEntryType.ALLOW)
                .setPrincipal(owner)
                .setPermissions(EnumSet.of(
                    AclEntryPermission.READ_DATA,
                    AclEntryPermission.WRITE_DATA,
                    AclEntryPermission.APPEND_DATA,
                    AclEntryPermission.READ_ATTRIBUTES,
                    AclEntryPermission.WRITE_ATTRIBUTES,
                    AclEntryPermission.READ_NAMED_ATTRS,
                    AclEntryPermission.WRITE_NAMED_ATTRS,
                    AclEntryPermission.DELETE,
                    AclEntryPermission.READ_ACL,
                    AclEntryPermission.SYNCHRONIZE
                ))
                .build();
            // setAcl replaces the whole list, so any existing entries for other principals are
            // dropped and only the owner grant remains.
            aclView.setAcl(Collections.singletonList(entry));
        } catch (IOException exception) {
            LauncherDiagnostics.log("Could not tighten ACLs on the token key file; the file remains readable by other local accounts. Consider moving the launcher home to a per-user directory if multi-user isolation matters on this machine.", exception);
        }
    }
}
