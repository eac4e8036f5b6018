package com.dallero.launcher.ui.control;

import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * Title, value and description are stacked with 10 px spacing. Value and description wrap within
 * the 240–280 px width.
 */
public final class InfoCard extends GlassPanel {
    private final Label titleLabel = new Label();
    private final Label valueLabel = new Label();
    private final Label descriptionLabel = new Label();

    /**
     * Constructs a new InfoCard with the specified title, value, and description.
     * A null argument is shown as empty text.
     *
     * @param title The title text.
     * @param value The main value text.
     * @param description The optional description text below the value.
     */
    public InfoCard(String title, String value, String description) {
        getStyleClass().add("info-card");
        setPadding(new Insets(20));
        setMinWidth(240);
        setPrefWidth(280);

        titleLabel.getStyleClass().add("info-card-title");
        titleLabel.setText(title == null ? "" : title);
        valueLabel.getStyleClass().add("info-card-value");
        valueLabel.setWrapText(true);
        valueLabel.setText(value == null ? "" : value);
        descriptionLabel.getStyleClass().add("info-card-description");
        descriptionLabel.setText(description == null ? "" : description);
        descriptionLabel.setWrapText(true);

        VBox content = new VBox(10, titleLabel, valueLabel, descriptionLabel);
        content.setAlignment(Pos.TOP_LEFT);
        getChildren().add(content);
    }

    /**
     * Constructs a new InfoCard with a reactive value binding.
     *
     * @param title The title text.
     * @param value The observable value to bind to the card value. Can be null.
     * @param description The optional description text below the value.
     */
    public InfoCard(String title, ObservableValue<String> value, String description) {
        // Builds the same layout as the text constructor, so keep style classes and sizes in step
        // between the two.
        getStyleClass().add("info-card");
        setPadding(new Insets(20));
        setMinWidth(240);
        setPrefWidth(280);

        titleLabel.getStyleClass().add("info-card-title");
        titleLabel.setText(title == null ? "" : title);
        valueLabel.getStyleClass().add("info-card-value");
        valueLabel.setWrapText(true);
        // With a null value the label stays unbound and empty, so its text can still be set
        // through getValueLabel.
        if (value != null) {
            // While bound, calling setText on this label throws, because JavaFX rejects setting a
            // bound property.
            valueLabel.textProperty().bind(value);
        }
        descriptionLabel.getStyleClass().add("info-card-description");
        descriptionLabel.setText(description == null ? "" : description);
        descriptionLabel.setWrapText(true);

        VBox content = new VBox(10, titleLabel, valueLabel, descriptionLabel);
        content.setAlignment(Pos.TOP_LEFT);
        getChildren().add(content);
    }

    /**
     * Returns the label displaying the main value.
     * @return The value label
     */
    public Label getValueLabel() {
        // Returns the live label, not a copy. Callers may restyle it, but setText fails if the
        // card was built with a non-null observable.
        return valueLabel;
    }
}
