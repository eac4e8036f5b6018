/*
 * Holds the launcher's shared visual constants as static finals, grouped into nested holder
 * classes for colours, spacing, corner radius, component sizes, font family names and animation
 * durations. Each holder, like the outer class, has a private constructor so it cannot be
 * instantiated, and values are read directly, for example ThemeTokens.Spacing.MEDIUM. Font
 * families are plain strings, so they take effect only if a font with that family name is
 * available where they are used.
 */
package com.dallero.launcher.ui.theme;

import javafx.scene.paint.Color;
import javafx.util.Duration;

/**
 * Token di design centralizzati per AitoClient.
 */
public final class ThemeTokens {

    private ThemeTokens() {
    }

    // -------- COLORS --------

    public static final class Colors {
        private Colors() {
        }

        /**
         * Colours are parsed from hex when the class initializes; the two-argument form sets
         * opacity, so SURFACE_GLASS is drawn at 78 percent, SURFACE_RAISED at 88 and SURFACE_INSET
         * at 92.
         */
        public static final Color BACKGROUND_EDGE = Color.web("#0a0d14");
        public static final Color BACKGROUND_MID = Color.web("#141823");
        public static final Color SURFACE_GLASS = Color.web("#1c2230", 0.78D);
        public static final Color SURFACE_RAISED = Color.web("#252c3d", 0.88D);
        public static final Color SURFACE_INSET = Color.web("#11151e", 0.92D);

        public static final Color TEXT_PRIMARY = Color.web("#f4ede1");
        public static final Color TEXT_SECONDARY = Color.web("#b9b6c6");
        public static final Color TEXT_MUTED = Color.web("#7a7588");

        public static final Color ACCENT = Color.web("#3c8ae0");
        public static final Color ACCENT_BRIGHT = Color.web("#64b2f4");
        public static final Color ACCENT_DEEP = Color.web("#1a539a");
        /**
         * The same hex as ACCENT at 22 percent opacity.
         */
        public static final Color ACCENT_SOFT = Color.web("#3c8ae0", 0.22D);

        public static final Color GOLD = Color.web("#d4af37");
        public static final Color GOLD_BRIGHT = Color.web("#f1c64a");

        public static final Color SUCCESS = Color.web("#3ddc97");
        public static final Color WARN = Color.web("#f0b32d");
        public static final Color DANGER = Color.web("#e85b5b");

        /**
         * Strokes are white at 7 and 12 percent, and STROKE_ACCENT reuses ACCENT_BRIGHT's hex at
         * 32 percent.
         */
        public static final Color STROKE_SOFT = Color.web("#ffffff", 0.07D);
        public static final Color STROKE_MEDIUM = Color.web("#ffffff", 0.12D);
        public static final Color STROKE_ACCENT = Color.web("#64b2f4", 0.32D);

        public static final Color WHITE = Color.web("#ffffff");
    }

    // -------- SPACING --------

    public static final class Spacing {
        private Spacing() {
        }

        /**
         * Doubles in pixels to match JavaFX layout APIs, growing from 6 to 52.
         */
        public static final double X_SMALL = 6D;
        public static final double SMALL = 10D;
        public static final double MEDIUM = 14D;
        public static final double LARGE = 20D;
        public static final double X_LARGE = 28D;
        public static final double XX_LARGE = 36D;
        public static final double SECTION = 52D;
    }

    // -------- RADIUS --------

    public static final class Radius {
        private Radius() {
        }

        public static final double SMALL = 12D;
        public static final double MEDIUM = 18D;
        public static final double LARGE = 24D;
        /**
         * Far above half of the tallest entry in Sizes (64 / 2 = 32), so a control given this
         * radius gets fully rounded ends.
         */
        public static final double PILL = 999D;
    }

    // -------- SIZES --------

    public static final class Sizes {
        private Sizes() {
        }

        public static final double SIDEBAR_WIDTH = 220D;
        public static final double TOPBAR_HEIGHT = 64D;
        public static final double ACCOUNT_BUTTON_HEIGHT = 48D;
        public static final double PLAY_BUTTON_HEIGHT = 64D;
        public static final double PLAY_BUTTON_WIDTH = 360D;
        public static final double FOOTER_HEIGHT = 58D;
        public static final double ICON_BUTTON_SIZE = 42D;
        public static final double SKIN_PREVIEW_WIDTH = 340D;
    }

    // -------- TYPOGRAPHY --------
    // Font bundled (Inter + JetBrains Mono, registrati in FontRegistry).

    public static final class Typography {
        private Typography() {
        }

        /**
         * DISPLAY and UI hold the same family; changing one affects only the code that reads that
         * token.
         */
        public static final String DISPLAY = "Inter";
        public static final String UI = "Inter";
        public static final String MONO = "JetBrains Mono";
        /**
         * Not among the font files FontRegistry loads, so this family must already be installed on
         * the system.
         */
        public static final String SYMBOL = "Segoe UI Symbol";
    }

    // -------- MOTION --------

    public static final class Motion {
        private Motion() {
        }

        /**
         * Durations run from 120 ms to 600 ms, and GLACIAL is more than twice SLOW.
         */
        public static final Duration FAST = Duration.millis(120D);
        public static final Duration MEDIUM = Duration.millis(180D);
        public static final Duration SLOW = Duration.millis(260D);
        public static final Duration GLACIAL = Duration.millis(600D);
    }
}
