/*
 * Builds the launcher home screen on the JavaFX application thread, the same way the application
 * builds its scene, and checks the result. The scene must carry three stylesheets, leave no CSS
 * parser errors, and show the selected Play item in the primary text colour.
 */
package com.dallero.launcher.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallero.launcher.account.AccountManager;
import com.dallero.launcher.model.LauncherState;
import com.dallero.launcher.ui.theme.ThemeStyles;
import com.dallero.launcher.ui.theme.ThemeTokens;

import java.nio.file.Path;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.css.CssParser;
import javafx.scene.Scene;
import javafx.scene.control.Button;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Needs a display (CI runs under xvfb-run).
 */
class LauncherHomeScreenStyleTest {

    @TempDir
    Path launcherHome;

    @Test
    void homeScreenBuildsWithTheLauncherStylesheetsApplied() throws Exception {
        // Keeps launcher files written while building the screen inside the temp folder.
        System.setProperty("aitoclient.launcherHome", launcherHome.toString());
        // Created before any stylesheet loads, so parse errors and unresolved colours are collected.
        CssParser.errorsProperty().clear();
        try {
            // Starts the JavaFX toolkit with an empty startup action; it can only be started once
            // per JVM.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // Another test in this JVM started the toolkit.
        }

        // Built as LauncherApplication.start builds its scene.
        FutureTask<Scene> build = new FutureTask<>(() -> {
            LauncherState state = LauncherState.demo();
            ScreenNavigator navigator = new ScreenNavigator();
            navigator.showImmediately(new LauncherHomeScreen(state, new AccountManager(state)));
            Scene scene = new Scene(navigator, 1336, 859);
            ThemeStyles.apply(scene);
            // Applies CSS at once so the computed text fill is set before the scene is returned.
            navigator.applyCss();
            return scene;
        });
        Platform.runLater(build);
        // Waits at most 30 seconds for the build and rethrows any exception from it.
        Scene scene = build.get(30, TimeUnit.SECONDS);

        assertEquals(3, scene.getStylesheets().size());
        assertTrue(CssParser.errorsProperty().isEmpty(), () -> "CSS errors: " + CssParser.errorsProperty());
        // The first sidebar item is Play, selected on a fresh home screen.
        Button playItem = (Button) scene.lookup(".sidebar-item");
        // The selected item's text fill comes from the stylesheets, so this shows they were
        // applied and their colours resolved.
        assertEquals(ThemeTokens.Colors.TEXT_PRIMARY, playItem.getTextFill());
    }
}
