/*
 * Builds the launcher's motion effects from JavaFX transitions: hover and press handlers that
 * scale and shift a node, fade-and-slide entrance and popup animations, and a cross-fade that
 * swaps screens inside a StackPane. Durations come from ThemeTokens.Motion. Hover and press share
 * one slot in the node's properties, so each new scale-and-lift run stops the previous one. The
 * other animations run once and leave their nodes at opacity 1 and offset 0 when they finish.
 */
package com.dallero.launcher.ui.util;

import com.dallero.launcher.ui.theme.ThemeTokens;

import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.ParallelTransition;
import javafx.animation.ScaleTransition;
import javafx.animation.TranslateTransition;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;

/**
 * Reusable JavaFX transitions and motion presets for the launcher UI.
 */
public final class UiAnimation {

    private UiAnimation() {
    }

    /**
     * liftY is negated because JavaFX y grows downward, so a positive value moves the node up.
     * liftY 4 with scale 1.03 targets translateY -4 and scale 1.03; on exit the node returns to
     * scale 1 and offset 0.
     */
    public static void installHoverMotion(Node node, double liftY, double scale) {
        node.addEventHandler(MouseEvent.MOUSE_ENTERED,
                e -> animateScaleAndLift(node, scale, -liftY, ThemeTokens.Motion.MEDIUM));
        node.addEventHandler(MouseEvent.MOUSE_EXITED,
                e -> animateScaleAndLift(node, 1.0, 0.0, ThemeTokens.Motion.MEDIUM));
    }

    public static void installPressMotion(Node node) {
        // The target offset is read at the moment of the press, so a node resting lifted at -4
        // moves to -3 and shrinks to 0.985.
        node.addEventHandler(MouseEvent.MOUSE_PRESSED,
                e -> animateScaleAndLift(node, 0.985, node.getTranslateY() + 1, ThemeTokens.Motion.FAST));
        // Release targets scale 1 and offset 0 whether or not the pointer is still over the node.
        node.addEventHandler(MouseEvent.MOUSE_RELEASED,
                e -> animateScaleAndLift(node, 1.0, 0.0, ThemeTokens.Motion.FAST));
    }

    public static void playEntrance(Node node, double fromY) {
        // Start values are set before play, so the node does not appear in its final state before
        // the first animation frame.
        node.setOpacity(0);
        node.setTranslateY(fromY);
        FadeTransition fade = new FadeTransition(ThemeTokens.Motion.SLOW, node);
        fade.setFromValue(0);
        fade.setToValue(1);
        fade.setInterpolator(Interpolator.EASE_BOTH);

        TranslateTransition slide = new TranslateTransition(ThemeTokens.Motion.SLOW, node);
        slide.setFromY(fromY);
        slide.setToY(0);
        slide.setInterpolator(Interpolator.EASE_BOTH);

        new ParallelTransition(fade, slide).play();
    }

    public static void playPopupIn(Node node) {
        // The popup enters from 8 px above its resting position.
        node.setOpacity(0);
        node.setTranslateY(-8);
        FadeTransition fade = new FadeTransition(ThemeTokens.Motion.MEDIUM, node);
        fade.setFromValue(0);
        fade.setToValue(1);
        fade.setInterpolator(Interpolator.EASE_OUT);

        TranslateTransition slide = new TranslateTransition(ThemeTokens.Motion.MEDIUM, node);
        slide.setFromY(-8);
        slide.setToY(0);
        slide.setInterpolator(Interpolator.EASE_OUT);

        new ParallelTransition(fade, slide).play();
    }

    public static void playPopupOut(Node node, Runnable afterClose) {
        FadeTransition fade = new FadeTransition(ThemeTokens.Motion.FAST, node);
        // The run starts from the current opacity and offset, so closing a half-opened popup
        // continues from where it is instead of jumping.
        fade.setFromValue(node.getOpacity());
        fade.setToValue(0);
        fade.setInterpolator(Interpolator.EASE_IN);

        TranslateTransition slide = new TranslateTransition(ThemeTokens.Motion.FAST, node);
        slide.setFromY(node.getTranslateY());
        slide.setToY(-6);
        slide.setInterpolator(Interpolator.EASE_IN);

        ParallelTransition transition = new ParallelTransition(fade, slide);
        transition.setOnFinished(e -> {
            // The reset happens before afterClose runs, so if afterClose neither hides nor removes
            // the node, it reappears at full opacity in place.
            node.setOpacity(1);
            node.setTranslateY(0);
            if (afterClose != null) {
                afterClose.run();
            }
        });
        transition.play();
    }

    public static void swapScreens(StackPane host, Node outgoing, Node incoming) {
        incoming.setOpacity(0);
        incoming.setTranslateY(18);
        // Added last, so the incoming screen draws above the outgoing one during the cross-fade.
        // JavaFX rejects adding a node that is already a child of this host.
        host.getChildren().add(incoming);

        FadeTransition fadeIn = new FadeTransition(ThemeTokens.Motion.SLOW, incoming);
        fadeIn.setFromValue(0);
        fadeIn.setToValue(1);
        fadeIn.setInterpolator(Interpolator.EASE_BOTH);

        TranslateTransition slideIn = new TranslateTransition(ThemeTokens.Motion.SLOW, incoming);
        slideIn.setFromY(18);
        slideIn.setToY(0);
        slideIn.setInterpolator(Interpolator.EASE_BOTH);

        FadeTransition fadeOut = new FadeTransition(ThemeTokens.Motion.MEDIUM, outgoing);
        fadeOut.setFromValue(outgoing.getOpacity());
        fadeOut.setToValue(0);
        fadeOut.setInterpolator(Interpolator.EASE_BOTH);

        TranslateTransition slideOut = new TranslateTransition(ThemeTokens.Motion.MEDIUM, outgoing);
        slideOut.setFromY(outgoing.getTranslateY());
        slideOut.setToY(-12);
        slideOut.setInterpolator(Interpolator.EASE_BOTH);

        // The combined transition ends only after the longest of its four children, so the
        // clean-up waits for both screens.
        ParallelTransition transition = new ParallelTransition(fadeIn, slideIn, fadeOut, slideOut);
        transition.setOnFinished(e -> {
            // Only outgoing is removed, so a screen added by a later swap on this host stays.
            host.getChildren().remove(outgoing);
            incoming.setOpacity(1);
            incoming.setTranslateY(0);
            // The outgoing node is restored to opacity 1 and offset 0 after removal, so it can be
            // shown again later without leftover values.
            outgoing.setOpacity(1);
            outgoing.setTranslateY(0);
        });
        transition.play();
    }

    /**
     * Only end values are set, so each run starts from the node's current scale and offset. A
     * hover exit during the enter animation therefore reverses from mid-way. The node's previous
     * run is stopped first, so a slower one cannot finish later and override this one.
     */
    private static void animateScaleAndLift(Node node, double scale, double translateY, Duration duration) {
        ScaleTransition scaleTransition = new ScaleTransition(duration, node);
        scaleTransition.setToX(scale);
        scaleTransition.setToY(scale);
        scaleTransition.setInterpolator(Interpolator.EASE_BOTH);

        TranslateTransition translateTransition = new TranslateTransition(duration, node);
        translateTransition.setToY(translateY);
        translateTransition.setInterpolator(Interpolator.EASE_BOTH);

        ParallelTransition transition = new ParallelTransition(scaleTransition, translateTransition);
        // getProperties().put returns the value previously stored under this key. The hover and
        // press handlers on one node therefore share this slot and stop each other's runs.
        Object previous = node.getProperties().put("uiAnimation.scaleAndLift", transition);
        if (previous instanceof ParallelTransition) {
            ((ParallelTransition) previous).stop();
        }
        transition.play();
    }
}
