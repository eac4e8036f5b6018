package com.dallero.launcher.ui.control;

import com.dallero.launcher.ui.theme.ThemeTokens;
import com.dallero.launcher.ui.util.LucideIcons;
import com.dallero.launcher.ui.util.UiAnimation;
import com.dallero.launcher.ui.util.UiIcons;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.css.PseudoClass;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.paint.Paint;

/**
 * Navigation button whose icon recolors with state. The icon is secondary when idle, primary on
 * hover, and bright accent when selected; selected wins over hover.
 */
public final class SidebarItem extends Button {
    private static final PseudoClass SELECTED = PseudoClass.getPseudoClass("selected");
    private final BooleanProperty selected = new SimpleBooleanProperty(false);
    /**
     * The two constructors build different graphic types. This flag picks the matching recolor
     * helper.
     */
    private final boolean usingLucide;

    /**
     * Constructs a new SidebarItem with the specified text and icon.
     *
     * @param text The label text for the sidebar item.
     * @param icon The icon to display next to the text.
     */
    public SidebarItem(String text, UiIcons.UiIcon icon) {
        // Built-in icons are drawn at 14 px, while Lucide icons use 18 px.
        super(text, UiIcons.createSidebarGraphic(icon, 14, ThemeTokens.Colors.TEXT_SECONDARY));
        this.usingLucide = false;
        applyStyle();
    }

    /**
     * Constructs a new SidebarItem with the specified text and Lucide icon name.
     *
     * @param text The label text for the sidebar item.
     * @param lucideIconName The name of the Lucide icon to display.
     */
    public SidebarItem(String text, String lucideIconName) {
        super(text, buildLucideGraphic(lucideIconName));
        this.usingLucide = true;
        applyStyle();
    }

    private static Node buildLucideGraphic(String lucideIconName) {
        return LucideIcons.of(lucideIconName, 18, ThemeTokens.Colors.TEXT_SECONDARY);
    }

    private void applyStyle() {
        getStyleClass().add("sidebar-item");
        setAlignment(Pos.CENTER_LEFT);
        setMaxWidth(Double.MAX_VALUE);
        setFocusTraversable(false);
        setGraphicTextGap(12);
        // Toggles the :selected pseudo-class for CSS and recolors the icon. The listener fires
        // only on change, so the initial false state is never delivered here.
        selected.addListener((observable, wasSelected, isSelected) -> {
            pseudoClassStateChanged(SELECTED, isSelected);
            refreshGraphicColor();
        });
        hoverProperty().addListener((observable, oldValue, newValue) -> refreshGraphicColor());
        UiAnimation.installHoverMotion(this, 0, 1.01);
        UiAnimation.installPressMotion(this);
        // Applies the initial idle tint, which no listener has done yet.
        refreshGraphicColor();
    }

    /**
     * Returns the observable property that tracks the selected state.
     * When true, this item is highlighted as the current selection.
     *
     * @return BooleanProperty tracking selected state
     */
    public BooleanProperty selectedProperty() {
        // Setting this property directly also updates the pseudo-class and icon color through the
        // listener.
        return selected;
    }

    /**
     * Sets whether this item is selected. Automatically updates visual styling.
     *
     * @param isSelected true to highlight this item as selected, false otherwise
     */
    public void setSelected(boolean isSelected) {
        this.selected.set(isSelected);
    }

    private void refreshGraphicColor() {
        Paint color = !selected.get() && !isHover()
                ? ThemeTokens.Colors.TEXT_SECONDARY
                : (selected.get() ? ThemeTokens.Colors.ACCENT_BRIGHT : ThemeTokens.Colors.TEXT_PRIMARY);
        if (usingLucide) {
            LucideIcons.IconNode.recolor(getGraphic(), color);
        } else {
            UiIcons.tintGraphic(getGraphic(), color);
        }
    }
}
