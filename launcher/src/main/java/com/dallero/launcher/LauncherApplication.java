/*
 * Runs the JavaFX launcher: start() builds the shared LauncherState, reads the bundled mod
 * version, binds the Forge launch service, shows the home screen, initializes accounts and then
 * starts two daemon threads, one for the launcher self-update and one for the mod manifest. Each
 * background thread hands its results to the FX thread through Platform.runLater, and those
 * handlers write footer text only while launchBusy is false, so launch progress messages are not
 * overwritten. Pressing Play either installs Forge and binds again (when the binding failed and
 * the service field is null) or runs the launch as a background Task. A watcher thread then waits
 * for the game process to exit and restores the window and status. configureForgeBinding must run
 * before startBackgroundUpdateChecks, because the manifest thread reads the services it creates.
 */
package com.dallero.launcher;

import com.dallero.launcher.account.AccountManager;
import com.dallero.launcher.account.AccountProfile;
import com.dallero.launcher.auth.microsoft.MicrosoftAuthException;
import com.dallero.launcher.distribution.DistributionManifest;
import com.dallero.launcher.distribution.DistributionManifestService;
import com.dallero.launcher.distribution.ModSyncService;
import com.dallero.launcher.launch.ForgeClientLaunchService;
import com.dallero.launcher.launch.MinecraftForgeInstaller;
import com.dallero.launcher.model.LauncherPreferences;
import com.dallero.launcher.model.LauncherState;
import com.dallero.launcher.screen.LauncherHomeScreen;
import com.dallero.launcher.screen.ScreenNavigator;
import com.dallero.launcher.ui.dialog.ForgeInstallDialog;
import com.dallero.launcher.ui.theme.ThemeStyles;
import com.dallero.launcher.update.LauncherUpdateService;
import com.dallero.launcher.update.SemVer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

public final class LauncherApplication extends Application {

    /**
     * Created in start() after the bundled mod version is seeded; stop() checks it for null
     * because start may fail before this assignment.
     */
    private AccountManager accountManager;
    private LauncherState launcherState;
    private LauncherPreferences launcherPreferences;
    /**
     * A null value means binding failed (for example Forge is missing); launchForgeClient treats
     * null as "install Forge first".
     */
    private ForgeClientLaunchService forgeClientLaunchService;
    private LauncherUpdateService launcherUpdateService;
    /**
     * Both the manifest service and the mod sync service are created, and created again, inside
     * configureForgeBinding, so each successful or partial rebind replaces them with new
     * instances.
     */
    private DistributionManifestService distributionManifestService;
    private ModSyncService modSyncService;
    /**
     * Kept so dialogs can be owned by the main window and so the window can be hidden during play
     * and shown again when the client exits.
     */
    private Stage primaryStage;

    @Override
    public void start(final Stage primaryStage) {
        try {
            // The field is stored first because later steps, including update prompts, use it as a
            // dialog owner.
            this.primaryStage = primaryStage;
            launcherState = LauncherState.demo();
            launcherPreferences = new LauncherPreferences();
            launcherPreferences.bind(launcherState);
            // A first instance directory so the property is never empty; configureForgeBinding
            // overwrites it with the binding's directory when binding succeeds.
            launcherState.getInstanceDirectory().set(launcherHomeDirectory().toString());
            // Seed the mod version from the bundled jar so the home screen has
            // something useful before the distribution manifest arrives.
            seedBundledModVersion();

            // Built after preferences are bound, but initialize() is called only once the window
            // is visible.
            accountManager = new AccountManager(launcherState);

            // Bind the forge-client launch service eagerly so the home screen can
            // show the supported Forge version. The expensive install step is only
            // kicked off on Play if the install is missing.
            configureForgeBinding();

            final ScreenNavigator navigator = new ScreenNavigator();
            final LauncherHomeScreen homeScreen = new LauncherHomeScreen(launcherState, accountManager);
            homeScreen.setOnPlayRequested(new Runnable() {
                @Override
                public void run() {
                    launchForgeClient();
                }
            });
            navigator.showImmediately(homeScreen);

            // The initial size of 1336x859 is larger than the 1180x760 minimum set below, so the
            // window opens above its lower bound.
            final Scene scene = new Scene(navigator, 1336, 859);
            ThemeStyles.apply(scene);

            primaryStage.setTitle("AitoClient Launcher");
            primaryStage.setScene(scene);
            // Allow resizing, but keep a comfortable minimum so the layout never
            // collapses into unreadable content.
            primaryStage.setMinWidth(1180);
            primaryStage.setMinHeight(760);
            primaryStage.show();

            // Runs after show(), so any account loading happens with the window already painted.
            accountManager.initialize();

            // Kick off the launcher self-update check and the mod manifest
            // pre-fetch in the background so neither blocks first paint.
            startBackgroundUpdateChecks();
        } catch (Throwable throwable) {
            // The failure is logged, then rethrown so the JavaFX runtime still sees the startup
            // failure instead of a blank window.
            LauncherDiagnostics.reportFatal("Launcher UI startup failed.", throwable);
            throw throwable;
        }
    }

    @Override
    public void stop() {
        // stop() can run after a start() that failed before the account manager was created, hence
        // the null check.
        if (accountManager != null) {
            accountManager.shutdown();
        }
    }

    /**
     * Package-level entry point; Application.launch blocks the calling thread until the JavaFX
     * application exits.
     */
    static void launchUi(final String[] args) {
        launch(args);
    }

    // ---------------------------------------------------------------------
    //  Update orchestration
    // ---------------------------------------------------------------------

    /**
     * Kicks off two background tasks the moment the launcher window appears.
     *
     * <ol>
     *   <li>{@link LauncherUpdateService#check()} looks for a launcher update;
     *       the outcome is applied on the FX thread and may prompt for a
     *       restart.</li>
     *   <li>{@link DistributionManifestService#refresh()} fetches the latest
     *       manifest, records whether a newer AitoClient mod build is
     *       available and, if so, pre-fetches it via
     *       {@link ModSyncService#ensureUpToDate}.</li>
     * </ol>
     */
    private void startBackgroundUpdateChecks() {
        // The current version is read synchronously on the FX thread, so the version label is
        // filled before the background check reports anything.
        launcherUpdateService = new LauncherUpdateService();
        final SemVer current = launcherUpdateService.readCurrentVersion();
        // When the version cannot be read, the launcher version property keeps whatever value
        // LauncherState.demo() gave it.
        if (current != null) {
            launcherState.getLauncherVersion().set(current.canonical());
        }

        // The network check runs off the FX thread; only applying the outcome goes back to the FX
        // thread. Being a daemon thread, it does not keep the JVM alive if the user closes the
        // launcher mid-check.
        final Thread checker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final LauncherUpdateService.UpdateOutcome outcome = launcherUpdateService.check();
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            applyLauncherUpdateOutcome(outcome);
                        }
                    });
                } catch (Throwable throwable) {
                    // Any failure, network errors included, is only logged; the launcher update
                    // flag is left unchanged.
                    LauncherDiagnostics.log("Launcher update background check failed.", throwable);
                }
            }
        }, "aitoclient-launcher-update-check");
        checker.setDaemon(true);
        checker.start();

        // Pre-fetch the mod manifest + sync status so the home screen shows
        // "Update available" without the user clicking anything.
        final Thread modPoller = new Thread(new Runnable() {
            @Override
            public void run() {
                // Null when configureForgeBinding failed before creating the manifest service; in
                // that case no manifest is fetched and no footer text is shown.
                if (distributionManifestService == null) return;
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        // Checked on the FX thread at the moment the message is applied, not when
                        // it was queued, so a launch started in between wins the footer.
                        if (!launcherState.getLaunchBusy().get()) {
                            launcherState.getFooterStatus().set("Checking for client updates...");
                        }
                    }
                });
                DistributionManifest manifest = null;
                try {
                    manifest = distributionManifestService.refresh();
                } catch (Throwable throwable) {
                    LauncherDiagnostics.log("Distribution manifest refresh failed at startup.", throwable);
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            if (!launcherState.getLaunchBusy().get()) {
                                launcherState.getFooterStatus().set("Could not reach update server. Using bundled client.");
                            }
                        }
                    });
                    // Returning here skips both applying a manifest and prefetching, so the mod
                    // version from the bundled jar stays in effect.
                    return;
                }
                final DistributionManifest finalManifest = manifest;
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        // Only the availability flags are queued for the FX thread here; the
                        // prefetch below runs right away on this poller thread, so the two can
                        // overlap.
                        applyDistributionManifest(finalManifest);
                    }
                });
                // Download a newer mod build in the background if one exists.
                prefetchModUpdateIfNeeded(finalManifest);
            }
        }, "aitoclient-distribution-manifest-prefetch");
        modPoller.setDaemon(true);
        modPoller.start();
    }

    /**
     * Runs from the background poller thread. Compares the manifest's mod
     * version against the installed version and, if newer, fetches the new
     * jar through {@link ModSyncService#ensureUpToDate}. Progress is surfaced
     * to the footer, but Play is never blocked on this. If anything goes wrong
     * the sync is retried when the user presses Play.
     */
    private void prefetchModUpdateIfNeeded(final DistributionManifest manifest) {
        // Nothing to compare or download without a manifest, a mod entry, a non-empty version and
        // URL, and a sync service; in that case it returns without changing the footer.
        if (manifest == null || manifest.mod == null
                || manifest.mod.version.isEmpty() || manifest.mod.url.isEmpty()
                || modSyncService == null) {
            return;
        }
        final SemVer remote = SemVer.parse(manifest.mod.version);
        // The installed version comes from LauncherState, which holds the bundled-jar version
        // seeded at startup or the version from a later sync.
        final SemVer current = SemVer.parse(launcherState.getModVersion().get());
        // An unparsable remote version stops the prefetch silently, with no footer message.
        if (remote == null) return;
        // An empty or unparsable installed version counts as outdated; for example a current value
        // of "" parses to null, so any valid remote triggers a download, and remote 1.10.0 against
        // current 1.9.2 is newer as well.
        final boolean newer = current == null || remote.isNewerThan(current);
        if (!newer) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    if (!launcherState.getLaunchBusy().get()) {
                        launcherState.getFooterStatus().set("Client up to date on " + remote.canonical() + ".");
                    }
                }
            });
            return;
        }
        // A separate final alias of the remote version, used by the FX runnables below for their
        // messages.
        final SemVer pending = remote;
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                if (!launcherState.getLaunchBusy().get()) {
                    launcherState.getFooterStatus().set("Downloading client update " + pending.canonical() + "...");
                }
            }
        });

        // The bundled jar path is handed to the sync service, which decides whether a download is
        // needed.
        Path bundled = ForgeClientLaunchService.locateBundledAitoClientJarPublic();
        final ModSyncService.SyncResult result;
        // The sync blocks this poller thread, not the FX thread, so Play stays usable while the
        // download runs.
        try {
            result = modSyncService.ensureUpToDate(bundled);
        } catch (Throwable throwable) {
            LauncherDiagnostics.log("Background mod update prefetch failed.", throwable);
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    if (!launcherState.getLaunchBusy().get()) {
                        launcherState.getFooterStatus().set("Client update " + pending.canonical() + " download failed. Will retry on Play.");
                    }
                }
            });
            // After a failure the mod version and pending flags stay as applyDistributionManifest
            // set them, so the home screen still shows the update as available.
            return;
        }

        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // A null result leaves state and footer untouched.
                if (result == null) return;
                switch (result.state) {
                    // The flags are cleared only when the result names the new version; without
                    // one the footer falls back to the manifest's version, for example "Client
                    // updated to 1.10.0.".
                    case UPDATED:
                        if (result.modVersion != null) {
                            launcherState.getModVersion().set(result.modVersion.canonical());
                            launcherState.getModUpdateAvailable().set(false);
                            launcherState.getPendingModVersion().set("");
                        }
                        if (!launcherState.getLaunchBusy().get()) {
                            launcherState.getFooterStatus().set("Client updated to "
                                    + (result.modVersion == null ? pending.canonical() : result.modVersion.canonical()) + ".");
                        }
                        break;
                    // Even when already current, the installed version is taken from the result,
                    // which can correct a value seeded from the bundled jar.
                    case UP_TO_DATE:
                        if (result.modVersion != null) {
                            launcherState.getModVersion().set(result.modVersion.canonical());
                        }
                        if (!launcherState.getLaunchBusy().get()) {
                            launcherState.getFooterStatus().set("Client up to date on "
                                    + (result.modVersion == null ? pending.canonical() : result.modVersion.canonical()) + ".");
                        }
                        break;
                    // Every other sync state is reported as a staging failure; the flags are left
                    // as they are so the next Play attempts the sync again.
                    default:
                        if (!launcherState.getLaunchBusy().get()) {
                            launcherState.getFooterStatus().set("Client update " + pending.canonical() + " could not be staged. Will retry on Play.");
                        }
                        break;
                }
            }
        });
    }

    /**
     * Runs on the FX thread and only sets flags; no download happens here. An empty or unparsable
     * remote version leaves the existing flags untouched.
     */
    private void applyDistributionManifest(final DistributionManifest manifest) {
        if (manifest == null || manifest.mod == null || manifest.mod.version.isEmpty()) return;
        final SemVer remoteMod = SemVer.parse(manifest.mod.version);
        if (remoteMod == null) return;
        final SemVer currentMod = SemVer.parse(launcherState.getModVersion().get());
        // Plain string compare cannot be used - we need semantic comparison so
        // "1.10.0" sorts after "1.9.2" (which string compare gets wrong).
        if (currentMod == null || remoteMod.isNewerThan(currentMod)) {
            launcherState.getModUpdateAvailable().set(true);
            launcherState.getPendingModVersion().set(remoteMod.canonical());
        } else {
            launcherState.getModUpdateAvailable().set(false);
            launcherState.getPendingModVersion().set("");
        }
    }

    /**
     * Runs on the FX thread. A FAILED check is only logged and leaves the availability flag as it
     * was; every state other than STAGED or FAILED clears the flag.
     */
    private void applyLauncherUpdateOutcome(LauncherUpdateService.UpdateOutcome outcome) {
        if (outcome == null) return;
        switch (outcome.state) {
            case STAGED:
                launcherState.getLauncherUpdateAvailable().set(true);
                if (outcome.remote != null) {
                    launcherState.getPendingLauncherVersion().set(outcome.remote.canonical());
                }
                // With no remote version the footer still reads as "Launcher update ... ready.",
                // just without the version text.
                launcherState.getFooterStatus().set("Launcher update " + (outcome.remote == null ? "" : outcome.remote.canonical()) + " ready.");
                promptForLauncherRestart(outcome);
                break;
            case FAILED:
                LauncherDiagnostics.log("Launcher update check failed: " + outcome.message);
                break;
            default:
                launcherState.getLauncherUpdateAvailable().set(false);
                break;
        }
    }

    /**
     * Shows a dialog asking the user whether to restart the launcher now
     * (which applies the staged update) or defer until later. Choosing
     * "Later" leaves the staged file in place.
     */
    private void promptForLauncherRestart(final LauncherUpdateService.UpdateOutcome outcome) {
        // Only a staged outcome with a jar on disk and a live update service can be applied, so
        // every other case returns without a dialog.
        if (outcome == null
                || outcome.state != LauncherUpdateService.UpdateOutcome.State.STAGED
                || outcome.stagedJar == null
                || launcherUpdateService == null) {
            return;
        }
        // The dialog is queued as its own FX event instead of being opened inside the
        // update-outcome handler that called this method.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                final String pending = outcome.remote == null ? "" : outcome.remote.canonical();
                final String header = pending.isEmpty()
                        ? "An AitoClient launcher update is ready to install."
                        : "AitoClient launcher " + pending + " is ready to install.";
                // The body text depends only on the asset type; any type other than INSTALLER gets
                // the jar-swap wording.
                final String body = outcome.assetType == LauncherUpdateService.AssetType.INSTALLER
                        ? "Restarting now will run the installer in the background and reopen the launcher when it's done."
                        : "Restarting now will swap in the new launcher jar and reopen.";

                final Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                alert.setTitle("AitoClient Launcher Update");
                alert.setHeaderText(header);
                alert.setContentText(body);

                // Custom-styled restart button. JavaFX exposes pane.lookupButton(buttonType)
                // so we own the restart button type instance and can style it directly.
                final ButtonType restart = new ButtonType("Restart now", ButtonBar.ButtonData.LEFT);
                final ButtonType later = new ButtonType("Later", ButtonBar.ButtonData.CANCEL_CLOSE);
                // setAll replaces the confirmation alert's default OK and Cancel buttons, so only
                // these two appear.
                alert.getButtonTypes().setAll(restart, later);
                if (primaryStage != null) {
                    alert.initOwner(primaryStage);
                }
                // Owner and stage style are applied before showAndWait, because JavaFX does not
                // allow initOwner or initStyle once a dialog has been shown.
                styleAsLauncherDialog(alert, false);

                // Grab the restart Button, mark it default + apply brand style.
                Node restartNode = alert.getDialogPane()
                        .lookupButton(restart);
                // lookupButton returns a plain Node, so the cast is guarded; if no Button is found
                // the dialog still works, just without the default and style markers.
                if (restartNode instanceof Button) {
                    final Button restartButton = (Button) restartNode;
                    restartButton.setDefaultButton(true);
                    // The contains check stops the style class from being added twice.
                    if (!restartButton.getStyleClass().contains("restart-button")) {
                        restartButton.getStyleClass().add("restart-button");
                    }
                }

                // showAndWait blocks inside a nested event loop; "Later" or closing the dialog
                // applies nothing, so the staged file stays where it is.
                alert.showAndWait().ifPresent(new Consumer<ButtonType>() {
                    @Override
                    public void accept(ButtonType chosen) {
                        if (chosen == restart) {
                            applyLauncherUpdateAndExit(outcome);
                        }
                    }
                });
            }
        });
    }

    /**
     * Applies the launcher's own styling to an {@link Alert}: a transparent,
     * draggable stage with the theme stylesheets and dialog style classes.
     *
     * <p>{@code error} adds the error style class for failure dialogs.</p>
     */
    private void styleAsLauncherDialog(final Alert alert, boolean error) {
        // Must be called before the alert is shown, since initStyle cannot be changed after the
        // stage is visible.
        if (alert == null) return;
        alert.initStyle(StageStyle.TRANSPARENT);
        final DialogPane pane = alert.getDialogPane();
        if (pane == null) return;
        // setAll replaces any stylesheets already on the pane with the theme's own list.
        pane.getStylesheets().setAll(ThemeStyles.stylesheets());
        if (!pane.getStyleClass().contains("update-prompt-dialog-pane")) {
            pane.getStyleClass().add("update-prompt-dialog-pane");
        }
        if (error && !pane.getStyleClass().contains("update-prompt-error-pane")) {
            pane.getStyleClass().add("update-prompt-error-pane");
        }
        // Make the scene transparent so only the styled DialogPane is visible.
        // The Alert already placed the pane in its scene at construction; the
        // listener on the scene property covers any later scene.
        if (pane.getScene() != null) {
            pane.getScene().setFill(Color.TRANSPARENT);
        }
        // Each call adds a new listener; the alert's current scene was already filled above, so
        // this only matters if the pane is moved to another scene.
        pane.sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (newScene == null) return;
            newScene.setFill(Color.TRANSPARENT);
        });
        // Allow the transparent stage to be dragged via the dialog pane.
        final double[] dragDelta = new double[2];
        pane.setOnMousePressed(e -> {
            Window w = pane.getScene().getWindow();
            if (w instanceof Stage) {
                Stage stage = (Stage) w;
                // The offset is the stage position minus the press point: a stage at x=500 pressed
                // at screen x=620 gives -120, and dragging to 700 then moves the stage to x=580.
                dragDelta[0] = stage.getX() - e.getScreenX();
                dragDelta[1] = stage.getY() - e.getScreenY();
            }
        });
        pane.setOnMouseDragged(e -> {
            Window w = pane.getScene().getWindow();
            if (w instanceof Stage) {
                Stage stage = (Stage) w;
                stage.setX(e.getScreenX() + dragDelta[0]);
                stage.setY(e.getScreenY() + dragDelta[1]);
            }
        });
    }

    /**
     * Runs on the FX thread from the dialog's choice. On failure it shows an error and returns,
     * leaving the launcher open; on success it pauses briefly and then ends the process.
     */
    private void applyLauncherUpdateAndExit(LauncherUpdateService.UpdateOutcome outcome) {
        try {
            launcherState.getFooterStatus().set("Applying launcher update...");
            launcherUpdateService.applyStagedUpdate(outcome);
        } catch (Throwable throwable) {
            LauncherDiagnostics.log("Failed to apply staged launcher update.", throwable);
            launcherState.getFooterStatus().set("Launcher update could not be applied automatically. The staged file is still under ~/.aitoclient/updates/pending/.");
            Alert error = new Alert(Alert.AlertType.ERROR);
            error.setTitle("AitoClient Launcher Update");
            error.setHeaderText("Could not apply the launcher update.");
            // Some exceptions have no message, so the class name is shown instead of the text
            // "null".
            error.setContentText(throwable.getMessage() == null ? throwable.getClass().getSimpleName() : throwable.getMessage());
            if (primaryStage != null) {
                error.initOwner(primaryStage);
            }
            styleAsLauncherDialog(error, true);
            error.showAndWait();
            return;
        }
        // Brief pause before shutting the JVM down.
        try {
            Thread.sleep(400L);
        } catch (InterruptedException ignored) {
            // The interrupt flag is set again so the interruption is not lost; shutdown goes ahead
            // either way.
            Thread.currentThread().interrupt();
        }
        // Platform.exit ends the FX runtime, and System.exit(0) then stops the JVM even if
        // non-daemon threads are still running.
        Platform.exit();
        System.exit(0);
    }

    // ---------------------------------------------------------------------
    // Forge installation prompt
    // ---------------------------------------------------------------------

    private void configureForgeBinding() {
        // Called at startup and again after a successful Forge install. On success it publishes
        // the single supported version and its instance directory; on any exception the service
        // field is set to null.
        try {
            forgeClientLaunchService = new ForgeClientLaunchService();
            distributionManifestService = new DistributionManifestService();
            // The sync service wraps this manifest service, and the launch service is given it, so
            // launches and the background prefetch both go through a sync service.
            modSyncService = new ModSyncService(distributionManifestService);
            forgeClientLaunchService.setModSyncService(modSyncService);
            String supportedVersion = forgeClientLaunchService.getBinding().getSupportedVersion();
            // The version list always holds exactly one entry, the version the binding supports,
            // and that entry is also selected.
            launcherState.getAvailableVersions().setAll(Collections.singletonList(supportedVersion));
            launcherState.getSelectedVersion().set(supportedVersion);
            launcherState.getInstanceDirectory().set(
                    forgeClientLaunchService.getBinding().resolveInstanceDirectory(supportedVersion).toString());
        } catch (Exception exception) {
            // Binding failed (e.g. Forge is not installed yet). Surface a friendly
            // availability message instead of a failed-startup error; Play will
            // offer to download Forge.
            forgeClientLaunchService = null;
            launcherState.getLauncherReadiness().set("Ready to install");
            launcherState.getFooterStatus().set("Press Play to download Minecraft 1.8.9 + Forge.");
            LauncherDiagnostics.log("Forge client binding deferred until first Play click: "
                    + (exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage()));
        }
    }

    private static Path launcherHomeDirectory() {
        return LauncherPaths.home();
    }

    /**
     * Walks the {@code bundle-runtime} tree looking for AitoClient mod jars
     * ({@code aitoclient-<version>.jar} inside a {@code client} directory)
     * and, if found, populates {@link LauncherState#getModVersion()} with the
     * highest version. This gives the home screen a mod version before the
     * launcher has talked to the manifest service.
     */
    private void seedBundledModVersion() {
        // Any failure, including an unreadable directory tree, is caught below and only logged, so
        // startup goes on without a seeded version.
        try {
            Path bundleRuntime = LauncherPaths.resolve("bundle-runtime");
            if (!Files.isDirectory(bundleRuntime)) return;
            // The walk is limited to six levels below bundle-runtime, and try-with-resources
            // closes the directory stream.
            try (Stream<Path> stream = Files.walk(bundleRuntime, 6)) {
                // Pick the highest-versioned mod jar present.
                String winnerVersion = null;
                Path winner = null;
                // A method reference cast to Iterable lets the walk's stream be used in a for-each
                // loop, so the loop can skip entries with continue.
                for (Path candidate : (Iterable<Path>) stream::iterator) {
                    if (!Files.isRegularFile(candidate)) continue;
                    // The name is lower-cased, so "AitoClient-1.2.0.JAR" matches too; the parent
                    // folder check below is still case-sensitive.
                    String name = candidate.getFileName().toString().toLowerCase(Locale.ROOT);
                    if (!name.startsWith("aitoclient-") || !name.endsWith(".jar")) continue;
                    Path parent = candidate.getParent();
                    if (parent == null || !"client".equals(parent.getFileName().toString())) continue;
                    // Removes the prefix and extension, so "aitoclient-1.2.0.jar" yields "1.2.0".
                    String version = name.substring("aitoclient-".length(), name.length() - ".jar".length());
                    SemVer parsed = SemVer.parse(version);
                    if (parsed == null) continue;
                    // The stored winner is parsed again from its canonical form for each
                    // comparison; with 1.2.0 and 1.10.0 both present, 1.10.0 wins no matter which
                    // the walk finds first.
                    if (winnerVersion == null || parsed.isNewerThan(SemVer.parse(winnerVersion))) {
                        winnerVersion = parsed.canonical();
                        winner = candidate;
                    }
                }
                if (winnerVersion != null) {
                    launcherState.getModVersion().set(winnerVersion);
                    LauncherDiagnostics.log("Seeded mod version from bundled jar: " + winner);
                }
            }
        } catch (Throwable throwable) {
            LauncherDiagnostics.log("Failed to seed mod version from bundled jar.", throwable);
        }
    }

    /**
     * Runs on the FX thread from the Play handler; the busy check makes repeated clicks while an
     * install or launch is running do nothing.
     */
    private void launchForgeClient() {
        if (launcherState == null || launcherState.getLaunchBusy().get()) {
            return;
        }
        if (forgeClientLaunchService == null) {
            installForgeAndRetry();
            return;
        }
        continueLaunchAfterBinding();
    }

    /**
     * The busy flag is set before the dialog opens so Play is ignored during the install; the
     * completion handler clears it, and the launch path sets it again if the launch goes ahead.
     */
    private void installForgeAndRetry() {
        Path minecraftRoot = MinecraftForgeInstaller.defaultMinecraftRoot();
        launcherState.getLaunchBusy().set(true);
        launcherState.getLauncherReadiness().set("Installing");
        launcherState.getFooterStatus().set("Downloading Minecraft 1.8.9 + Forge...");

        ForgeInstallDialog dialog = new ForgeInstallDialog(primaryStage, minecraftRoot);
        dialog.showAndInstall(new ForgeInstallDialog.CompletionHandler() {
            @Override
            public void onComplete(boolean success, String errorMessage) {
                launcherState.getLaunchBusy().set(false);
                if (!success) {
                    launcherState.getLauncherReadiness().set("Attention needed");
                    launcherState.getFooterStatus()
                            .set("Install failed" + (errorMessage == null ? "." : ": " + errorMessage));
                    return;
                }
                launcherState.getLauncherReadiness().set("Ready");
                launcherState.getFooterStatus().set("Forge 1.8.9 installed. Launching...");
                // Re-bind now that Forge is installed.
                configureForgeBinding();
                if (forgeClientLaunchService == null) {
                    launcherState.getLauncherReadiness().set("Attention needed");
                    launcherState.getFooterStatus()
                            .set("Forge installed but the launcher could not detect it. Restart the launcher and press Play.");
                    return;
                }
                continueLaunchAfterBinding();
            }
        });
    }

    /**
     * Needs a bound launch service. The session refresh and the launch itself run on a background
     * Task, and its success and failure handlers update state on the FX thread.
     */
    private void continueLaunchAfterBinding() {
        AccountProfile activeAccount = launcherState.getActiveAccount().get();
        // This return comes before the busy flag is set, so Play can be pressed again once the
        // user signs in.
        if (activeAccount == null) {
            launcherState.getLauncherReadiness().set("Sign in required");
            launcherState.getFooterStatus().set("Sign in via the account button (top right) to play.");
            LauncherDiagnostics.log("Play pressed with no active account; aborting launch and surfacing sign-in prompt.");
            return;
        }
        // The account list is copied on the FX thread, so the background task never reads the
        // observable list while the UI may be changing it.
        final List<AccountProfile> allAccounts = new ArrayList<AccountProfile>(launcherState.getAccounts());

        final Task<ForgeClientLaunchService.LaunchSession> launchTask = new Task<ForgeClientLaunchService.LaunchSession>() {
            @Override
            protected ForgeClientLaunchService.LaunchSession call() throws Exception {
                updateMessage("Verifying Microsoft session...");
                // The refreshed account may differ from the one checked above, and the refreshed
                // one is passed to the launch in both account positions.
                AccountProfile launchAccount = accountManager.ensureFreshSessionForLaunch();
                if (launchAccount == null) {
                    throw new IllegalStateException("No account available to launch with.");
                }
                // Selected version and RAM setting are read from the task's thread at run time,
                // not captured before the task starts.
                return forgeClientLaunchService.launch(
                        launcherState.getSelectedVersion().get(),
                        launchAccount,
                        launcherState.getRamStatus().get(),
                        allAccounts,
                        launchAccount);
            }
        };

        // The busy flag stays true for the whole time the client runs; only the failure handler or
        // the exit monitor clears it.
        launcherState.getLaunchBusy().set(true);
        launcherState.getLauncherReadiness().set("Launching");
        launcherState.getFooterStatus().set("Preparing dedicated forge-client instance...");

        // Task success handlers run on the FX thread, so state can be changed directly here.
        launchTask.setOnSucceeded(event -> {
            ForgeClientLaunchService.LaunchSession session = launchTask.getValue();
            launcherState.getInstanceDirectory().set(session.getInstanceDirectory().toString());
            launcherState.getLauncherReadiness().set("Client running");
            launcherState.getClientRunning().set(true);
            launcherState.getFooterStatus().set("forge-client launched from " + session.getInstanceDirectory().getFileName());

            // Reflect the freshly-synced mod version on the home screen + clear any
            // "update available" flag.
            ModSyncService.SyncResult sync = forgeClientLaunchService.getLastSyncResult();
            // The home screen takes the mod version from the sync done during this launch; the
            // update flags are cleared only for UPDATED or UP_TO_DATE results.
            if (sync != null && sync.modVersion != null) {
                launcherState.getModVersion().set(sync.modVersion.canonical());
                if (sync.state == ModSyncService.SyncResult.State.UPDATED
                        || sync.state == ModSyncService.SyncResult.State.UP_TO_DATE) {
                    launcherState.getModUpdateAvailable().set(false);
                    launcherState.getPendingModVersion().set("");
                }
            }

            if (launcherState.getCloseOnLaunch().get() && primaryStage != null) {
                // Hiding the only window would otherwise end the JavaFX application, and with it
                // the monitor that brings the window back.
                Platform.setImplicitExit(false);
                primaryStage.hide();
            }
            // The monitor is started after any hiding, so it is the step that shows the window
            // again and turns implicit exit back on.
            monitorLaunchSession(session);
        });
        launchTask.setOnFailed(event -> {
            launcherState.getLaunchBusy().set(false);
            Throwable failure = launchTask.getException();
            LauncherDiagnostics.log("forge-client launch failed.", failure);
            // Any failure whose message contains "refresh" in any case is treated as an expired
            // session, as is any Microsoft auth exception.
            boolean authFailure = failure instanceof MicrosoftAuthException
                    || (failure != null && failure.getMessage() != null
                    && failure.getMessage().toLowerCase().contains("refresh"));
            if (authFailure) {
                launcherState.getLauncherReadiness().set("Sign in required");
                launcherState.getFooterStatus().set("Your Microsoft session expired. Re-sign in via the account button (top right) to play.");
            } else {
                launcherState.getLauncherReadiness().set("Attention needed");
                launcherState.getFooterStatus().set(failure == null || failure.getMessage() == null
                        ? "forge-client launch failed." : failure.getMessage());
            }
        });

        // A daemon thread, so an unfinished launch does not keep the JVM running after the
        // launcher exits.
        Thread launcherThread = new Thread(launchTask, "aitoclient-forge-client-launch");
        launcherThread.setDaemon(true);
        launcherThread.start();
    }

    /**
     * Blocks a daemon thread on the game process; an interrupt counts as exit code -1. The active
     * process is cleared in finally, so it is released even when the wait is interrupted.
     */
    private void monitorLaunchSession(final ForgeClientLaunchService.LaunchSession session) {
        Thread watcher = new Thread(new Runnable() {
            @Override
            public void run() {
                int exitCode;
                try {
                    exitCode = session.waitForExit();
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                    exitCode = -1;
                } finally {
                    forgeClientLaunchService.clearActiveProcess(session);
                }
                final int finalExitCode = exitCode;
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        launcherState.getLaunchBusy().set(false);
                        launcherState.getClientRunning().set(false);
                        // Only exit code 0 counts as a clean close; for example code 1 gives
                        // "forge-client exited with code 1. See <log file name>.".
                        if (finalExitCode == 0) {
                            launcherState.getLauncherReadiness().set("Ready");
                            launcherState.getFooterStatus().set("forge-client closed. Instance data is still available.");
                        } else {
                            launcherState.getLauncherReadiness().set("Attention needed");
                            launcherState.getFooterStatus()
                                    .set("forge-client exited with code " + finalExitCode + ". See "
                                            + session.getLogFile().getFileName() + ".");
                        }
                        // Shows the window again if close-on-launch hid it, and brings it to the
                        // front.
                        if (primaryStage != null && !primaryStage.isShowing()) {
                            primaryStage.show();
                            primaryStage.toFront();
                        }
                        // Restores the default set aside before hiding, so closing the window once
                        // more ends the application.
                        Platform.setImplicitExit(true);
                    }
                });
            }
        }, "aitoclient-forge-client-monitor");
        watcher.setDaemon(true);
        watcher.start();
    }
}
