/*
 * Keeps the launcher's account list and active account in LauncherState in step with AccountStore,
 * and sets the footer, auth status and readiness texts. initialize loads the saved snapshot, picks
 * an active account and may start a background Microsoft token refresh; user actions update the
 * list or active account, persist, and first unbind authStatus from any running refresh. The
 * background refresh is a JavaFX Task on a daemon thread with authStatus bound to its message, and
 * its result handlers run on the JavaFX thread. ensureFreshSessionForLaunch instead refreshes
 * synchronously on the caller's thread and posts its state changes through Platform.runLater.
 */
package com.dallero.launcher.account;

import com.dallero.launcher.auth.microsoft.DeviceCodeInfo;
import com.dallero.launcher.auth.microsoft.MicrosoftAuthProgressListener;
import com.dallero.launcher.auth.microsoft.MicrosoftAuthService;
import com.dallero.launcher.model.LauncherState;

import java.io.IOException;
import java.util.concurrent.CancellationException;

import javafx.application.Platform;
import javafx.concurrent.Task;

public final class AccountManager {
    private final LauncherState launcherState;
    private final AccountStore accountStore;
    private final OfflineAuthService offlineAuthService;
    private final MicrosoftAuthService microsoftAuthService;
    /**
     * Latest background refresh, null until the first one starts; volatile because
     * ensureFreshSessionForLaunch reads it from whatever thread calls it.
     */
    private volatile Task<AccountProfile> activeRefreshTask;

    public AccountManager(LauncherState launcherState) {
        this(launcherState, new AccountStore(), new OfflineAuthService(), new MicrosoftAuthService());
    }

    public AccountManager(
        LauncherState launcherState,
        AccountStore accountStore,
        OfflineAuthService offlineAuthService,
        MicrosoftAuthService microsoftAuthService
    ) {
        this.launcherState = launcherState;
        this.accountStore = accountStore;
        this.offlineAuthService = offlineAuthService;
        this.microsoftAuthService = microsoftAuthService;
    }

    public void initialize() {
        try {
            // If loading throws, the account list is left as it was, storage-error texts are
            // shown, and no refresh is attempted.
            AccountStoreSnapshot snapshot = accountStore.load();
            launcherState.getAccounts().setAll(snapshot.getAccounts());
            // Falls back to the first account when the saved id is blank or matches no account,
            // e.g. saved id not found with list [A, B] makes A active; an empty list leaves null.
            AccountProfile activeAccount = findAccount(snapshot.getActiveAccountId());
            if (activeAccount == null && !launcherState.getAccounts().isEmpty()) {
                activeAccount = launcherState.getAccounts().get(0);
            }
            launcherState.getActiveAccount().set(activeAccount);
            updateStatusForCurrentAccount();
            refreshActiveAccountIfNeeded("Refreshing saved Microsoft session...");
        } catch (IOException exception) {
            launcherState.getFooterStatus().set("Account storage could not be loaded.");
            launcherState.getAuthStatus().set("Storage error");
            launcherState.getLauncherReadiness().set("Attention needed");
        }
    }

    public void shutdown() {
        if (activeRefreshTask != null) {
            activeRefreshTask.cancel();
        }
    }

    public OfflineAuthService getOfflineAuthService() {
        return offlineAuthService;
    }

    public MicrosoftAuthService getMicrosoftAuthService() {
        return microsoftAuthService;
    }

    /**
     * A null profile changes nothing stored and only restores the status texts for the current
     * account.
     */
    public void activateAuthenticatedAccount(AccountProfile accountProfile) {
        if (accountProfile == null) {
            updateStatusForCurrentAccount();
            return;
        }

        // A background refresh may still have authStatus bound to its messages; the user's
        // action takes the status texts over, since setting a bound property throws.
        launcherState.getAuthStatus().unbind();
        upsertAccount(accountProfile, true);
        launcherState.getFooterStatus().set("Active account: " + accountProfile.getSafeDisplayName());
        launcherState.getAuthStatus().set(accountProfile.getTypeLabel() + " account ready");
        launcherState.getLauncherReadiness().set("Ready");
        // A newly activated Microsoft account close to expiry is refreshed straight away.
        refreshActiveAccountIfNeeded("Refreshing Microsoft session...");
    }

    public void selectAccount(AccountProfile accountProfile) {
        if (accountProfile == null) {
            return;
        }

        // Takes authStatus over from a running refresh, as activateAuthenticatedAccount does.
        launcherState.getAuthStatus().unbind();
        // Unlike activateAuthenticatedAccount, no upsert runs: the profile becomes active and is
        // persisted by id but is not added to the list if absent.
        accountProfile.setLastUsedAtEpochMilli(System.currentTimeMillis());
        launcherState.getActiveAccount().set(accountProfile);
        persistQuietly();
        launcherState.getFooterStatus().set("Active account: " + accountProfile.getSafeDisplayName());
        launcherState.getAuthStatus().set(accountProfile.getTypeLabel() + " account selected");
        launcherState.getLauncherReadiness().set("Ready");
        refreshActiveAccountIfNeeded("Refreshing Microsoft session...");
    }

    public void removeAccount(AccountProfile accountProfile) {
        if (accountProfile == null) {
            return;
        }

        // Takes authStatus over from a running refresh, as activateAuthenticatedAccount does.
        launcherState.getAuthStatus().unbind();
        launcherState.getAccounts().remove(accountProfile);
        // Reference comparison: the first remaining account becomes active only when the removed
        // instance was the active one, or null when none remain.
        if (launcherState.getActiveAccount().get() == accountProfile) {
            launcherState.getActiveAccount().set(launcherState.getAccounts().isEmpty() ? null : launcherState.getAccounts().get(0));
        }
        persistQuietly();
        updateStatusForCurrentAccount();
    }

    /**
     * Clears only the active account; the list is kept and saved with a null active id, and a
     * running refresh is not cancelled, its success handler then finding no matching active
     * account.
     */
    public void signOut() {
        // Takes authStatus over from a running refresh, as activateAuthenticatedAccount does.
        launcherState.getAuthStatus().unbind();
        launcherState.getActiveAccount().set(null);
        persistQuietly();
        launcherState.getFooterStatus().set("No account selected");
        launcherState.getAuthStatus().set("Signed out");
        launcherState.getLauncherReadiness().set("Ready");
    }

    private void refreshActiveAccountIfNeeded(String busyStatus) {
        AccountProfile activeAccount = launcherState.getActiveAccount().get();
        if (!shouldRefresh(activeAccount)) {
            return;
        }

        // The earlier task is cancelled before the field is replaced, since afterwards only the
        // newest task is reachable by shutdown and by this check.
        if (activeRefreshTask != null && activeRefreshTask.isRunning()) {
            activeRefreshTask.cancel();
        }

        activeRefreshTask = new Task<AccountProfile>() {
            @Override
            protected AccountProfile call() throws Exception {
                // Captured because inside the anonymous CancellationSignal "this" refers to the
                // signal, not the task.
                Task<AccountProfile> currentTask = this;
                return microsoftAuthService.refresh(
                    activeAccount,
                    new MicrosoftAuthProgressListener() {
                        @Override
                        public void onStatusChanged(String statusText) {
                            // updateMessage may be called from the worker; the value reaches
                            // messageProperty on the JavaFX thread, and from there the bound
                            // authStatus.
                            updateMessage(statusText);
                        }

                        @Override
                        public void onDeviceCodeReceived(DeviceCodeInfo deviceCodeInfo) {
                            // Silent refresh path should not prompt the user again.
                        }
                    },
                    new MicrosoftAuthService.CancellationSignal() {
                        @Override
                        public boolean isCancelled() {
                            // Cancellation is cooperative: the refresh stops only when the service
                            // polls this flag.
                            return currentTask.isCancelled();
                        }
                    }
                );
            }
        };

        launcherState.getAuthBusy().set(true);
        launcherState.getFooterStatus().set(busyStatus);
        // Bound before the worker starts so no message is missed; while bound, any direct set on
        // authStatus would throw, which is why every handler unbinds first.
        launcherState.getAuthStatus().bind(activeRefreshTask.messageProperty());
        launcherState.getLauncherReadiness().set("Refreshing");

        activeRefreshTask.setOnSucceeded(event -> {
            launcherState.getAuthStatus().unbind();
            launcherState.getAuthBusy().set(false);
            // The event's own task, since activeRefreshTask may already hold a newer refresh.
            AccountProfile refreshed = (AccountProfile) event.getSource().getValue();
            // A refresh that finishes after its account was signed out, removed or switched away
            // from leaves the user's choice in place.
            if (!sameAccount(launcherState.getActiveAccount().get(), refreshed)) {
                updateStatusForCurrentAccount();
                return;
            }
            upsertAccount(refreshed, true);
            launcherState.getFooterStatus().set("Active account: " + refreshed.getSafeDisplayName());
            launcherState.getAuthStatus().set("Microsoft session refreshed");
            launcherState.getLauncherReadiness().set("Ready");
        });

        activeRefreshTask.setOnFailed(event -> {
            launcherState.getAuthStatus().unbind();
            launcherState.getAuthBusy().set(false);
            Throwable failure = event.getSource().getException();
            // A cancelled refresh is not shown as an error; the texts are simply reset for the
            // current account.
            if (failure instanceof CancellationException) {
                updateStatusForCurrentAccount();
                return;
            }

            // Uses the account captured when the refresh began, so the footer names the account
            // that failed even if the user has switched since.
            launcherState.getFooterStatus().set("Token refresh failed for " + activeAccount.getSafeDisplayName());
            launcherState.getAuthStatus().set(failure == null ? "Refresh failed" : failure.getMessage());
            launcherState.getLauncherReadiness().set("Attention needed");
        });

        activeRefreshTask.setOnCancelled(event -> {
            launcherState.getAuthStatus().unbind();
            launcherState.getAuthBusy().set(false);
            updateStatusForCurrentAccount();
        });

        // Daemon so an unfinished refresh does not keep the JVM running at exit.
        Thread worker = new Thread(activeRefreshTask, "aitoclient-account-refresh");
        worker.setDaemon(true);
        worker.start();
    }

    private boolean shouldRefresh(AccountProfile accountProfile) {
        if (accountProfile == null || !accountProfile.isMicrosoft() || !accountProfile.hasRefreshToken()) {
            return false;
        }

        // Refresh within 120 seconds of expiry, e.g. expiry 1000 and now 900 gives 1000 <= 1020,
        // refresh; now 870 gives 1000 <= 990, no refresh. A non-positive expiry counts as unknown
        // and always refreshes.
        long nowEpochSecond = System.currentTimeMillis() / 1000L;
        return accountProfile.getExpiresAtEpochSecond() <= 0
            || accountProfile.getExpiresAtEpochSecond() <= nowEpochSecond + 120;
    }

    /**
     * Pre-launch hook: if the active account is a Microsoft account whose
     * access token is within the refresh threshold, refresh it
     * synchronously on the calling thread. Returns the AccountProfile
     * (refreshed if needed), or null when no account is active.
     * Throws on auth failure. Waits for any in-flight background refresh
     * before deciding.
     */
    public AccountProfile ensureFreshSessionForLaunch() throws Exception {
        AccountProfile active = launcherState.getActiveAccount().get();
        if (active == null) {
            return null;
        }
        // If the in-flight refresh task produces a fresher value for the
        // same account, prefer it.
        Task<AccountProfile> inFlight = activeRefreshTask;
        if (inFlight != null && !inFlight.isDone()) {
            try {
                // get blocks the caller until the background task ends; a cancelled or failed task
                // throws here and is ignored.
                AccountProfile fromInFlight = inFlight.get();
                // Accepted only for the same account, since the user may have switched while it
                // ran.
                if (sameAccount(fromInFlight, active)) {
                    active = fromInFlight;
                }
            } catch (Exception ignored) {
                // Fall through to a fresh refresh.
            }
        }
        if (!shouldRefresh(active)) {
            return active;
        }
        // No cancellation is possible here, and any refresh exception propagates to the launch
        // caller.
        AccountProfile refreshed = microsoftAuthService.refresh(
            active,
            new MicrosoftAuthProgressListener() {
                @Override public void onStatusChanged(String statusText) {
                    // Posted to the JavaFX thread because this runs on the caller's thread.
                    Platform.runLater(() ->
                        launcherState.getFooterStatus().set(statusText));
                }
                @Override public void onDeviceCodeReceived(DeviceCodeInfo deviceCodeInfo) {
                    // Refresh path: no device-code prompt.
                }
            },
            new MicrosoftAuthService.CancellationSignal() {
                @Override public boolean isCancelled() { return false; }
            }
        );
        // Queued, so the caller gets the refreshed profile before the list, active account and
        // store are updated.
        Platform.runLater(() -> {
            upsertAccount(refreshed, true);
            launcherState.getAuthStatus().set("Microsoft session refreshed");
        });
        return refreshed;
    }

    private AccountProfile findAccount(String accountId) {
        if (accountId == null || accountId.trim().isEmpty()) {
            return null;
        }
        for (AccountProfile account : launcherState.getAccounts()) {
            if (accountId.equals(account.getId())) {
                return account;
            }
        }
        return null;
    }

    /**
     * Replaces a matching entry in place, keeping its position, or appends; a blank incoming id
     * takes the stored one, e.g. a refreshed profile with id "" matching stored id "a1" gets "a1".
     * Every upsert persists.
     */
    private void upsertAccount(AccountProfile incoming, boolean setActive) {
        if (incoming == null) {
            return;
        }

        incoming.setLastUsedAtEpochMilli(System.currentTimeMillis());
        int index = findMatchingIndex(incoming);
        if (index >= 0) {
            AccountProfile existing = launcherState.getAccounts().get(index);
            if ((incoming.getId() == null || incoming.getId().trim().isEmpty()) && existing.getId() != null) {
                incoming.setId(existing.getId());
            }
            launcherState.getAccounts().set(index, incoming);
        } else {
            launcherState.getAccounts().add(incoming);
        }

        if (setActive) {
            launcherState.getActiveAccount().set(incoming);
        }
        persistQuietly();
    }

    /**
     * Index of the first entry sameAccount accepts, or -1 when none matches.
     */
    private int findMatchingIndex(AccountProfile incoming) {
        for (int index = 0; index < launcherState.getAccounts().size(); index++) {
            AccountProfile existing = launcherState.getAccounts().get(index);
            if (sameAccount(existing, incoming)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Order: a non-blank equal id matches whatever the type; otherwise the types must match, then
     * the uuids compared ignoring case, then the display names ignoring case. Only the left side's
     * id and uuid are tested for blank, and differing uuids still fall through to the name check.
     */
    private boolean sameAccount(AccountProfile left, AccountProfile right) {
        if (left == null || right == null) {
            return false;
        }
        if (left.getId() != null && !left.getId().trim().isEmpty() && left.getId().equals(right.getId())) {
            return true;
        }
        if (left.getType() != right.getType()) {
            return false;
        }
        if (left.getUuid() != null && !left.getUuid().trim().isEmpty() && left.getUuid().equalsIgnoreCase(right.getUuid())) {
            return true;
        }
        return left.getSafeDisplayName().equalsIgnoreCase(right.getSafeDisplayName());
    }

    /**
     * Resets the three status texts for whichever account is active now, or the idle texts when
     * none is.
     */
    private void updateStatusForCurrentAccount() {
        AccountProfile activeAccount = launcherState.getActiveAccount().get();
        if (activeAccount == null) {
            launcherState.getFooterStatus().set("No account selected");
            launcherState.getAuthStatus().set("Idle");
            launcherState.getLauncherReadiness().set("Ready");
            return;
        }

        launcherState.getFooterStatus().set("Active account: " + activeAccount.getSafeDisplayName());
        launcherState.getAuthStatus().set(activeAccount.getTypeLabel() + " account ready");
        launcherState.getLauncherReadiness().set("Ready");
    }

    private void persistQuietly() {
        try {
            // Saves the whole list with the active account's id, or null when none is active; on
            // failure the in-memory state is kept and only the status texts change.
            accountStore.save(launcherState.getAccounts(), launcherState.getActiveAccount().get() == null ? null : launcherState.getActiveAccount().get().getId());
        } catch (IOException exception) {
            launcherState.getFooterStatus().set("Account storage could not be saved.");
            launcherState.getAuthStatus().set("Storage error");
            launcherState.getLauncherReadiness().set("Attention needed");
        }
    }
}
