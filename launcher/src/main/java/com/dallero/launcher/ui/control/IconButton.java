/*
 * Square, unfocusable button that shows an icon created at size 14, sized by the icon-button size
 * token, with hover and press motion installed from UiAnimation. A tooltip is attached only when
 * the given text is non-null and non-empty.
 */
package com.dallero.launcher.ui.control;

import com.dallero.launcher.ui.theme.ThemeTokens;
import com.dallero.launcher.ui.util.UiAnimation;
import com.dallero.launcher.ui.util.UiIcons;
import com.dallero.launcher.ui.util.UiLayout;

import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;

public final class IconButton extends Button {
    public IconButton(UiIcons.UiIcon icon, String tooltipText) {
        getStyleClass().add("icon-button");
        setGraphic(UiIcons.create(icon, 14));
        setFocusTraversable(false);
        UiLayout.fixedSize(this, ThemeTokens.Sizes.ICON_BUTTON_SIZE, ThemeTokens.Sizes.ICON_BUTTON_SIZE);
        UiAnimation.installHoverMotion(this, 2, 1.02);
        UiAnimation.installPressMotion(this);
        if (tooltipText != null && !tooltipText.isEmpty()) {
            setTooltip(new Tooltip(tooltipText));
        }
    }
}
