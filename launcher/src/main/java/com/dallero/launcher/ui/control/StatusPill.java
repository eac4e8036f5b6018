/*
 * A status badge made of an 8 by 8 dot region followed by a text label, both styled through CSS
 * classes. The text comes from the one-argument constructor or is bound through textProperty.
 */
package com.dallero.launcher.ui.control;

import javafx.beans.property.StringProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;

public final class StatusPill extends HBox {
    private final Label textLabel = new Label();

    public StatusPill() {
        Region dot = new Region();
        dot.getStyleClass().add("status-pill-dot");
        dot.setMinSize(8, 8);
        dot.setPrefSize(8, 8);

        getStyleClass().add("status-pill");
        setAlignment(Pos.CENTER);
        setSpacing(10);
        getChildren().addAll(dot, textLabel);

        textLabel.getStyleClass().add("status-pill-text");
    }

    public StatusPill(String text) { this(); textLabel.setText(text); }

    /**
     * Exposes the label's own property, so callers can bind or set the text directly.
     */
    public StringProperty textProperty() { return textLabel.textProperty(); }
}
