/*
 * Shows the active account as a button with a small head picture and two text lines, and opens a
 * menu to sign in, switch or sign out. The button watches the shared active-account property and
 * re-renders whenever it changes, painting a placeholder head at once and loading the real skin on
 * a background thread. The head is cut from two 8×8 blocks of the skin texture and scaled up onto
 * a canvas. Menu actions delegate to the account manager or the Microsoft sign-in flow, and their
 * outcomes are reported through the launcher's footer status property.
 */
package com.dallero.launcher.ui.control;

import com.dallero.launcher.LauncherDiagnostics;
import com.dallero.launcher.account.AccountManager;
import com.dallero.launcher.account.AccountProfile;
import com.dallero.launcher.auth.microsoft.MicrosoftSignInFlow;
import com.dallero.launcher.model.LauncherState;
import com.dallero.launcher.ui.skin.MinecraftSkin;
import com.dallero.launcher.ui.skin.MinecraftSkinService;
import com.dallero.launcher.ui.theme.ThemeTokens;
import com.dallero.launcher.ui.util.LucideIcons;
import com.dallero.launcher.ui.util.UiAnimation;

import java.util.concurrent.CancellationException;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

public final class AccountButton extends Button {
    /**
     * Side length of the square head canvas; the holder around it is 6 px larger.
     */
    private static final double HEAD_PIXELS = 28.0;

    private final LauncherState launcherState;
    private final AccountManager accountManager;
    private final MicrosoftSignInFlow signInFlow;
    private final MinecraftSkinService skinService;
    private final Canvas headCanvas = new Canvas(HEAD_PIXELS, HEAD_PIXELS);
    private final Label displayLabel = new Label("AitoClient");
    private final Label statusLabel = new Label("Sign in");
    private final ContextMenu menu = new ContextMenu();
    /**
     * Kept as a field so the same listener instance is the one registered on the active-account
     * property.
     */
    private final ChangeListener<AccountProfile> activeAccountListener;

    /**
     * All three collaborators are required; a null for any of them throws IllegalArgumentException
     * before any UI is built.
     */
    public AccountButton(LauncherState launcherState, AccountManager accountManager, MicrosoftSignInFlow signInFlow) {
        if (launcherState == null) {
            throw new IllegalArgumentException("launcherState is required");
        }
        if (accountManager == null) {
            throw new IllegalArgumentException("accountManager is required");
        }
        if (signInFlow == null) {
            throw new IllegalArgumentException("signInFlow is required");
        }
        this.launcherState = launcherState;
        this.accountManager = accountManager;
        this.signInFlow = signInFlow;
        this.skinService = new MinecraftSkinService();

        getStyleClass().addAll("account-button");
        setFocusTraversable(false);
        setMinHeight(ThemeTokens.Sizes.ACCOUNT_BUTTON_HEIGHT);
        setPrefHeight(ThemeTokens.Sizes.ACCOUNT_BUTTON_HEIGHT);

        setGraphic(buildGraphic());
        // The button shows only its graphic row; the name and status labels inside it carry all
        // the text.
        setText(null);

        menu.getStyleClass().add("account-button-menu");
        UiAnimation.installHoverMotion(this, 1.0, 1.0);
        UiAnimation.installPressMotion(this);

        setOnAction(event -> showMenu());

        // The change is queued with Platform.runLater because the property may change off the FX
        // thread, and labels and the canvas may only be touched on it.
        activeAccountListener = (obs, oldValue, newValue) -> Platform.runLater(() -> renderActiveAccount(newValue));
        launcherState.getActiveAccount().addListener(activeAccountListener);
        // Renders the account already active at construction time, since the listener fires only
        // on later changes.
        renderActiveAccount(launcherState.getActiveAccount().get());
    }

    private Node buildGraphic() {
        StackPane headHolder = new StackPane(headCanvas);
        headHolder.getStyleClass().add("account-button-head");
        headHolder.setMinSize(HEAD_PIXELS + 6, HEAD_PIXELS + 6);
        headHolder.setPrefSize(HEAD_PIXELS + 6, HEAD_PIXELS + 6);

        displayLabel.getStyleClass().add("account-button-name");
        statusLabel.getStyleClass().add("account-button-status");

        VBox textColumn = new VBox(0, displayLabel, statusLabel);
        textColumn.setAlignment(Pos.CENTER_LEFT);

        // LucideIcons.of can return null, so a plain text arrow stands in for the chevron.
        Node chevron = LucideIcons.of("chevron-down", 16, ThemeTokens.Colors.TEXT_SECONDARY);
        if (chevron == null) {
            chevron = new Label("▾");
        }

        HBox row = new HBox(10, headHolder, textColumn, chevron);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    /**
     * A null profile means nobody is signed in: placeholder labels and the default head are shown.
     */
    private void renderActiveAccount(AccountProfile profile) {
        if (profile == null) {
            displayLabel.setText("AitoClient");
            statusLabel.setText("Sign in");
            paintDefaultHead();
            return;
        }

        displayLabel.setText(profile.getSafeDisplayName());
        statusLabel.setText("Microsoft");
        loadAndPaintHead(profile);
    }

    /**
     * The default head is painted first so the previous account's face never lingers while the new
     * skin loads; the load itself runs off the FX thread because resolving a skin may block.
     */
    private void loadAndPaintHead(AccountProfile profile) {
        paintDefaultHead();
        Thread loader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MinecraftSkin skin = skinService.resolveSkin(profile);
                    // With no skin or texture the thread simply ends, leaving the default head in
                    // place.
                    if (skin == null || skin.getTexture() == null) {
                        return;
                    }
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            // Canvas drawing has to happen on the FX thread, so the paint is
                            // posted back. A switch or sign-out since the load began has
                            // repainted the head already, so this late result is dropped.
                            if (launcherState.getActiveAccount().get() != profile) {
                                return;
                            }
                            paintHeadFromTexture(skin.getTexture());
                        }
                    });
                } catch (Throwable throwable) {
                    LauncherDiagnostics.log("AccountButton failed to load skin head for " + profile.getSafeDisplayName() + ".", throwable);
                }
            }
        }, "aitoclient-account-button-skin");
        // As a daemon thread, a slow skin download does not keep the application running after the
        // window closes.
        loader.setDaemon(true);
        loader.start();
    }

    private void paintDefaultHead() {
        GraphicsContext gc = headCanvas.getGraphicsContext2D();
        gc.clearRect(0, 0, HEAD_PIXELS, HEAD_PIXELS);
        gc.setFill(Color.web("#3a3247"));
        gc.fillRoundRect(0, 0, HEAD_PIXELS, HEAD_PIXELS, 6, 6);
        gc.setFill(Color.web("#7a7588"));
        gc.fillRoundRect(6, 6, HEAD_PIXELS - 12, HEAD_PIXELS - 12, 4, 4);
    }

    /**
     * Draws the face block and then the overlay block on top of it, both stretched from 8×8 to
     * 28×28; either is skipped if the texture is too small.
     */
    private void paintHeadFromTexture(Image texture) {
        GraphicsContext gc = headCanvas.getGraphicsContext2D();
        gc.clearRect(0, 0, HEAD_PIXELS, HEAD_PIXELS);

        WritableImage face = extractRegion(texture, 8, 8, 8, 8);
        WritableImage overlay = extractRegion(texture, 40, 8, 8, 8);

        // With smoothing off, the 3.5× enlargement keeps hard pixel edges instead of blurring
        // them.
        gc.setImageSmoothing(false);
        if (face != null) {
            gc.drawImage(face, 0, 0, HEAD_PIXELS, HEAD_PIXELS);
        }
        if (overlay != null) {
            gc.drawImage(overlay, 0, 0, HEAD_PIXELS, HEAD_PIXELS);
        }
    }

    /**
     * Copies a width×height block pixel by pixel, returning null if the source is missing, lacks a
     * pixel reader, or is too small. For a 64×32 texture, the block at (40, 8) needs at least 48
     * px of width and 16 px of height, so it is copied; a 32×32 texture returns null for it.
     */
    private static WritableImage extractRegion(Image source, int x, int y, int width, int height) {
        if (source == null) return null;
        int sourceWidth = (int) source.getWidth();
        int sourceHeight = (int) source.getHeight();
        if (sourceWidth < x + width || sourceHeight < y + height) {
            return null;
        }
        PixelReader reader = source.getPixelReader();
        if (reader == null) return null;

        WritableImage region = new WritableImage(width, height);
        PixelWriter writer = region.getPixelWriter();
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                writer.setArgb(col, row, reader.getArgb(x + col, y + row));
            }
        }
        return region;
    }

    /**
     * The menu is rebuilt on every click so it reflects the current account list and active
     * account, then opens under the button, offset 4 px down.
     */
    private void showMenu() {
        rebuildMenu();
        if (menu.getItems().isEmpty()) return;
        menu.show(this, Side.BOTTOM, 0, 4);
    }

    private void rebuildMenu() {
        menu.getItems().clear();

        AccountProfile active = launcherState.getActiveAccount().get();
        boolean signedIn = active != null;

        // The first item always starts a sign-in, worded as adding an account when someone is
        // already signed in.
        MenuItem signInWithMicrosoft = new MenuItem(signedIn ? "Add Microsoft account" : "Sign in with Microsoft");
        signInWithMicrosoft.setOnAction(event -> startMicrosoftSignIn());
        menu.getItems().add(signInWithMicrosoft);

        if (!launcherState.getAccounts().isEmpty()) {
            menu.getItems().add(new SeparatorMenuItem());
            // Null entries are skipped; the active account is found by reference identity and
            // marked with a check.
            for (final AccountProfile profile : launcherState.getAccounts()) {
                if (profile == null) continue;
                String label = profile.getSafeDisplayName() + " · Microsoft";
                if (profile == active) {
                    label = "✓  " + label;
                }
                MenuItem switchItem = new MenuItem(label);
                switchItem.setOnAction(event -> accountManager.selectAccount(profile));
                menu.getItems().add(switchItem);
            }
        }

        if (signedIn) {
            menu.getItems().add(new SeparatorMenuItem());
            MenuItem signOut = new MenuItem("Sign out");
            signOut.setOnAction(event -> {
                accountManager.signOut();
                launcherState.getFooterStatus().set("Signed out.");
            });
            menu.getItems().add(signOut);
        }
    }

    /**
     * Any sign-in still running is cancelled first so only one browser flow is active.
     */
    private void startMicrosoftSignIn() {
        if (signInFlow.isRunning()) {
            signInFlow.cancel();
        }

        launcherState.getFooterStatus().set("Opening Microsoft sign-in in your browser...");
        final Task<com.dallero.launcher.account.AccountProfile> task = signInFlow.start();
        task.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
            @Override
            public void handle(WorkerStateEvent event) {
                com.dallero.launcher.account.AccountProfile profile = task.getValue();
                // A successful task that yields a null profile changes nothing and posts no
                // status.
                if (profile != null) {
                    accountManager.activateAuthenticatedAccount(profile);
                    launcherState.getFooterStatus().set("Signed in as " + profile.getSafeDisplayName() + ".");
                }
            }
        });
        task.setOnFailed(new EventHandler<WorkerStateEvent>() {
            @Override
            public void handle(WorkerStateEvent event) {
                Throwable failure = task.getException();
                // Cancellation that surfaces as a failure is reported as a cancellation and is not
                // logged as an error.
                if (failure instanceof CancellationException) {
                    launcherState.getFooterStatus().set("Microsoft sign-in cancelled.");
                    return;
                }
                // Uses the exception's message when there is one; otherwise a generic failure text
                // is shown.
                String message = failure != null && failure.getMessage() != null ? failure.getMessage() : "Microsoft sign-in failed.";
                launcherState.getFooterStatus().set(message);
                LauncherDiagnostics.log("Microsoft browser sign-in failed from AccountButton.", failure);
            }
        });
        task.setOnCancelled(new EventHandler<WorkerStateEvent>() {
            @Override
            public void handle(WorkerStateEvent event) {
                launcherState.getFooterStatus().set("Microsoft sign-in cancelled.");
            }
        });
    }
}
