/*
 * Builds the launcher's bottom bar. A readiness pill and a status line are bound to LauncherState,
 * and a right-aligned RAM chip shows the state's RAM text. Clicking the chip, or holding it for
 * 400 ms, opens a popup above it that lists memory sizes. Picking a size writes it back into that
 * same RAM property and closes the popup. The popup content is rebuilt before each show, so the
 * highlighted option matches the current value.
 */
package com.dallero.launcher.ui.control;

import com.dallero.launcher.model.LauncherState;
import com.dallero.launcher.ui.theme.ThemeStyles;
import com.dallero.launcher.ui.theme.ThemeTokens;
import com.dallero.launcher.ui.util.UiAnimation;
import com.dallero.launcher.ui.util.UiLayout;

import javafx.animation.PauseTransition;
import javafx.beans.property.StringProperty;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;
import javafx.util.Duration;

public final class FooterBar extends GlassPanel {
    private final StringProperty memory;
    private final Popup popup = new Popup();
    private final GlassPanel popupPanel = new GlassPanel();
    private final PauseTransition holdDelay = new PauseTransition(Duration.millis(400));

    public FooterBar(LauncherState state) {
        this.memory = state.getRamStatus();

        getStyleClass().add("footer-bar");
        setPadding(new Insets(0, 22, 0, 22));
        setMinHeight(ThemeTokens.Sizes.FOOTER_HEIGHT);

        HBox row = new HBox(12);
        row.getStyleClass().add("footer-bar-row");
        row.setAlignment(Pos.CENTER_LEFT);

        Label statusLabel = new Label();
        statusLabel.getStyleClass().add("footer-status-text");
        statusLabel.textProperty().bind(state.getFooterStatus());
        statusLabel.setMaxWidth(Double.MAX_VALUE);

        // The launcher's readiness ("Ready", "Attention needed", ...) sits beside the status line.
        StatusPill readinessPill = new StatusPill();
        readinessPill.textProperty().bind(state.getLauncherReadiness());

        Button memoryButton = buildMemoryChip();
        // The spacer takes the free width, which pushes the memory chip to the right edge.
        row.getChildren().addAll(readinessPill, statusLabel, UiLayout.horizontalSpacer(), memoryButton);

        popupPanel.getStyleClass().add("ram-popup");
        ThemeStyles.apply(popupPanel);
        popup.getContent().add(popupPanel);
        popup.setAutoHide(true);
        popup.setHideOnEscape(true);
        popup.setAutoFix(true);

        getChildren().add(row);
        // Fills the popup once up front, so it has content even before the first showPopup call.
        rebuildPopup();
    }

    private Button buildMemoryChip() {
        Button memoryButton = new Button();
        memoryButton.getStyleClass().addAll("footer-chip", "footer-memory-button");
        memoryButton.setFocusTraversable(false);

        Label prefix = new Label("RAM");
        prefix.getStyleClass().add("footer-memory-prefix");
        Label value = new Label();
        value.getStyleClass().add("footer-memory-value");
        value.textProperty().bind(memory);

        HBox buttonGraphic = new HBox(8, prefix, value);
        buttonGraphic.setAlignment(Pos.CENTER_RIGHT);
        memoryButton.setGraphic(buttonGraphic);

        // Both a completed hold and a normal click open the popup. The click that ends a hold finds
        // the popup already open and leaves it.
        holdDelay.setOnFinished(e -> showPopup(memoryButton));
        // A press restarts the delay from zero, and a release or leaving the chip stops it, so a
        // hold opens the popup only if the button stays pressed for the full 400 ms.
        memoryButton.addEventHandler(MouseEvent.MOUSE_PRESSED, e -> holdDelay.playFromStart());
        memoryButton.addEventHandler(MouseEvent.MOUSE_RELEASED, e -> holdDelay.stop());
        memoryButton.addEventHandler(MouseEvent.MOUSE_EXITED, e -> holdDelay.stop());
        memoryButton.setOnAction(e -> {
            if (!popup.isShowing()) {
                showPopup(memoryButton);
            }
        });
        return memoryButton;
    }

    private void showPopup(Button anchor) {
        // localToScreen gives null when the chip has no window, and then there is nowhere to
        // anchor the popup and nothing is shown.
        Bounds bounds = anchor.localToScreen(anchor.getBoundsInLocal());
        if (bounds == null) {
            return;
        }

        rebuildPopup();
        // CSS and layout run first so that the preferred sizes read below reflect the freshly
        // rebuilt, styled content.
        popupPanel.applyCss();
        popupPanel.layout();

        double panelWidth = popupPanel.prefWidth(-1);
        // Hiding first lets show anchor the popup anew at the coordinates computed here.
        if (popup.isShowing()) {
            popup.hide();
        }
        // The popup's right edge lines up with the chip's right edge, and its bottom sits 12 above
        // the chip's top. For example, a chip ending at x 900 with top 700 and a 300 by 80 panel
        // gives (600, 608).
        popup.show(anchor,
                bounds.getMaxX() - panelWidth,
                bounds.getMinY() - popupPanel.prefHeight(-1) - 12);
        UiAnimation.playPopupIn(popupPanel);
    }

    private void rebuildPopup() {
        VBox content = new VBox(8);
        content.setPadding(new Insets(10, 12, 10, 12));

        Label title = new Label("Memory Allocation");
        title.getStyleClass().add("ram-popup-title");

        HBox options = new HBox(6);
        options.setAlignment(Pos.CENTER_RIGHT);
        for (int option : new int[]{2, 4, 6, 8, 12, 16}) {
            Button optionButton = new Button(option + "GB");
            optionButton.getStyleClass().add("ram-option");
            // Only an exact text match gets the selected class: "8GB" marks the 8GB button, and
            // any other text marks none.
            if ((option + "GB").equals(memory.get())) {
                optionButton.getStyleClass().add("selected");
            }
            optionButton.setFocusTraversable(false);
            optionButton.setOnAction(e -> {
                // Writes the chosen size into the state's RAM property, and the chip's bound value
                // label follows it.
                memory.set(option + "GB");
                popup.hide();
            });
            options.getChildren().add(optionButton);
        }

        content.getChildren().setAll(title, options);
        popupPanel.getChildren().setAll(content);
    }
}
