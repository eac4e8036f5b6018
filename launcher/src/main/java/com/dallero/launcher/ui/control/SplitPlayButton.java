/*
 * Builds a fixed-size launch control: clicking PLAY runs a short charging animation and then the
 * play callback, while an optional version button opens a VersionDropdown bound to the same
 * selected-version property. Three layers are stacked: embers behind, the button row, and a
 * mouse-transparent charging overlay on top. The charging and launched flags together decide the
 * button text (PLAY, LAUNCHING, LAUNCHED) and the charging pseudo-class. setLaunched during a
 * charge only records its flag, and resetChargingState applies it once the animation ends.
 * Hovering the play button starts and stops the ember emitter.
 */
package com.dallero.launcher.ui.control;

import com.dallero.launcher.ui.theme.ThemeTokens;
import com.dallero.launcher.ui.util.UiAnimation;
import com.dallero.launcher.ui.util.UiEffects;
import com.dallero.launcher.ui.util.UiIcons;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.ParallelTransition;
import javafx.animation.PauseTransition;
import javafx.animation.SequentialTransition;
import javafx.animation.Timeline;
import javafx.animation.TranslateTransition;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;
import javafx.util.Duration;

public final class SplitPlayButton extends StackPane {
    /**
     * Mirrors the dropdown's showing state on both this control and the version button, so CSS can
     * style the open state.
     */
    private static final PseudoClass OPEN = PseudoClass.getPseudoClass("open");
    /**
     * Set for the whole charge and kept on afterwards while launched is true.
     */
    private static final PseudoClass CHARGING = PseudoClass.getPseudoClass("charging");
    /**
     * Total charge length; triggerPlay derives the pause between the two fades from it.
     */
    private static final Duration CHARGE_DURATION = Duration.millis(600);

    private final Button playButton = new Button("PLAY");
    private final Button versionButton = new Button();
    private final VersionDropdown versionDropdown;
    private final EmberLayer emberLayer = new EmberLayer();
    private final Region chargingOverlay = new Region();
    private final Region separator = new Region();

    /**
     * Never null: the constructor and setOnPlayRequested both substitute a no-op, so triggerPlay
     * can run it without a check.
     */
    private Runnable onPlayRequested;
    private boolean charging;
    /**
     * While true, clicks are ignored until setLaunched(false) is called.
     */
    private boolean launched;

    public SplitPlayButton(ObservableList<String> versions, StringProperty selectedVersion) {
        getStyleClass().add("split-play-button");
        setEffect(UiEffects.accentFrame());

        this.versionDropdown = new VersionDropdown(versions, selectedVersion);
        this.onPlayRequested = new Runnable() {
            @Override
            public void run() {
                // no-op
            }
        };

        HBox shell = new HBox();
        shell.getStyleClass().add("split-play-shell");
        shell.setAlignment(Pos.CENTER);

        playButton.getStyleClass().add("split-play-main");
        playButton.setFocusTraversable(false);
        playButton.setOnAction(new javafx.event.EventHandler<javafx.event.ActionEvent>() {
            @Override
            public void handle(javafx.event.ActionEvent event) {
                triggerPlay();
            }
        });

        Label versionLabel = new Label();
        versionLabel.getStyleClass().add("split-play-version-label");
        // Follows selectedVersion directly, so picking an entry in the dropdown updates the label
        // without further code.
        versionLabel.textProperty().bind(selectedVersion);

        Label versionArrow = UiIcons.create(UiIcons.UiIcon.CHEVRON_DOWN, 8d, ThemeTokens.Colors.WHITE);
        versionArrow.getStyleClass().add("split-play-version-arrow");

        VBox versionGraphic = new VBox(1, versionLabel, versionArrow);
        versionGraphic.getStyleClass().add("split-play-version-graphic");
        versionGraphic.setAlignment(Pos.CENTER);

        versionButton.getStyleClass().add("split-play-version");
        versionButton.setAlignment(Pos.CENTER);
        versionButton.setGraphic(versionGraphic);
        versionButton.setFocusTraversable(false);
        // Passes the version button as anchor, so the dropdown opens right-aligned beneath it.
        versionButton.setOnAction(event -> versionDropdown.toggle(versionButton));

        separator.getStyleClass().add("split-play-separator");
        separator.setMinWidth(1);
        separator.setPrefWidth(1);

        // The play button takes all spare width of the row, while the version button is capped at
        // its preferred size.
        HBox.setHgrow(playButton, Priority.ALWAYS);
        playButton.setMaxWidth(Double.MAX_VALUE);
        versionButton.setPrefWidth(Region.USE_COMPUTED_SIZE);
        versionButton.setMaxWidth(Region.USE_PREF_SIZE);

        // Hidden and unmanaged at first, so the play button fills the row until
        // setVersionsVisible(true).
        versionButton.setVisible(false); versionButton.setManaged(false);
        separator.setVisible(false); separator.setManaged(false);

        shell.getChildren().addAll(playButton, separator, versionButton);

        chargingOverlay.getStyleClass().add("split-play-charging-overlay");
        chargingOverlay.setMouseTransparent(true);
        // Starts fully transparent; only the charge animation raises its opacity.
        chargingOverlay.setOpacity(0);

        // Added in paint order: embers behind the buttons, the charging overlay above them.
        getChildren().addAll(emberLayer, shell, chargingOverlay);

        versionDropdown.showingProperty().addListener(new javafx.beans.value.ChangeListener<Boolean>() {
            @Override
            public void changed(javafx.beans.value.ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                pseudoClassStateChanged(OPEN, newValue);
                versionButton.pseudoClassStateChanged(OPEN, newValue);
            }
        });

        playButton.hoverProperty().addListener(new javafx.beans.value.ChangeListener<Boolean>() {
            @Override public void changed(javafx.beans.value.ObservableValue<? extends Boolean> obs, Boolean oldVal, Boolean newVal) {
                // Only hover over the play button drives the embers, not hover over the version
                // button.
                emberLayer.setActive(newVal);
            }
        });
        UiAnimation.installHoverMotion(this, 3, 1.01);
        UiAnimation.installPressMotion(playButton);

        // Equal min, pref and max sizes stop parent layouts from stretching or shrinking the
        // control.
        setMinWidth(ThemeTokens.Sizes.PLAY_BUTTON_WIDTH);
        setPrefWidth(ThemeTokens.Sizes.PLAY_BUTTON_WIDTH);
        setMaxWidth(ThemeTokens.Sizes.PLAY_BUTTON_WIDTH);
        setMinHeight(ThemeTokens.Sizes.PLAY_BUTTON_HEIGHT);
        setPrefHeight(ThemeTokens.Sizes.PLAY_BUTTON_HEIGHT);
        setMaxHeight(ThemeTokens.Sizes.PLAY_BUTTON_HEIGHT);
    }

    public void setOnPlayRequested(Runnable onPlayRequested) {
        // A null argument becomes a no-op, keeping the field non-null.
        this.onPlayRequested = onPlayRequested == null ? new Runnable() { @Override public void run() {} } : onPlayRequested;
    }

    public void setVersionsVisible(boolean visible) {
        versionButton.setVisible(visible);
        // Managed is switched along with visible so hidden parts leave no gap in the row.
        versionButton.setManaged(visible);
        separator.setVisible(visible);
        separator.setManaged(visible);
    }

    public void setLaunched(boolean launched) {
        this.launched = launched;
        // During a charge only the flag is stored; resetChargingState reads it when the animation
        // finishes and sets the text and pseudo-class then.
        if (charging) return;
        playButton.setText(launched ? "LAUNCHED" : "PLAY");
        pseudoClassStateChanged(CHARGING, launched);
    }

    private void triggerPlay() {
        // Ignores the click while a charge runs, after launch, or when this control or a parent is
        // disabled, as isDisabled reflects both.
        if (charging || launched || isDisabled()) return;
        charging = true;
        pseudoClassStateChanged(CHARGING, true);
        playButton.setText("LAUNCHING");

        FadeTransition fadeIn = new FadeTransition(Duration.millis(140), chargingOverlay);
        fadeIn.setFromValue(0);
        fadeIn.setToValue(1);
        fadeIn.setInterpolator(Interpolator.EASE_OUT);

        // The hold is 600 - 320 = 280 ms, so 140 ms fade-in, 280 ms hold and 180 ms fade-out add
        // up to exactly CHARGE_DURATION.
        PauseTransition hold = new PauseTransition(CHARGE_DURATION.subtract(Duration.millis(320)));

        FadeTransition fadeOut = new FadeTransition(Duration.millis(180), chargingOverlay);
        fadeOut.setFromValue(1);
        fadeOut.setToValue(0);
        fadeOut.setInterpolator(Interpolator.EASE_IN);

        SequentialTransition charge = new SequentialTransition(fadeIn, hold, fadeOut);
        charge.setOnFinished(new javafx.event.EventHandler<javafx.event.ActionEvent>() {
            @Override
            public void handle(javafx.event.ActionEvent event) {
                // The finally block resets the charging state even if the callback throws. A
                // setLaunched(true) made inside the callback only records the flag, because
                // charging is still true at that point, and the reset then shows LAUNCHED.
                try { onPlayRequested.run(); } finally { resetChargingState(); }
            }
        });
        charge.play();
    }

    private void resetChargingState() {
        charging = false;
        // Forces the overlay back to transparent regardless of where the animation left it.
        chargingOverlay.setOpacity(0);
        if (launched) { playButton.setText("LAUNCHED"); pseudoClassStateChanged(CHARGING, true); }
        else { playButton.setText("PLAY"); pseudoClassStateChanged(CHARGING, false); }
    }

    /**
     * Returns the inner PLAY button, not this whole control.
     */
    public Node getPrimaryButton() { return playButton; }

    /**
     * Spawns small circles that rise and fade from the bottom of the control while active, and
     * removes each one when its animation ends.
     */
    private static final class EmberLayer extends Pane {
        /**
         * Checked on every emitter tick; while this many embers are alive, the tick spawns
         * nothing.
         */
        private static final int MAX_LIVE_EMBERS = 18;
        /**
         * A fixed seed makes each layer produce the same sequence of sizes, positions and timings.
         */
        private final Random random = new Random(1729L);
        /**
         * Tracks the live embers so the emitter can count them against MAX_LIVE_EMBERS.
         */
        private final List<Circle> embers = new ArrayList<>();
        private final Timeline emitter;
        private boolean active;

        EmberLayer() {
            getStyleClass().add("ember-layer");
            setMouseTransparent(true);
            emitter = new Timeline(new KeyFrame(Duration.millis(85), new javafx.event.EventHandler<javafx.event.ActionEvent>() {
                @Override
                public void handle(javafx.event.ActionEvent event) {
                    if (active && embers.size() < MAX_LIVE_EMBERS) { spawnEmber(); }
                }
            }));
            emitter.setCycleCount(Animation.INDEFINITE);
        }

        /**
         * Empty so the Pane neither resizes nor moves children during layout; each ember keeps the
         * layoutX and layoutY set at spawn.
         */
        @Override protected void layoutChildren() { }

        void setActive(boolean active) {
            // Repeated calls with the same value do nothing, so hover events do not restart the
            // timeline.
            if (this.active == active) return;
            this.active = active;
            // Stopping only halts new spawns; embers already alive finish their animations and
            // remove themselves.
            if (active) emitter.play(); else emitter.stop();
        }

        private void spawnEmber() {
            final double width = getWidth();
            final double height = getHeight();
            // Skips spawning before the layer has been laid out with a real size.
            if (width <= 0 || height <= 0) return;

            // Radius falls between 1.6 and 3.4 pixels.
            double radius = 1.6 + random.nextDouble() * 1.8;
            final Circle ember = new Circle(radius);
            ember.getStyleClass().add("ember");
            ember.getStyleClass().add(random.nextBoolean() ? "ember-warm" : "ember-bright");
            ember.setOpacity(0);

            // Starts in the middle 60% of the width, for example between 40 and 160 for a
            // 200-pixel-wide layer, and 1.5 radii above the bottom edge.
            double startX = width * (0.2 + random.nextDouble() * 0.6);
            double startY = height - (radius * 1.5);
            ember.setLayoutX(startX);
            ember.setLayoutY(startY);
            getChildren().add(ember);
            embers.add(ember);

            // Rises 22 to 50 pixels and drifts up to 7 pixels left or right, over 700 to 1200 ms.
            double rise = 22.0 + random.nextDouble() * 28.0;
            double drift = (random.nextDouble() * 14.0) - 7.0;
            Duration duration = Duration.millis(700 + random.nextDouble() * 500);

            TranslateTransition translate = new TranslateTransition(duration, ember);
            translate.setToY(-rise); translate.setToX(drift);
            translate.setInterpolator(Interpolator.EASE_OUT);

            FadeTransition fadeIn = new FadeTransition(Duration.millis(140), ember);
            fadeIn.setFromValue(0); fadeIn.setToValue(0.95); fadeIn.setInterpolator(Interpolator.EASE_OUT);

            // The fade-out lasts the full duration minus the 140 ms fade-in, so fading ends with
            // the movement; for 900 ms that is 140 ms in and 760 ms out.
            FadeTransition fadeOut = new FadeTransition(duration.subtract(Duration.millis(140)), ember);
            fadeOut.setFromValue(0.95); fadeOut.setToValue(0); fadeOut.setInterpolator(Interpolator.EASE_IN);

            SequentialTransition fade = new SequentialTransition(fadeIn, fadeOut);
            ParallelTransition life = new ParallelTransition(translate, fade);
            life.setOnFinished(new javafx.event.EventHandler<javafx.event.ActionEvent>() {
                // Removal from both the scene and the list frees a slot under the cap.
                @Override public void handle(javafx.event.ActionEvent event) { getChildren().remove(ember); embers.remove(ember); }
            });
            life.play();
        }
    }
}
