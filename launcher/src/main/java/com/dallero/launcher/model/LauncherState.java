/*
 * Holds the launcher's UI model as JavaFX observable properties and lists that views can bind to
 * and other code can change. Several values are derived rather than set directly: listeners wired
 * in the constructor keep the account name in step with the active account, the server label in
 * step with server status and player count, and the RAM text in step with the RAM allocation.
 * Instances come only from demo(), because the constructor is private. LauncherPreferences.bind
 * later overwrites the RAM allocation and close-on-launch values from disk and saves any further
 * change to them.
 */
package com.dallero.launcher.model;

import com.dallero.launcher.account.AccountProfile;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Observable launcher model.
 */
public final class LauncherState {

    private final ObservableList<AccountProfile> accounts = FXCollections.observableArrayList();
    /**
     * Setting this to null resets accountName to "No account selected". Otherwise the constructor
     * listener takes the name from the profile's getSafeDisplayName.
     */
    private final ObjectProperty<AccountProfile> activeAccount = new SimpleObjectProperty<>();
    /**
     * Derived from activeAccount, so a direct set is overwritten the next time the active account
     * changes.
     */
    private final StringProperty accountName = new SimpleStringProperty("No account selected");
    private final StringProperty selectedVersion = new SimpleStringProperty("1.8.9");
    private final ObservableList<String> availableVersions = FXCollections.observableArrayList("1.8.9");
    private final StringProperty launcherTitle = new SimpleStringProperty("AITOCLIENT");
    private final StringProperty footerStatus = new SimpleStringProperty("No account selected");
    private final StringProperty authStatus = new SimpleStringProperty("Idle");
    private final StringProperty launcherReadiness = new SimpleStringProperty("Ready");
    /**
     * Derived text of ramAllocationGb, kept in sync by the constructor listener; for example 12
     * becomes "12GB".
     */
    private final StringProperty ramStatus = new SimpleStringProperty("8GB");
    /**
     * Nothing here limits the range. LauncherPreferences.bind clamps loaded values to 4..16 and
     * clamps what it saves, but the property itself can still hold any int.
     */
    private final IntegerProperty ramAllocationGb = new SimpleIntegerProperty(8);
    /**
     * Loaded from disk and written back on change by LauncherPreferences.bind.
     */
    private final BooleanProperty closeOnLaunch = new SimpleBooleanProperty(true);
    private final BooleanProperty authBusy = new SimpleBooleanProperty(false);
    private final BooleanProperty launchBusy = new SimpleBooleanProperty(false);
    private final BooleanProperty clientRunning = new SimpleBooleanProperty(false);
    private final StringProperty instanceDirectory = new SimpleStringProperty("Not prepared");

    // --- Server status ---
    private final ObjectProperty<ServerStatus> serverStatus = new SimpleObjectProperty<>(ServerStatus.UNKNOWN);
    private final IntegerProperty serverPlayerCount = new SimpleIntegerProperty(0);
    /**
     * Derived from serverStatus and serverPlayerCount by refreshServerStatusLabel. A direct set
     * lasts only until either of them changes.
     */
    private final StringProperty serverStatusLabel = new SimpleStringProperty("Server status unknown");

    // --- Update information ---
    private final StringProperty modVersion = new SimpleStringProperty("1.0.0");
    private final BooleanProperty modUpdateAvailable = new SimpleBooleanProperty(false);
    private final StringProperty pendingModVersion = new SimpleStringProperty("");
    private final BooleanProperty launcherUpdateAvailable = new SimpleBooleanProperty(false);
    private final StringProperty pendingLauncherVersion = new SimpleStringProperty("");
    private final StringProperty launcherVersion = new SimpleStringProperty("1.3.0");

    public enum ServerStatus { UNKNOWN, ONLINE, OFFLINE }

    private LauncherState() {
        activeAccount.addListener((observable, oldValue, newValue) ->
                accountName.set(newValue == null ? "No account selected" : newValue.getSafeDisplayName()));
        serverStatus.addListener((observable, oldValue, newValue) -> refreshServerStatusLabel());
        serverPlayerCount.addListener((observable, oldValue, newValue) -> refreshServerStatusLabel());
        // Computes the label from the current values once, so it stays correct even if the initial
        // status or count defaults are edited.
        refreshServerStatusLabel();
        ramAllocationGb.addListener((observable, oldValue, newValue) -> {
            // A null value falls back to 8, and values below 1 display as 1; for example 0 or -3
            // both give "1GB".
            int gb = newValue == null ? 8 : Math.max(1, newValue.intValue());
            ramStatus.set(gb + "GB");
        });
        // Change listeners do not fire for the starting value, so the initial text is set here;
        // the default of 8 gives "8GB".
        ramStatus.set(Math.max(1, ramAllocationGb.get()) + "GB");
    }

    /**
     * The only way to get an instance. Each call returns a fresh, independent state holding the
     * defaults above.
     */
    public static LauncherState demo() {
        return new LauncherState();
    }

    public ObservableList<AccountProfile> getAccounts() {
        return accounts;
    }

    public ObjectProperty<AccountProfile> getActiveAccount() {
        return activeAccount;
    }

    public StringProperty getAccountName() {
        return accountName;
    }

    public StringProperty getSelectedVersion() {
        return selectedVersion;
    }

    public ObservableList<String> getAvailableVersions() {
        return availableVersions;
    }

    public StringProperty getLauncherTitle() {
        return launcherTitle;
    }

    public StringProperty getFooterStatus() {
        return footerStatus;
    }

    public StringProperty getAuthStatus() {
        return authStatus;
    }

    public StringProperty getLauncherReadiness() {
        return launcherReadiness;
    }

    public StringProperty getRamStatus() {
        return ramStatus;
    }

    public IntegerProperty getRamAllocationGb() {
        return ramAllocationGb;
    }

    public BooleanProperty getCloseOnLaunch() {
        return closeOnLaunch;
    }

    public BooleanProperty getAuthBusy() {
        return authBusy;
    }

    public BooleanProperty getLaunchBusy() {
        return launchBusy;
    }

    public BooleanProperty getClientRunning() {
        return clientRunning;
    }

    public StringProperty getInstanceDirectory() {
        return instanceDirectory;
    }

    public ObjectProperty<ServerStatus> getServerStatus() {
        return serverStatus;
    }

    public IntegerProperty getServerPlayerCount() {
        return serverPlayerCount;
    }

    public StringProperty getServerStatusLabel() {
        return serverStatusLabel;
    }

    public StringProperty getModVersion() {
        return modVersion;
    }

    public BooleanProperty getModUpdateAvailable() {
        return modUpdateAvailable;
    }

    public StringProperty getPendingModVersion() {
        return pendingModVersion;
    }

    public BooleanProperty getLauncherUpdateAvailable() {
        return launcherUpdateAvailable;
    }

    public StringProperty getPendingLauncherVersion() {
        return pendingLauncherVersion;
    }

    public StringProperty getLauncherVersion() {
        return launcherVersion;
    }

    private void refreshServerStatusLabel() {
        ServerStatus status = serverStatus.get();
        // serverStatus may be set to null. Treating null as UNKNOWN keeps the switch below from
        // throwing a NullPointerException.
        if (status == null) {
            status = ServerStatus.UNKNOWN;
        }
        switch (status) {
            case ONLINE -> {
                // Negative counts are clamped to 0. Zero players gives the plain online text, 1
                // gives the singular "player", and 3 gives "3 players".
                int players = Math.max(0, serverPlayerCount.get());
                serverStatusLabel.set(players == 0
                        ? "play.mc-server.example online"
                        : "play.mc-server.example  " + players + (players == 1 ? " player" : " players"));
            }
            case OFFLINE -> serverStatusLabel.set("play.mc-server.example offline");
            // Reached only for UNKNOWN, including a null status mapped to UNKNOWN above.
            default -> serverStatusLabel.set("Server status unknown");
        }
    }
}
