/*
 * Factories for the launcher's shadow, glow and blur effects. Each call builds new Effect objects,
 * and every drop shadow is made through shadow().
 */
package com.dallero.launcher.ui.util;

import com.dallero.launcher.ui.theme.ThemeTokens;

import javafx.scene.effect.DropShadow;
import javafx.scene.effect.Effect;
import javafx.scene.effect.GaussianBlur;
import javafx.scene.effect.InnerShadow;
import javafx.scene.paint.Color;

/**
 * Centraliza efeitos reutilizáveis de profundidade, glow e reflexo.
 */
public final class UiEffects {

    private UiEffects() {
    }

    public static Effect panelShadow() {
        // Black at 34% alpha with radius 48 and a 16 px downward offset gives a soft shadow below
        // the panel.
        return shadow(Color.color(0, 0, 0, 0.34), 48, 0.20, 0, 16);
    }

    public static Effect accentFrame() {
        DropShadow glow = shadow(ThemeTokens.Colors.ACCENT_SOFT, 36, 0.32, 0, 0);
        InnerShadow inner = new InnerShadow();
        inner.setRadius(16);
        inner.setColor(Color.color(1, 1, 1, 0.10));
        // setInput chains the effects: the white inner shadow is applied to the node first, and
        // the accent glow is drawn around that result.
        glow.setInput(inner);
        return glow;
    }

    public static Effect avatarShadow() {
        return shadow(Color.color(0, 0, 0, 0.40), 30, 0.18, 0, 12);
    }

    public static Effect orbBlur(double radius) {
        return new GaussianBlur(radius);
    }

    /**
     * Spread is the fraction of the radius drawn fully opaque, from 0 to 1. Radius 48 with spread
     * 0.20 gives about 9.6 px of solid shadow before the falloff.
     */
    public static DropShadow shadow(Color color, double radius, double spread, double x, double y) {
        DropShadow shadow = new DropShadow();
        shadow.setColor(color);
        shadow.setRadius(radius);
        shadow.setSpread(spread);
        shadow.setOffsetX(x);
        shadow.setOffsetY(y);
        return shadow;
    }
}
