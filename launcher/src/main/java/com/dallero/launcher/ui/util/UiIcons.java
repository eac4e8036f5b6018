/*
 * Builds small, non-interactive icon nodes for the launcher UI from a fixed set of named icons.
 * Each icon has a text glyph drawn in a Label. Six of them (HOME through SHADERS) also have
 * stroke-drawn vector forms, and createSidebarGraphic picks the vector form when one exists and
 * the label otherwise. tintGraphic recolours either kind after creation: it sets the text fill on
 * a label or the stroke on every shape of a VectorIcon, and leaves any other node unchanged. Both
 * forms are sized size + 4 square and let mouse events pass through.
 */
package com.dallero.launcher.ui.util;

import com.dallero.launcher.ui.theme.ThemeTokens;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Line;
import javafx.scene.shape.SVGPath;
import javafx.scene.shape.Shape;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;
import javafx.scene.text.Font;

/**
 * Shared icon language for the launcher shell.
 */
public final class UiIcons {

    /**
     * Each constant carries the text glyph that create renders; ACCOUNT and NETWORK use the same
     * glyph.
     */
    public enum UiIcon {
        BRAND("A"),
        HOME("⌂"),
        SKINS("▧"),
        COSMETICS("✦"),
        MODS("◈"),
        RESOURCE_PACKS("▣"),
        SHADERS("◇"),
        SETTINGS("⚙"),
        DISCORD("◌"),
        CHANGELOG("☰"),
        ACCOUNT("◎"),
        CHEVRON_DOWN("⌄"),
        BACK("←"),
        PLAY("▶"),
        SINGLEPLAYER("▤"),
        MULTIPLAYER("▦"),
        TOOLS("⚒"),
        SOUND("♪"),
        THEME("◐"),
        FULLSCREEN("□"),
        NETWORK("◎");

        private final String glyph;

        UiIcon(String glyph) {
            this.glyph = glyph;
        }

        /**
         * Package-private, so only code in this package reads the raw glyph text.
         */
        String glyph() {
            return glyph;
        }
    }

    private UiIcons() {
    }

    public static Label create(UiIcon icon, double size) {
        // Falls back to the theme's secondary text colour when the caller gives no fill.
        return create(icon, size, ThemeTokens.Colors.TEXT_SECONDARY);
    }

    public static Label create(UiIcon icon, double size, Paint fill) {
        Label label = new Label(icon.glyph());
        label.getStyleClass().add("ui-icon");
        label.setAlignment(Pos.CENTER);
        label.setFont(Font.font("Segoe UI Symbol", size));
        label.setTextFill(fill);
        // Four units of padding around the font size: size 16 gives a 20 by 20 minimum and
        // preferred size. No maximum is set, so a parent may stretch the label, whereas VectorIcon
        // pins its maximum too.
        label.setMinSize(size + 4, size + 4);
        label.setPrefSize(size + 4, size + 4);
        // Pointer events go to the control underneath, so the icon never takes clicks or hover
        // away from its button.
        label.setMouseTransparent(true);
        return label;
    }

    /** Returns a vector stroke icon for the primary navigation, falling back to the glyph label elsewhere. */
    public static Node createSidebarGraphic(UiIcon icon, double size, Paint fill) {
        if (supportsSidebarVector(icon)) {
            return createSidebarVector(icon, size, fill);
        }
        return create(icon, size, fill);
    }

    /**
     * Lets a caller recolour whatever createSidebarGraphic returned without knowing which of the
     * two forms it got.
     */
    public static void tintGraphic(Node graphic, Paint fill) {
        if (graphic instanceof Label label) {
            label.setTextFill(fill);
        } else if (graphic instanceof VectorIcon icon) {
            icon.setColor(fill);
        }
    }

    /**
     * Must stay in step with the cases in createSidebarVector; an icon listed here without a case
     * there would come back as an empty VectorIcon.
     */
    private static boolean supportsSidebarVector(UiIcon icon) {
        return switch (icon) {
            case HOME, SKINS, COSMETICS, MODS, RESOURCE_PACKS, SHADERS -> true;
            default -> false;
        };
    }

    /**
     * Path coordinates span roughly 0 to 14 units and are never scaled by size, so the pane grows
     * to size + 4 while the StackPane centres the drawing at its fixed scale.
     */
    private static VectorIcon createSidebarVector(UiIcon icon, double size, Paint fill) {
        VectorIcon graphic = new VectorIcon(size);
        switch (icon) {
            case HOME -> {
                graphic.add(outline("M2.5 6.3 L7 2.8 L11.5 6.3 M4 6 V11.2 H10 V6 M6.5 11.2 V8.6 H7.5 V11.2", 1.35));
            }
            case SKINS -> {
                graphic.add(outline("M4.5 3 L2.5 5.2 L4.3 7 L5.3 5.9 V11.4 H8.7 V5.9 L9.7 7 L11.5 5.2 L9.5 3 H8.4 C8.1 3.8 7.6 4.2 7 4.2 C6.4 4.2 5.9 3.8 5.6 3 Z", 1.25));
            }
            case COSMETICS -> {
                graphic.add(outline("M7 2.4 L8 6 L11.6 7 L8 8 L7 11.6 L6 8 L2.4 7 L6 6 Z", 1.2));
                graphic.add(outline("M3.2 3.7 L4.1 4.6 M9.9 9.4 L10.8 10.3 M9.9 4.6 L10.8 3.7 M3.2 10.3 L4.1 9.4", 1.15));
            }
            case MODS -> {
                graphic.add(outline("M5.4 2.2 C5.4 1.3 6.1 0.8 7 0.8 C7.9 0.8 8.6 1.3 8.6 2.2 V3.1 H10.4 C11 3.1 11.4 3.5 11.4 4.1 V5.9 H12.2 C13.1 5.9 13.6 6.6 13.6 7.5 C13.6 8.4 13.1 9.1 12.2 9.1 H11.4 V10.9 C11.4 11.5 11 11.9 10.4 11.9 H8.6 V11 C8.6 10.1 7.9 9.6 7 9.6 C6.1 9.6 5.4 10.1 5.4 11 V11.9 H3.6 C3 11.9 2.6 11.5 2.6 10.9 V9.1 H1.8 C0.9 9.1 0.4 8.4 0.4 7.5 C0.4 6.6 0.9 5.9 1.8 5.9 H2.6 V4.1 C2.6 3.5 3 3.1 3.6 3.1 H5.4 Z", 1.15));
            }
            case RESOURCE_PACKS -> {
                graphic.add(outline("M7 2.2 L11.2 4.6 V9.4 L7 11.8 L2.8 9.4 V4.6 Z M7 2.2 V6.9 M2.8 4.6 L7 6.9 L11.2 4.6", 1.2));
            }
            case SHADERS -> {
                graphic.add(line(4.0, 10.6, 8.7, 5.9, 1.35));
                graphic.add(outline("M8.3 2.5 L8.3 4.1 M7.5 3.3 L9.1 3.3 M10.4 4.6 L10.4 5.6 M9.9 5.1 L10.9 5.1", 1.15));
            }
            default -> {
            }
        }
        // Colour is applied after every shape is added, because setColor only reaches shapes
        // already in the list.
        graphic.setColor(fill);
        return graphic;
    }

    private static SVGPath outline(String content, double strokeWidth) {
        SVGPath path = new SVGPath();
        // The transparent fill set in styleStroke means only the stroke of these paths is painted.
        path.setContent(content);
        styleStroke(path, strokeWidth);
        return path;
    }

    private static Line line(double startX, double startY, double endX, double endY, double strokeWidth) {
        Line line = new Line(startX, startY, endX, endY);
        styleStroke(line, strokeWidth);
        return line;
    }

    /**
     * Stroke colour is deliberately left unset here; setColor supplies it for every shape of the
     * icon.
     */
    private static void styleStroke(Shape shape, double strokeWidth) {
        shape.setFill(Color.TRANSPARENT);
        shape.setStrokeWidth(strokeWidth);
        shape.setStrokeLineCap(StrokeLineCap.ROUND);
        shape.setStrokeLineJoin(StrokeLineJoin.ROUND);
        shape.setSmooth(true);
        shape.setMouseTransparent(true);
    }

    /**
     * Keeps its own shape list, separate from its children, so setColor strokes exactly the shapes
     * added through add; the private constructor means instances come only from
     * createSidebarVector.
     */
    public static final class VectorIcon extends StackPane {

        private final List<Shape> shapes = new ArrayList<>();

        private VectorIcon(double size) {
            setAlignment(Pos.CENTER);
            setMinSize(size + 4, size + 4);
            setPrefSize(size + 4, size + 4);
            // The maximum is pinned as well, so layout panes cannot stretch the icon beyond size +
            // 4.
            setMaxSize(size + 4, size + 4);
            setMouseTransparent(true);
        }

        private void add(Shape shape) {
            shapes.add(shape);
            getChildren().add(shape);
        }

        public void setColor(Paint color) {
            for (Shape shape : shapes) {
                shape.setStroke(color);
            }
        }
    }
}
