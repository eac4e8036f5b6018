/*
 * Draws three blurred, CSS-styled layers that shift against the mouse position to give a depth
 * effect, plus a fourth art layer kept hidden. The pane is mouse-transparent, so it tracks the
 * pointer through an event filter on whatever scene it joins, moving that filter when the scene
 * changes. Each mouse move turns the pointer position into a 0..1 ratio and re-applies the layer
 * offsets; layout enlarges every layer past the edges so the offsets never uncover empty space.
 */
package com.dallero.launcher.ui.control;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.effect.GaussianBlur;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;

public final class ArenaParallaxBackdrop extends Pane {
    /**
     * Largest offset in pixels a layer can reach; each layer uses a fraction of it, and the
     * overscan is twice this value.
     */
    private static final double MAX_DRIFT_PX = 18.0d;

    private final Region sky = createLayer("arena-backdrop-sky");
    private final Region mountains = createLayer("arena-backdrop-mountains");
    private final Region foreground = createLayer("arena-backdrop-foreground");
    private final Region art = createLayer("arena-backdrop-art");

    private double mouseRatioX = 0.5d;
    private double mouseRatioY = 0.5d;

    public ArenaParallaxBackdrop() {
        getStyleClass().add("arena-backdrop");
        setMouseTransparent(true);

        // The art layer is hidden and unmanaged, and applyParallax never moves it.
        art.setVisible(false);
        art.setManaged(false);

        sky.setEffect(new GaussianBlur(28.0d));
        mountains.setEffect(new GaussianBlur(18.0d));
        foreground.setEffect(new GaussianBlur(36.0d));

        getChildren().addAll(sky, mountains, foreground, art);

        // Mouse-transparent nodes receive no mouse events, so moves are caught with a scene-level
        // filter, removed from the old scene and added to the new one.
        sceneProperty().addListener(new ChangeListener<Scene>() {
            @Override
            public void changed(ObservableValue<? extends Scene> observable, Scene oldScene, Scene newScene) {
                if (oldScene != null) {
                    oldScene.removeEventFilter(MouseEvent.MOUSE_MOVED, mouseTracker);
                }
                if (newScene != null) {
                    newScene.addEventFilter(MouseEvent.MOUSE_MOVED, mouseTracker);
                }
            }
        });
    }

    /**
     * Field initialisers run before the constructor body, so this handler already exists when the
     * scene listener can first fire.
     */
    private final EventHandler<MouseEvent> mouseTracker = new EventHandler<MouseEvent>() {
        @Override
        public void handle(MouseEvent event) {
            double width = getWidth();
            double height = getHeight();
            if (width <= 0 || height <= 0) {
                return;
            }
            // Pointer coordinates are divided by this pane's size and clamped, so a pointer
            // outside the pane gives 0 or 1 instead of a larger shift.
            mouseRatioX = clamp01(event.getSceneX() / width);
            mouseRatioY = clamp01(event.getSceneY() / height);
            applyParallax();
        }
    };

    @Override
    protected void layoutChildren() {
        double width = getWidth();
        double height = getHeight();
        // Layers extend 36 px past every edge; the largest shift is 18 × 0.95 = 17.1 px, so a
        // moved layer never exposes the pane's edge.
        double overscan = MAX_DRIFT_PX * 2.0d;

        Region[] layers = new Region[] {sky, mountains, foreground, art};
        for (Region layer : layers) {
            layer.resizeRelocate(-overscan, -overscan, width + (overscan * 2.0d), height + (overscan * 2.0d));
        }
        applyParallax();
    }

    /**
     * Maps a ratio of 0..1 to -1..1 around the centre: with the pointer at the right edge dx is 1,
     * so the sky shifts 3.6 px, the mountains 9.9 px and the foreground 17.1 px.
     */
    private void applyParallax() {
        double dx = (mouseRatioX - 0.5d) * 2.0d;
        double dy = (mouseRatioY - 0.5d) * 2.0d;

        // Larger factors for nearer layers make them move further, which creates the depth effect;
        // vertical factors are smaller than horizontal ones for the mountains and foreground.
        sky.setTranslateX(dx * MAX_DRIFT_PX * 0.20d);
        sky.setTranslateY(dy * MAX_DRIFT_PX * 0.20d);

        mountains.setTranslateX(dx * MAX_DRIFT_PX * 0.55d);
        mountains.setTranslateY(dy * MAX_DRIFT_PX * 0.45d);

        foreground.setTranslateX(dx * MAX_DRIFT_PX * 0.95d);
        foreground.setTranslateY(dy * MAX_DRIFT_PX * 0.75d);
    }

    private static Region createLayer(String styleClass) {
        Region region = new Region();
        region.getStyleClass().add(styleClass);
        return region;
    }

    private static double clamp01(double value) {
        if (value < 0.0d) return 0.0d;
        if (value > 1.0d) return 1.0d;
        return value;
    }
}
