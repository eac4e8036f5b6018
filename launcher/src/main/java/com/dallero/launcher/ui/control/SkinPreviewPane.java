/*
 * Shows the active account's skin in a model view, with the account name, a load status, the
 * version, and buttons to refresh the skin or reset the view. Each skin load runs in a background
 * Task on a daemon thread. The constructor and every change of the active account start a new
 * load, and a load still running is cancelled first. The success and failure handlers run on the
 * JavaFX thread. They give the model view a skin, reset the view, and write the status text into
 * skinStatus, which the subtitle label shows next to the version.
 */
package com.dallero.launcher.ui.control;

import com.dallero.launcher.account.AccountProfile;
import com.dallero.launcher.ui.skin.MinecraftSkin;
import com.dallero.launcher.ui.skin.MinecraftSkinModelView;
import com.dallero.launcher.ui.skin.MinecraftSkinService;
import com.dallero.launcher.ui.theme.ThemeTokens;
import com.dallero.launcher.ui.util.UiAnimation;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;

public final class SkinPreviewPane extends GlassPanel {
    /**
     * Read once at the start of each load; a null value means no account is selected, and the load
     * then resolves with a null profile.
     */
    private final ObservableValue<AccountProfile> activeAccount;
    private final ObservableValue<String> version;
    private final MinecraftSkinService skinService = new MinecraftSkinService();
    private final MinecraftSkinModelView modelView = new MinecraftSkinModelView();
    /**
     * Shown only until the first reloadSkin, which the constructor calls, replaces it.
     */
    private final StringProperty skinStatus = new SimpleStringProperty("Loading Minecraft skin...");
    /**
     * Holds only the most recent task, so a new load can cancel it; earlier tasks are no longer
     * referenced here.
     */
    private Task<MinecraftSkin> loadTask;

    public SkinPreviewPane(ObservableValue<AccountProfile> activeAccount, ObservableValue<String> version) {
        this.activeAccount = activeAccount;
        this.version = version;
        getStyleClass().add("skin-preview-pane");
        setPadding(new Insets(28, 20, 28, 20));
        setPrefWidth(ThemeTokens.Sizes.SKIN_PREVIEW_WIDTH);

        VBox content = new VBox(16);
        content.setAlignment(Pos.CENTER);

        StackPane avatarStage = buildAvatarStage();

        Label name = new Label();
        name.getStyleClass().add("preview-name");
        // Recomputed whenever activeAccount changes; with no account the label shows "No account
        // selected" instead of calling into a null profile.
        name.textProperty().bind(Bindings.createStringBinding(
                () -> activeAccount.getValue() == null ? "No account selected" : activeAccount.getValue().getSafeDisplayName(),
                activeAccount));

        Label skinLabel = new Label();
        skinLabel.getStyleClass().add("preview-version");
        // Joins the status and the version with a bullet, and follows changes to either; a null
        // version prints as "null" through string concatenation.
        skinLabel.textProperty().bind(Bindings.createStringBinding(
                () -> skinStatus.get() + " \u2022 " + version.getValue(),
                skinStatus,
                version));

        Label hintLabel = new Label("Drag to rotate");
        hintLabel.getStyleClass().add("preview-hint");

        HBox controls = new HBox(8,
                actionButton("Refresh Skin", new Runnable() { @Override public void run() { reloadSkin(true); } }),
                actionButton("Reset View", new Runnable() { @Override public void run() { modelView.resetView(); } }));
        controls.setAlignment(Pos.CENTER);

        content.getChildren().addAll(avatarStage, name, skinLabel, hintLabel, controls);
        getChildren().add(content);

        // Ignores the old and new values and reloads from activeAccount, without forcing a
        // refresh.
        activeAccount.addListener((obs, oldVal, newVal) -> reloadSkin(false));
        reloadSkin(false);
    }

    private StackPane buildAvatarStage() {
        StackPane stage = new StackPane();
        stage.getStyleClass().add("avatar-stage");
        stage.setPrefHeight(320);
        stage.setAlignment(Pos.CENTER);

        Circle halo = new Circle(86);
        halo.getStyleClass().add("avatar-halo");

        Circle platform = new Circle(56);
        platform.getStyleClass().add("avatar-platform");
        StackPane.setAlignment(platform, Pos.BOTTOM_CENTER);
        StackPane.setMargin(platform, new Insets(0, 0, 18, 0));

        // StackPane paints later children on top, so the platform sits at the back, the halo over
        // it, and the model view in front.
        stage.getChildren().addAll(platform, halo, modelView);
        return stage;
    }

    private Button actionButton(String text, final Runnable action) {
        Button button = new Button(text);
        button.getStyleClass().add("preview-action-button");
        button.setFocusTraversable(false);
        button.setOnAction(new javafx.event.EventHandler<javafx.event.ActionEvent>() {
            @Override
            public void handle(javafx.event.ActionEvent event) {
                // Guards against a null action, so a button built without one does nothing when
                // clicked.
                if (action != null) {
                    action.run();
                }
            }
        });
        UiAnimation.installHoverMotion(button, 1.0, 1.0);
        UiAnimation.installPressMotion(button);
        return button;
    }

    private void reloadSkin(boolean forceRefresh) {
        // A cancelled Task ends in the cancelled state and does not fire its succeeded handler, so
        // a slow earlier load cannot overwrite the newer skin.
        if (loadTask != null && loadTask.isRunning()) {
            loadTask.cancel();
        }

        // Captured in a final local so the worker resolves the account that was current when the
        // load started, even if the selection changes meanwhile.
        final AccountProfile accountProfile = activeAccount.getValue();
        if (forceRefresh) {
            // Only the Refresh Skin button passes true; account changes and the first load call
            // resolveSkin without invalidating first.
            skinService.invalidate(accountProfile);
        }

        skinStatus.set(accountProfile == null ? "Loading default skin" : "Loading Minecraft texture");
        loadTask = new Task<MinecraftSkin>() {
            @Override
            protected MinecraftSkin call() {
                // Runs on the worker thread; an exception thrown here moves the task to failed,
                // which triggers the onFailed handler.
                return skinService.resolveSkin(accountProfile);
            }
        };

        loadTask.setOnSucceeded(new javafx.event.EventHandler<WorkerStateEvent>() {
            @Override
            public void handle(WorkerStateEvent event) {
                // Read from the event's own task, as loadTask may already hold a newer one.
                MinecraftSkin skin = (MinecraftSkin) event.getSource().getValue();
                // A null result falls back to resolveSkin(null), the same call used when no
                // account is selected.
                if (skin == null) {
                    skin = skinService.resolveSkin(null);
                }
                modelView.setSkin(skin);
                modelView.resetView();
                skinStatus.set(skin.getStatusText());
            }
        });
        loadTask.setOnFailed(new javafx.event.EventHandler<WorkerStateEvent>() {
            @Override
            public void handle(WorkerStateEvent event) {
                // Failure also falls back to resolveSkin(null); if that is null too, only the
                // status text changes and the previous skin stays on screen.
                MinecraftSkin fallback = skinService.resolveSkin(null);
                if (fallback == null) {
                    skinStatus.set("Skin load failed");
                    return;
                }
                modelView.setSkin(fallback);
                modelView.resetView();
                skinStatus.set(fallback.getStatusText());
            }
        });

        Thread worker = new Thread(loadTask, "aitoclient-skin-preview-loader");
        // Daemon, so a load still running does not keep the JVM alive when the application exits.
        worker.setDaemon(true);
        worker.start();
    }
}
