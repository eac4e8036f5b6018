/*
 * Checks the full save and restore path through AccountManager and AccountStore. Two sign-ins are
 * saved to accounts.json in the temporary launcher home, and the raw file is checked for encrypted
 * tokens. A second manager on a fresh state must then restore the later account as active, with
 * its plain tokens. The temporary folder is static and shared by the class, because the launcher
 * home can be resolved only once per JVM.
 */
package com.dallero.launcher.account;

import com.dallero.launcher.LauncherPaths;
import com.dallero.launcher.model.LauncherState;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class AccountPersistenceTest {
    @TempDir
    static Path home;

    @BeforeAll
    static void useTempLauncherHome() {
        // The token key lives in the launcher home, which LauncherPaths resolves once per JVM.
        System.setProperty(LauncherPaths.OVERRIDE_PROPERTY, home.toString());
        // Fails when an earlier test in this JVM already fixed the home elsewhere, since the
        // override would then have no effect.
        assertEquals(home.toAbsolutePath().normalize(), LauncherPaths.home(), "launcher home resolved earlier");
    }

    @Test
    void signedInAccountIsSavedEncryptedAndRestoredAsActive() throws Exception {
        Path file = home.resolve("accounts.json");
        // One hour ahead in epoch seconds, the unit expiresAtEpochSecond uses.
        long expires = System.currentTimeMillis() / 1000L + 3600;
        AccountProfile signedIn = AccountProfile.microsoft(
                null, "Steve", "Steve", "0123abcd", "access-plain", "refresh-plain", expires, 0L);

        // Two sign-ins with no id yet: the later one must come back active, not just the first.
        AccountManager manager = new AccountManager(LauncherState.demo(), new AccountStore(file), new OfflineAuthService(), null);
        manager.activateAuthenticatedAccount(AccountProfile.microsoft(
                null, "Alex", "Alex", "9999ffff", "a", "b", expires, 0L));
        manager.activateAuthenticatedAccount(signedIn);

        String raw = Files.readString(file);
        // Neither plain token may appear anywhere in the saved text.
        assertFalse(raw.contains("access-plain") || raw.contains("refresh-plain"), raw);
        assertTrue(raw.contains(AccountTokenCipher.PREFIX), raw);
        // The profile handed to the manager still holds its plain token after saving.
        assertEquals("access-plain", signedIn.getAccessToken());

        // A restart: a new state and store read the same file.
        LauncherState second = LauncherState.demo();
        new AccountManager(second, new AccountStore(file), new OfflineAuthService(), null).initialize();
        AccountProfile restored = second.getActiveAccount().get();
        assertNotNull(restored);
        // signedIn was created with a null id, so this also proves the random id assigned then is
        // the one that was saved and restored.
        assertEquals(signedIn.getId(), restored.getId());
        assertEquals("access-plain", restored.getAccessToken());
        assertEquals("refresh-plain", restored.getRefreshToken());
        // The exact status text is compared, so changing that wording breaks this test.
        assertEquals("Microsoft account ready", second.getAuthStatus().get());
    }
}
