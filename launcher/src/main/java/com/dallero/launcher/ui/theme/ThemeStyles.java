package com.dallero.launcher.ui.theme;

import com.dallero.launcher.ui.util.UiResources;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javafx.scene.Parent;
import javafx.scene.Scene;

/**
 * Punto unico di verita' per applicare in sequenza i foglietti di stile del launcher.
 * Aggiungere un nuovo CSS = aggiungerlo a STYLESHEETS, in coda (le regole seguenti
 * ereditano/sovrascrivono quelle precedenti).
 */
public final class ThemeStyles {

    /**
     * Order matters: later sheets override earlier rules of equal specificity.
     */
    private static final List<String> STYLESHEETS = Collections.unmodifiableList(Arrays.asList(
            UiResources.stylesheet("/styles/launcher.css"),
            UiResources.stylesheet("/styles/launcher-components.css"),
            UiResources.stylesheet("/styles/launcher-screens.css")
    ));

    private ThemeStyles() {
    }

    /**
     * Fonts are registered first so the family names used in the stylesheets resolve. setAll
     * replaces any stylesheets already on the scene.
     */
    public static void apply(Scene scene) {
        FontRegistry.loadAll();
        scene.getStylesheets().setAll(STYLESHEETS);
    }

    public static void apply(Parent parent) {
        FontRegistry.loadAll();
        parent.getStylesheets().setAll(STYLESHEETS);
    }

    public static List<String> stylesheets() {
        return STYLESHEETS;
    }
}
