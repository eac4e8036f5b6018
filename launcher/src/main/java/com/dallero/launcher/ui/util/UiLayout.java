/*
 * Static JavaFX layout helpers: uniform or symmetric Insets, spacers that soak up spare room in an
 * HBox or VBox, and setters that pin or clamp a Region's size.
 */
package com.dallero.launcher.ui.util;

import javafx.geometry.Insets;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public final class UiLayout {
    private UiLayout() {
    }

    public static Insets insets(double all) {
        return new Insets(all);
    }

    /**
     * Insets take top, right, bottom, left, so insets(8, 12) gives 8 above and below and 12 left
     * and right.
     */
    public static Insets insets(double vertical, double horizontal) {
        return new Insets(vertical, horizontal, vertical, horizontal);
    }

    /**
     * A zero minimum lets the spacer collapse when space is short. The unbounded maximum plus
     * ALWAYS grow lets it take all spare width, pushing later siblings to the far end; the grow
     * hint only works inside an HBox.
     */
    public static Region horizontalSpacer() {
        Region spacer = new Region();
        spacer.setMinWidth(0);
        spacer.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(spacer, Priority.ALWAYS);
        return spacer;
    }

    public static Region verticalSpacer() {
        Region spacer = new Region();
        spacer.setMinHeight(0);
        spacer.setMaxHeight(Double.MAX_VALUE);
        VBox.setVgrow(spacer, Priority.ALWAYS);
        return spacer;
    }

    /**
     * Equal min, pref and max pin the region so no parent can resize it.
     */
    public static void fixedSize(Region region, double width, double height) {
        region.setMinSize(width, height);
        region.setPrefSize(width, height);
        region.setMaxSize(width, height);
    }

    /**
     * No ordering check is made between min, pref and max.
     */
    public static void clampWidth(Region region, double min, double pref, double max) {
        region.setMinWidth(min);
        region.setPrefWidth(pref);
        region.setMaxWidth(max);
    }
}
