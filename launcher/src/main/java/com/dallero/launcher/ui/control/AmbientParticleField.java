/*
 * Fills its area with 22 small mouse-transparent dots, each placed at a fixed fraction of the
 * pane's size and animated forever with a gentle rise, sideways drift and fade. Positions,
 * opacities and motion parameters all come from one seeded random generator, consumed in the same
 * order in the constructor and installMotion. Layout only recomputes each dot's base position from
 * its stored ratios, while the running transitions add their offsets on top through the translate
 * properties.
 */
package com.dallero.launcher.ui.control;

import java.util.Random;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.ParallelTransition;
import javafx.animation.TranslateTransition;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.util.Duration;

public final class AmbientParticleField extends Pane {
    private static final int PARTICLE_COUNT = 22;

    private final Region[] particles = new Region[PARTICLE_COUNT];
    private final double[] xRatio = new double[PARTICLE_COUNT];
    private final double[] yRatio = new double[PARTICLE_COUNT];
    /**
     * A fixed seed makes the dot layout and motion the same on every launch.
     */
    private final Random random = new Random(84L);

    public AmbientParticleField() {
        getStyleClass().add("ambient-particle-field");
        setMouseTransparent(true);

        for (int index = 0; index < PARTICLE_COUNT; index++) {
            Region particle = new Region();
            particle.getStyleClass().add("ambient-particle");
            // Indices 0, 5, 10, 15 and 20 get the "large" style and a 4 px size, so 5 of the 22
            // dots are larger.
            if (index % 5 == 0) {
                particle.getStyleClass().add("large");
            }
            double size = index % 5 == 0 ? 4.0d : 2.5d;
            particle.setMinSize(size, size);
            particle.setPrefSize(size, size);
            particle.setMaxSize(size, size);
            // Starting opacity between 0.18 and 0.56; once the fade runs it takes over opacity
            // with its own range.
            particle.setOpacity(0.18d + (random.nextDouble() * 0.38d));
            particles[index] = particle;
            xRatio[index] = random.nextDouble();
            yRatio[index] = random.nextDouble();
            getChildren().add(particle);
            installMotion(particle, index);
        }
    }

    /**
     * Re-places each dot from its stored ratios, so the field rescales with the window without
     * regenerating positions.
     */
    @Override
    protected void layoutChildren() {
        double width = getWidth();
        double height = getHeight();
        for (int index = 0; index < particles.length; index++) {
            Region particle = particles[index];
            // Subtracting the dot size keeps it inside the pane; for an 800 px wide pane and a 4
            // px dot with ratio 0.5, x is 0.5 × 796 = 398. The floor of 1 keeps the result
            // non-negative while the pane has no size.
            particle.relocate(xRatio[index] * Math.max(width - particle.getPrefWidth(), 1.0d),
                yRatio[index] * Math.max(height - particle.getPrefHeight(), 1.0d));
        }
    }

    private void installMotion(Region particle, int index) {
        double rise = 10.0d + (random.nextDouble() * 24.0d);
        double drift = (random.nextDouble() * 10.0d) - 5.0d;
        // Each cycle lasts 5 to 9 seconds plus 0, 1 or 2 more by index, so cycles range from 5 to
        // 12 seconds and the dots drift out of step.
        Duration duration = Duration.seconds(5.0d + (random.nextDouble() * 4.0d) + (index % 3));

        TranslateTransition translate = new TranslateTransition(duration, particle);
        translate.setFromY(0.0d);
        translate.setToY(-rise);
        translate.setFromX(0.0d);
        translate.setToX(drift);
        translate.setAutoReverse(true);
        translate.setCycleCount(Animation.INDEFINITE);
        translate.setInterpolator(Interpolator.EASE_BOTH);

        FadeTransition fade = new FadeTransition(duration, particle);
        fade.setFromValue(0.14d + (random.nextDouble() * 0.18d));
        fade.setToValue(0.4d + (random.nextDouble() * 0.24d));
        fade.setAutoReverse(true);
        fade.setCycleCount(Animation.INDEFINITE);
        fade.setInterpolator(Interpolator.EASE_BOTH);

        // Rise and fade share one duration, so each dot is brightest at the top of its rise and
        // dimmest at the bottom.
        new ParallelTransition(translate, fade).play();
    }
}
