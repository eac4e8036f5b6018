/*
 * Base StackPane for the launcher's panels: both constructors add the glass-panel style class and
 * a shadow effect, and one also adds the given children.
 */
package com.dallero.launcher.ui.control;

import com.dallero.launcher.ui.util.UiEffects;

import javafx.scene.Node;
import javafx.scene.layout.StackPane;

public class GlassPanel extends StackPane {
    public GlassPanel() {
        initialize();
    }

    public GlassPanel(Node... children) {
        initialize();
        getChildren().addAll(children);
    }

    private void initialize() {
        getStyleClass().add("glass-panel");
        setEffect(UiEffects.panelShadow());
    }
}
