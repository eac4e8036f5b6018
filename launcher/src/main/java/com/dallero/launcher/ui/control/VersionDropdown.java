/*
 * Shows the versions as a popup list of buttons anchored below a node. The list is rebuilt
 * whenever the versions or the selected version change, marking the selected entry. Clicking an
 * entry writes selectedVersion and closes the popup. The showing property turns true in show and
 * false only from the popup's hidden event, so auto-hide, Escape and hide all reset it.
 */
package com.dallero.launcher.ui.control;

import com.dallero.launcher.ui.theme.ThemeStyles;
import com.dallero.launcher.ui.util.UiAnimation;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;

public final class VersionDropdown {
    private final ObservableList<String> versions;
    private final StringProperty selectedVersion;
    private final Popup popup = new Popup();
    private final VBox items = new VBox(6);
    private final GlassPanel panel = new GlassPanel(items);
    /**
     * Exposed for callers to style the open state; it is false until show runs.
     */
    private final BooleanProperty showing = new SimpleBooleanProperty(false);

    public VersionDropdown(ObservableList<String> versions, StringProperty selectedVersion) {
        this.versions = versions;
        this.selectedVersion = selectedVersion;

        panel.getStyleClass().add("version-dropdown-panel");
        ThemeStyles.apply(panel);
        popup.getContent().add(panel);
        popup.setAutoHide(true);
        popup.setHideOnEscape(true);
        popup.setAutoFix(true);
        popup.setOnHidden(new javafx.event.EventHandler<javafx.stage.WindowEvent>() {
            @Override public void handle(javafx.stage.WindowEvent event) { showing.set(false); }
        });

        versions.addListener(new javafx.collections.ListChangeListener<String>() {
            @Override public void onChanged(javafx.collections.ListChangeListener.Change<? extends String> change) { rebuildItems(); }
        });
        selectedVersion.addListener(new javafx.beans.value.ChangeListener<String>() {
            @Override public void changed(javafx.beans.value.ObservableValue<? extends String> observable, String oldValue, String newValue) { rebuildItems(); }
        });
        rebuildItems();
    }

    public BooleanProperty showingProperty() { return showing; }

    public void toggle(Node anchor) { if (popup.isShowing()) { hide(); } else { show(anchor); } }

    public void show(Node anchor) {
        Bounds bounds = anchor.localToScreen(anchor.getBoundsInLocal());
        // localToScreen returns null when the anchor is not in a shown window, and the popup then
        // stays closed.
        if (bounds == null) return;
        // Each opening starts from full opacity and no vertical offset, whatever state an earlier
        // animation left.
        panel.setOpacity(1.0); panel.setTranslateY(0);
        // Width is the anchor width plus 34, but at least 158; a 100-pixel anchor gives 158, a
        // 140-pixel anchor gives 174.
        panel.setPrefWidth(Math.max(bounds.getWidth() + 34, 158));
        // CSS and layout are applied first so prefWidth reflects the styled size used for
        // positioning.
        panel.applyCss(); panel.layout();
        double panelWidth = panel.prefWidth(-1);
        // Aligns the panel's right edge with the anchor's right edge, 10 pixels below it; autoFix
        // shifts it back on screen if needed.
        popup.show(anchor, bounds.getMaxX() - panelWidth, bounds.getMaxY() + 10);
        showing.set(true); UiAnimation.playPopupIn(panel);
    }

    public void hide() {
        if (!popup.isShowing()) return;
        // The popup closes only after the out animation; its hidden event then sets showing to
        // false.
        UiAnimation.playPopupOut(panel, new Runnable() { @Override public void run() { popup.hide(); } });
    }

    private void rebuildItems() {
        // Rebuilds every button from scratch; an entry gets the selected class only when it equals
        // the current selection, so a null selection marks none.
        items.getChildren().clear();
        for (final String version : versions) {
            Button option = new Button(version);
            option.getStyleClass().add("version-option");
            option.setMaxWidth(Double.MAX_VALUE); option.setFocusTraversable(false);
            option.setOnAction(new javafx.event.EventHandler<javafx.event.ActionEvent>() {
                @Override public void handle(javafx.event.ActionEvent event) { selectedVersion.set(version); hide(); }
            });
            if (version.equals(selectedVersion.get())) option.getStyleClass().add("selected");
            items.getChildren().add(option);
        }
    }
}
