/*
 * Shows one screen at a time. showImmediately replaces the children without animation, while show
 * ignores null or the current screen, places the first screen directly, and hands later changes to
 * an animated swap, recording the new screen before the swap starts.
 */
package com.dallero.launcher.screen;

import com.dallero.launcher.ui.util.UiAnimation;

import javafx.scene.Node;
import javafx.scene.layout.StackPane;

public final class ScreenNavigator extends StackPane {

    private Node currentScreen;

    public ScreenNavigator() {
        getStyleClass().add("screen-navigator");
    }

    public void showImmediately(Node screen) {
        currentScreen = screen;
        getChildren().setAll(screen);
    }

    public void show(Node screen) {
        if (screen == null || screen == currentScreen) {
            return;
        }

        if (currentScreen == null) {
            showImmediately(screen);
            return;
        }

        Node outgoing = currentScreen;
        currentScreen = screen;
        UiAnimation.swapScreens(this, outgoing, screen);
    }
}
