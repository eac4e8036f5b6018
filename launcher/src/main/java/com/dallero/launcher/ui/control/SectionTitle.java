package com.dallero.launcher.ui.control;

import java.util.Locale;

import javafx.scene.control.Label;

public final class SectionTitle extends Label {
    /**
     * Constructs a new SectionTitle with the specified text.
     * The text is automatically converted to uppercase for display.
     *
     * @param text The section title text (will be converted to uppercase). Null is shown as empty text.
     */
    public SectionTitle(String text) {
        // A fixed English locale keeps the uppercasing independent of the default locale, where
        // some languages map letters such as "i" differently.
        super(text == null ? "" : text.toUpperCase(Locale.ENGLISH));
        getStyleClass().add("section-title");
    }
}
