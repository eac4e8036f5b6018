/*
 * Decorative backdrop of stacked regions: a full-size base, three blurred orbs and a full-size
 * vignette, each styled through CSS classes. Their geometry is set in layoutChildren from the
 * pane's current size, and mouse transparency keeps the backdrop out of mouse handling.
 */
package com.dallero.launcher.ui.control;

import com.dallero.launcher.ui.util.UiEffects;

import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;

public final class LayeredBackground extends Pane {
    private final Region base = createRegion("layered-background-base");
    private final Region vignette = createRegion("layered-background-vignette");
    private final Region primaryOrb = createRegion("layered-background-orb", "primary");
    private final Region secondaryOrb = createRegion("layered-background-orb", "secondary");
    private final Region emberOrb = createRegion("layered-background-orb", "ember");

    public LayeredBackground() {
        getStyleClass().add("layered-background");
        primaryOrb.setEffect(UiEffects.orbBlur(120));
        secondaryOrb.setEffect(UiEffects.orbBlur(110));
        emberOrb.setEffect(UiEffects.orbBlur(90));
        // Insertion order is paint order, so the base stays at the back and the vignette is drawn
        // over the orbs.
        getChildren().addAll(base, primaryOrb, secondaryOrb, emberOrb, vignette);
        setMouseTransparent(true);
    }

    @Override
    protected void layoutChildren() {
        double width = getWidth();
        double height = getHeight();
        base.resizeRelocate(0, 0, width, height);
        vignette.resizeRelocate(0, 0, width, height);
        // Orb positions are fractions of the pane's width and height, and both sides of each orb
        // come from the width, so every orb stays square. At 1000 by 600, the primary orb sits at
        // (400, 108) and is 340 by 340.
        positionOrb(primaryOrb, width * 0.4, height * 0.18, width * 0.34, width * 0.34);
        positionOrb(secondaryOrb, width * 0.74, height * 0.62, width * 0.22, width * 0.22);
        positionOrb(emberOrb, width * 0.1, height * 0.78, width * 0.18, width * 0.18);
    }

    private static Region createRegion(String... styleClasses) {
        Region region = new Region();
        region.getStyleClass().addAll(styleClasses);
        return region;
    }

    private void positionOrb(Region orb, double x, double y, double width, double height) {
        orb.resizeRelocate(x, y, width, height);
    }
}
