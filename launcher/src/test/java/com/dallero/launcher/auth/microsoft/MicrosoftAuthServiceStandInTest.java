/*
 * Drives MicrosoftAuthService against a local HTTP server by setting the ServiceEndpoint property,
 * so every https service URL becomes a path under that server. One test signs in through the
 * browser flow and then refreshes. Another signs out while AccountManager's background refresh
 * runs on the JavaFX thread. The last checks that a refresh token the server never issued is
 * rejected. All tests share one server, started before the first and stopped after the last.
 */
package com.dallero.launcher.auth.microsoft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallero.launcher.LauncherPaths;
import com.dallero.launcher.ServiceEndpoint;
import com.dallero.launcher.account.AccountManager;
import com.dallero.launcher.account.AccountProfile;
import com.dallero.launcher.account.AccountStore;
import com.dallero.launcher.account.OfflineAuthService;
import com.dallero.launcher.model.LauncherState;
import com.dallero.stubs.StubServer;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The sign-in chain over the real API client and transport, against the sign-in stand-in. The
 * browser is stubs/bin/xdg-open, which the surefire configuration puts first on PATH: it requests
 * the authorize URL and follows the redirect back to the loopback listener.
 */
class MicrosoftAuthServiceStandInTest {

    /**
     * Its port is known only after it starts, so the endpoint property is set from it.
     */
    private static HttpServer standIn;

    @TempDir
    Path launcherHome;

    @BeforeAll
    static void startStandIn() throws Exception {
        // No desktop browser, so sign-in falls back to xdg-open; this also keeps AWT from loading
        // GTK, which would stop JavaFX from starting in a later test of this JVM.
        System.setProperty("java.awt.headless", "true");
        // A fresh folder before anything resolves the launcher home, which happens once per JVM.
        System.setProperty(LauncherPaths.OVERRIDE_PROPERTY, Files.createTempDirectory("launcher-home").toString());
        // The checks below rely on these options: the display name Steve and an expiry more than
        // 3000 seconds out.
        standIn = StubServer.start(Map.of("player", "Steve", "token-lifetime", "3600"));
        // The base uses http on loopback; resolve rewrites only https URLs, so the service URLs
        // land under it.
        System.setProperty(ServiceEndpoint.SYSTEM_PROPERTY, "http://127.0.0.1:" + standIn.getAddress().getPort());
    }

    @AfterAll
    static void stopStandIn() {
        // The property is read again on every resolve call, so clearing it keeps later tests in
        // this JVM from being redirected.
        System.clearProperty(ServiceEndpoint.SYSTEM_PROPERTY);
        standIn.stop(0);
    }

    private MicrosoftAuthService service() {
        // A new service for each call, with the real clock, Thread::sleep for waits, and a
        // properties file inside the per-test folder.
        return new MicrosoftAuthService(new HttpMicrosoftApiClient(), "", System::currentTimeMillis, Thread::sleep,
                launcherHome.resolve("launcher.properties"));
    }

    @Test
    void browserSignInWalksTheChainAndTheRefreshTokenRenewsTheSession() throws Exception {
        // The lambda is asked whether to give up, so a stuck flow fails after 30 seconds instead
        // of hanging the build.
        long giveUpAt = System.currentTimeMillis() + 30_000L;
        AccountProfile account = service().authenticateWithBrowser(null, () -> System.currentTimeMillis() > giveUpAt);

        assertEquals("Steve", account.getSafeDisplayName());
        // 32 lowercase hex characters, the UUID form without dashes.
        assertTrue(account.getUuid().matches("[0-9a-f]{32}"), account.getUuid());
        // A 3600-second lifetime must turn into an absolute expiry in epoch seconds; the
        // 3000-second bound leaves room for a slow run.
        assertTrue(account.getExpiresAtEpochSecond() > System.currentTimeMillis() / 1000L + 3000L);

        AccountProfile refreshed = service().refresh(account, null, null);
        assertEquals(account.getUuid(), refreshed.getUuid());
        // A refresh must return a new access token for the same player.
        assertNotEquals(account.getAccessToken(), refreshed.getAccessToken());
    }

    @Test
    void signingOutWhileTheBackgroundRefreshRunsStaysSignedOut() throws Exception {
        long giveUpAt = System.currentTimeMillis() + 30_000L;
        AccountProfile signedIn = service().authenticateWithBrowser(null, () -> System.currentTimeMillis() > giveUpAt);
        // An unknown expiry makes activation start a background refresh.
        AccountProfile stale = AccountProfile.microsoft(null, "Steve", "Steve", signedIn.getUuid(),
                signedIn.getAccessToken(), signedIn.getRefreshToken(), 0L, 0L);
        LauncherState state = LauncherState.demo();
        AccountManager manager = new AccountManager(state, new AccountStore(launcherHome.resolve("accounts.json")),
                new OfflineAuthService(), service());

        // Platform.startup throws when called a second time in one JVM, so only this test starts
        // JavaFX.
        Platform.startup(() -> { });
        // Both calls run in one FX task, so sign-out happens before any result of the background
        // refresh can be applied.
        onFxThread(() -> {
            manager.activateAuthenticatedAccount(stale);
            manager.signOut();
            return null;
        });
        // Polls on the FX thread until the refresh finishes or the 30-second deadline passes; only
        // then is the empty active account meaningful.
        while (onFxThread(() -> state.getAuthBusy().get()) && System.currentTimeMillis() < giveUpAt) {
            Thread.sleep(50L);
        }
        assertNull(onFxThread(() -> state.getActiveAccount().get()));
    }

    /**
     * Reads JavaFX state on its own thread and waits at most 5 seconds; a RuntimeException from
     * read reaches the caller wrapped in an ExecutionException.
     */
    private static <T> T onFxThread(java.util.function.Supplier<T> read) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(read.get());
            } catch (RuntimeException failure) {
                result.completeExceptionally(failure);
            }
        });
        return result.get(5, TimeUnit.SECONDS);
    }

    @Test
    void aRefreshTokenTheServerRejectsEndsInMicrosoftAuthException() {
        // Expiry 0 and a refresh token the server never gave out.
        AccountProfile account = AccountProfile.microsoft(null, "Steve", "Steve", "0123456789abcdef0123456789abcdef",
                "access", "never-issued", 0L, 0L);

        MicrosoftAuthException failure = assertThrows(MicrosoftAuthException.class, () -> service().refresh(account, null, null));
        // The exact message is compared, so a change of wording on either side fails the test.
        assertEquals("The provided refresh token is not valid.", failure.getMessage());
    }
}
