package com.dallero.launcher.ui.dialog;

import com.dallero.launcher.LauncherDiagnostics;
import com.dallero.launcher.launch.MinecraftForgeInstaller;
import com.dallero.launcher.ui.theme.ThemeStyles;

import java.nio.file.Path;

import javafx.application.Platform;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

/**
 * Progress dialog shown while Minecraft and Forge install.
 *
 * <p>The dialog is a window-modal, transparent stage. The install runs on a
 * background daemon thread and reports its progress to the FX thread, where
 * the stage and detail labels and the progress bar are updated. The dialog
 * closes itself when the install finishes.
 */
public final class ForgeInstallDialog {

    private final Window owner;
    private final Path minecraftRoot;
    private final SimpleStringProperty stageText = new SimpleStringProperty("Preparing install...");
    private final SimpleStringProperty detailText = new SimpleStringProperty("");
    /**
     * Starts at -1, which a ProgressBar shows as indeterminate until the installer reports its
     * first value.
     */
    private final SimpleDoubleProperty progress = new SimpleDoubleProperty(-1);

    public ForgeInstallDialog(Window owner, Path minecraftRoot) {
        this.owner = owner;
        this.minecraftRoot = minecraftRoot;
    }

    /**
     * Show the dialog and start the install on a background daemon thread.
     * When the thread completes (success or failure), the dialog closes and
     * {@code handler} runs on the FX thread.
     */
    public void showAndInstall(CompletionHandler handler) {
        // The transparent stage style and the transparent scene fill let the stylesheet draw the
        // dialog's own background without window decorations.
        Stage stage = new Stage(StageStyle.TRANSPARENT);
        stage.initModality(Modality.WINDOW_MODAL);
        // Window-modal blocks only the owner window, so with no owner the stage behaves as
        // modeless.
        if (owner != null) {
            stage.initOwner(owner);
        }
        stage.setResizable(false);

        VBox root = new VBox(14);
        root.getStyleClass().add("install-dialog");
        root.setPadding(new Insets(28, 32, 28, 32));
        root.setAlignment(Pos.CENTER_LEFT);
        root.setMinWidth(460);

        Label title = new Label("Setting up Minecraft 1.8.9 + Forge");
        title.getStyleClass().add("install-dialog-title");

        Label subtitle = new Label("We need to download the game files once. This usually takes a couple of minutes.");
        subtitle.getStyleClass().add("install-dialog-subtitle");
        subtitle.setWrapText(true);

        Label stageLabel = new Label();
        stageLabel.getStyleClass().add("install-dialog-stage");
        stageLabel.textProperty().bind(stageText);

        ProgressBar bar = new ProgressBar();
        bar.getStyleClass().add("install-dialog-bar");
        bar.setMaxWidth(Double.MAX_VALUE);
        bar.progressProperty().bind(progress);

        Label detailLabel = new Label();
        detailLabel.getStyleClass().add("install-dialog-detail");
        detailLabel.textProperty().bind(detailText);
        detailLabel.setWrapText(false);
        detailLabel.setMaxWidth(420);

        root.getChildren().addAll(title, subtitle, stageLabel, bar, detailLabel);

        Scene scene = new Scene(root);
        scene.setFill(Color.TRANSPARENT);
        ThemeStyles.apply(scene);
        stage.setScene(scene);
        stage.show();

        // Catching Throwable ensures that any failure still reaches the closing step below, so the
        // dialog never stays open.
        Thread worker = new Thread(() -> {
            String error = null;
            try {
                MinecraftForgeInstaller installer = new MinecraftForgeInstaller(minecraftRoot);
                // The installer reports from the worker thread, so each update is posted to the FX
                // thread because the properties are bound to live controls. Null texts are shown
                // as empty.
                installer.install((stageName, overall, detail) -> Platform.runLater(() -> {
                    stageText.set(stageName == null ? "" : stageName);
                    detailText.set(detail == null ? "" : detail);
                    progress.set(overall);
                }));
            } catch (Throwable throwable) {
                LauncherDiagnostics.log("Forge install failed.", throwable);
                // A failure always produces a non-null message, falling back to the exception's
                // class name. The handler treats a null error as success.
                error = throwable.getMessage() == null ? throwable.getClass().getSimpleName() : throwable.getMessage();
            }
            final String finalError = error;
            // Runs after every progress update queued before it, because runLater keeps submission
            // order.
            Platform.runLater(() -> {
                try {
                    stage.close();
                } catch (RuntimeException ignored) {
                    // A failure to close must not keep the handler from running.
                }
                if (handler != null) {
                    handler.onComplete(finalError == null, finalError);
                }
            });
        }, "aitoclient-forge-installer");
        // A daemon thread lets the JVM exit even while a download is still running.
        worker.setDaemon(true);
        worker.start();
    }

    public interface CompletionHandler {
        /** Called on the FX thread once the install finishes (success or failure). */
        void onComplete(boolean succeeded, String errorMessage);
    }
}
