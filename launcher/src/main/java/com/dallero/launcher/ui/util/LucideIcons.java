/*
 * Turns a named SVG resource into a fixed-size, stroke-only JavaFX node. load reads the resource
 * text, and parseSvg scans it with one regular expression per element type to build template
 * shapes, which are cached per name. IconNode then copies each template shape, applies the shared
 * Lucide stroke style and scales a Group of the copies from the 24-unit view box to the requested
 * size. The templates in a ParsedIcon are never placed in a scene, so one cached parse can back
 * many nodes, because a JavaFX node can have only one parent. setColor can restroke an existing
 * node after construction.
 */
package com.dallero.launcher.ui.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Polyline;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;
import javafx.scene.shape.Shape;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;
import javafx.scene.transform.Scale;

/**
 * Converter from bundled Lucide SVG resources into a JavaFX scene graph.
 *
 * <p>Each {@code /icons/<name>.svg} resource is parsed at runtime into
 * JavaFX shapes ({@code SVGPath}, {@code Line}, {@code Polyline},
 * {@code Polygon}, {@code Rectangle}, {@code Circle}) wrapped in an
 * {@code IconNode}. The {@code Names} class holds the known icon names.</p>
 *
 * <p>Resources are cached the first time they are loaded, so repeated calls
 * with the same name return a fresh node backed by the shared parsed shape
 * metadata but with its own JavaFX fill/stroke state.</p>
 */
public final class LucideIcons {

    /**
     * Resource lookup is absolute on the classpath, so the name "play" resolves to
     * /icons/play.svg.
     */
    private static final String ICON_RESOURCE_ROOT = "/icons/";
    /**
     * Edge length of the coordinate space that all parsed geometry uses. IconNode divides the
     * requested size by it, so size 24 gives scale 1 and size 18 gives 0.75.
     */
    private static final double LUCIDE_VIEWBOX = 24.0;

    /**
     * Keyed by the exact name passed to of(). Only successful parses are stored, so a missing or
     * unreadable resource is looked up again on every call.
     */
    private static final Map<String, ParsedIcon> CACHE = new ConcurrentHashMap<>();

    private LucideIcons() { }

    /**
     * Build an icon node.
     *
     * @param name    Lucide icon name (e.g. {@code "settings"}, {@code "play"})
     * @param size    desired edge length in pixels
     * @param color   stroke colour for the icon shapes
     * @return an icon node sized to {@code size x size}, or {@code null} if the
     *         icon cannot be located or read
     */
    public static IconNode of(String name, double size, Paint color) {
        ParsedIcon parsed = load(name);
        // A null here covers a null or empty name, a missing resource and a read failure, so
        // callers of of() must handle null.
        if (parsed == null) {
            return null;
        }
        // The constructor sets width, caps and joins but no stroke paint, so the colour is applied
        // here before the node is handed out.
        IconNode node = new IconNode(parsed, size);
        node.setColor(color);
        return node;
    }

    /** Convenience overload using the default stone colour. */
    public static IconNode of(String name, double size) {
        // Fallback colour for callers that do not theme the icon; Color.web builds a new Color on
        // each call.
        return of(name, size, Color.web("#b9b6c6"));
    }

    // ---------------------------------------------------------------------
    // Parsing

    private static ParsedIcon load(String name) {
        // This guard runs before the cache lookup because ConcurrentHashMap.get throws on a null
        // key.
        if (name == null || name.isEmpty()) return null;
        ParsedIcon cached = CACHE.get(name);
        if (cached != null) return cached;
        // getResourceAsStream returns null rather than throwing when the file is absent.
        InputStream in = LucideIcons.class.getResourceAsStream(ICON_RESOURCE_ROOT + name + ".svg");
        if (in == null) return null;
        StringBuilder sb = new StringBuilder(2048);
        // try-with-resources closes the reader, and with it the stream, on both the normal and the
        // failure path. Lines are re-joined with '\n'; the patterns' [^>]* also spans newlines, so
        // attributes split across lines still match.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException ex) {
            // A read failure is not cached, so the next call for this name tries again.
            return null;
        }
        ParsedIcon parsed = parseSvg(sb.toString());
        // An SVG with no recognised elements still caches an icon with zero shapes, which yields
        // an empty node of the requested size.
        CACHE.put(name, parsed);
        return parsed;
    }

    /**
     * Each pattern matches a start tag by element name. The \b after the name keeps <line from
     * matching <linearGradient, and the \b before d keeps id= from matching. Only double-quoted,
     * non-empty values are captured.
     */
    private static final Pattern PATH_PATTERN    = Pattern.compile("<path\\b[^>]*\\bd=\"([^\"]+)\"");
    private static final Pattern LINE_PATTERN    = Pattern.compile("<line\\b([^>]*)>");
    private static final Pattern POLYLINE_PATTERN = Pattern.compile("<polyline\\b[^>]*\\bpoints=\"([^\"]+)\"");
    private static final Pattern POLYGON_PATTERN  = Pattern.compile("<polygon\\b[^>]*\\bpoints=\"([^\"]+)\"");
    private static final Pattern RECT_PATTERN     = Pattern.compile("<rect\\b([^>]*)>");
    private static final Pattern CIRCLE_PATTERN   = Pattern.compile("<circle\\b([^>]*)>");
    private static final Pattern ATTR_PATTERN     = Pattern.compile("\\b(\\w+)=\"([^\"]+)\"");

    /**
     * Parse a Lucide SVG document into JavaFX shape definitions.
     *
     * <p>The parser is deliberately conservative: it understands the
     * primitives that Lucide ships (path / line / polyline / polygon / rect /
     * circle). It does not aim to support arbitrary SVG.</p>
     */
    private static ParsedIcon parseSvg(String svg) {
        // Shapes are collected one element type at a time, so paths come first, then lines,
        // polylines, polygons, rects and circles, whatever their order in the file. Later shapes
        // draw over earlier ones.
        List<Shape> shapes = new ArrayList<>();

        Matcher m = PATH_PATTERN.matcher(svg);
        while (m.find()) {
            String data = m.group(1);
            SVGPath p = new SVGPath();
            // SVGPath accepts SVG path-data syntax directly, so the d value is passed through
            // unchanged.
            p.setContent(data);
            shapes.add(p);
        }

        m = LINE_PATTERN.matcher(svg);
        while (m.find()) {
            // Missing or non-numeric coordinates default to 0, so a line with only x2 and y2
            // starts at the origin.
            Map<String, String> a = parseAttrs(m.group(1));
            Line l = new Line(
                    parseDouble(a.get("x1"), 0),
                    parseDouble(a.get("y1"), 0),
                    parseDouble(a.get("x2"), 0),
                    parseDouble(a.get("y2"), 0));
            shapes.add(l);
        }

        m = POLYLINE_PATTERN.matcher(svg);
        while (m.find()) {
            Polyline pl = new Polyline();
            // points="5 12 12 5" becomes [5, 12, 12, 5], which JavaFX reads as alternating x,y
            // pairs.
            pl.getPoints().setAll(parsePointList(m.group(1)));
            shapes.add(pl);
        }

        m = POLYGON_PATTERN.matcher(svg);
        while (m.find()) {
            Polygon pg = new Polygon();
            // Unlike Polyline, Polygon closes the outline back to its first point.
            pg.getPoints().setAll(parsePointList(m.group(1)));
            shapes.add(pg);
        }

        m = RECT_PATTERN.matcher(svg);
        while (m.find()) {
            Map<String, String> a = parseAttrs(m.group(1));
            Rectangle r = new Rectangle(
                    parseDouble(a.get("x"), 0),
                    parseDouble(a.get("y"), 0),
                    parseDouble(a.get("width"), 0),
                    parseDouble(a.get("height"), 0));
            // JavaFX arc sizes are corner diameters while SVG rx/ry are radii, hence the doubling:
            // rx="2" gives arcWidth 4. As in SVG, a missing ry takes rx.
            r.setArcWidth(parseDouble(a.get("rx"), 0) * 2);
            r.setArcHeight(parseDouble(a.get("ry"), parseDouble(a.get("rx"), 0)) * 2);
            shapes.add(r);
        }

        m = CIRCLE_PATTERN.matcher(svg);
        while (m.find()) {
            Map<String, String> a = parseAttrs(m.group(1));
            Circle c = new Circle(
                    parseDouble(a.get("cx"), 0),
                    parseDouble(a.get("cy"), 0),
                    parseDouble(a.get("r"), 0));
            shapes.add(c);
        }

        return new ParsedIcon(shapes);
    }

    private static List<Double> parsePointList(String raw) {
        if (raw == null || raw.isEmpty()) return Collections.emptyList();
        // After the trim, any run of whitespace and commas counts as one separator, so "3,6 9 ,
        // 12" yields four tokens. A leading comma still produces an empty first token, which the
        // isEmpty check drops.
        String[] parts = raw.trim().split("[\\s,]+");
        List<Double> out = new ArrayList<>(parts.length);
        for (String p : parts) {
            if (!p.isEmpty()) {
                try {
                    // An unparsable token is skipped rather than discarding the whole list.
                    out.add(Double.valueOf(p));
                } catch (NumberFormatException ignored) {
                    // ignore malformed token
                }
            }
        }
        return out;
    }

    private static Map<String, String> parseAttrs(String attrs) {
        Map<String, String> m = new HashMap<>(8);
        Matcher am = ATTR_PATTERN.matcher(attrs);
        while (am.find()) {
            // If an attribute name repeats, the later value overwrites the earlier one.
            m.put(am.group(1), am.group(2));
        }
        return m;
    }

    private static double parseDouble(String s, double fallback) {
        // Both null and non-numeric text return the fallback; for example rx="abc" with fallback 0
        // gives 0.
        if (s == null) return fallback;
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

    // ---------------------------------------------------------------------
    // Parsed representation

    private static final class ParsedIcon {
        /**
         * Template list only: it is copied into each IconNode and never attached to a scene. It is
         * an unmodifiable snapshot of what parseSvg built.
         */
        private final List<Shape> shapes;
        ParsedIcon(List<Shape> shapes) {
            this.shapes = Collections.unmodifiableList(new ArrayList<>(shapes));
        }
    }

    // ---------------------------------------------------------------------
    // Icon node

    /**
     * Renderable icon node. Acts as a {@link StackPane} wrapper around copies
     * of the parsed shapes, scaled from the 24px Lucide view box to the
     * requested size.
     */
    public static final class IconNode extends StackPane {

        /**
         * Per-node copies in the same order as the templates; setColor restrokes every one of
         * them.
         */
        private final List<Shape> shapes;
        /**
         * Last paint passed to setColor. It stays null until of() calls setColor.
         */
        private Paint color;

        IconNode(ParsedIcon parsed, double size) {
            super();
            // Size 48 gives scale 2, so the 24-unit view box fills 48 px.
            double scale = size / LUCIDE_VIEWBOX;
            Group group = new Group();
            List<Shape> inst = new ArrayList<>(parsed.shapes.size());
            for (Shape shape : parsed.shapes) {
                Shape copy = duplicate(shape);
                // duplicate returns null only for shape types that parseSvg never creates, so
                // every template is copied in practice.
                if (copy == null) continue;
                styleAsLucide(copy);
                inst.add(copy);
                group.getChildren().add(copy);
            }
            // Scaling the whole group also scales the 2-unit stroke, so at size 48 lines render 4
            // px wide and keep their proportions. Pivot 0,0 keeps the view-box origin fixed.
            group.getTransforms().add(new Scale(scale, scale, 0, 0));
            shapes = Collections.unmodifiableList(inst);
            getChildren().add(group);
            setAlignment(Pos.CENTER);
            // Min, pref and max are all equal to size, so parent layouts can neither stretch nor
            // shrink the node.
            setMinSize(size, size);
            setPrefSize(size, size);
            setMaxSize(size, size);
            // Mouse-transparent, so mouse events reach the nodes underneath the icon instead of
            // the icon itself.
            setMouseTransparent(true);
        }

        /**
         * Builds a new, unattached shape with the source geometry only. Fill, stroke and width are
         * not copied; the constructor and setColor set them afterwards.
         */
        private static Shape duplicate(Shape source) {
            if (source instanceof SVGPath) {
                SVGPath copy = new SVGPath();
                copy.setContent(((SVGPath) source).getContent());
                return copy;
            }
            if (source instanceof Line) {
                Line l = (Line) source;
                return new Line(l.getStartX(), l.getStartY(), l.getEndX(), l.getEndY());
            }
            if (source instanceof Polyline) {
                Polyline pl = new Polyline();
                // setAll copies the point values into the new shape's own list, so the copy does
                // not share the template's ObservableList.
                pl.getPoints().setAll(((Polyline) source).getPoints());
                return pl;
            }
            if (source instanceof Polygon) {
                Polygon pg = new Polygon();
                pg.getPoints().setAll(((Polygon) source).getPoints());
                return pg;
            }
            if (source instanceof Rectangle) {
                Rectangle r = (Rectangle) source;
                Rectangle copy = new Rectangle(r.getX(), r.getY(), r.getWidth(), r.getHeight());
                copy.setArcWidth(r.getArcWidth());
                copy.setArcHeight(r.getArcHeight());
                return copy;
            }
            if (source instanceof Circle) {
                Circle c = (Circle) source;
                return new Circle(c.getCenterX(), c.getCenterY(), c.getRadius());
            }
            return null;
        }

        /**
         * Lucide style in view-box units: no fill, stroke width 2, and round caps and joins.
         */
        private static void styleAsLucide(Shape shape) {
            shape.setFill(Color.TRANSPARENT);
            shape.setStrokeWidth(2.0);
            shape.setStrokeLineCap(StrokeLineCap.ROUND);
            shape.setStrokeLineJoin(StrokeLineJoin.ROUND);
            shape.setSmooth(true);
            shape.setMouseTransparent(true);
        }

        public Paint getColor() { return color; }

        /**
         * Only the stroke is changed and the fill stays transparent. Passing null removes the
         * stroke from every shape.
         */
        public void setColor(Paint color) {
            this.color = color;
            for (Shape s : shapes) {
                s.setStroke(color);
            }
        }

        /** Returns this node itself. */
        public Node detach() { return this; }

        /** Update the colour of an existing icon node and refresh all shapes. */
        public static void recolor(Node node, Paint color) {
            // Nodes that are not IconNodes, including null, are left untouched.
            if (node instanceof IconNode) {
                ((IconNode) node).setColor(color);
            }
        }
    }

    // ---------------------------------------------------------------------
    // Names companion

    /**
     * Constants for the Lucide icon names, organised into a single place so
     * call-sites do not stringly-type icon names.
     */
    public static final class Names {

        private Names() { }

        /**
         * Each value is a resource base name. It must match a file under /icons/, or of() returns
         * null for it.
         */
        public static final String PLAY = "play";
        public static final String SWORDS = "swords";
        public static final String NEWSPAPER = "newspaper";
        public static final String SHIRT = "shirt";
        public static final String SETTINGS = "settings";
        public static final String USER = "user";
        public static final String USER_CIRCLE = "user-circle";
        public static final String LOG_OUT = "log-out";
        public static final String LOG_IN = "log-in";
        public static final String DOOR_OPEN = "door-open";
        public static final String MESSAGE_CIRCLE = "message-circle";
        public static final String SCROLL_TEXT = "scroll-text";
        public static final String CHEVRON_DOWN = "chevron-down";
        public static final String CHEVRON_RIGHT = "chevron-right";
        public static final String CHEVRON_LEFT = "chevron-left";
        public static final String CHECK = "check";
        public static final String CHECK_CIRCLE = "check-circle";
        public static final String X = "x";
        public static final String X_CIRCLE = "x-circle";
        public static final String INFO = "info";
        public static final String ALERT_TRIANGLE = "alert-triangle";
        public static final String ALERT_CIRCLE = "alert-circle";
        public static final String CIRCLE = "circle";
        public static final String CIRCLE_DOT = "circle-dot";
        public static final String DOT = "dot";
        public static final String ARROW_RIGHT = "arrow-right";
        public static final String ARROW_UP_RIGHT = "arrow-up-right";
        public static final String ARROW_DOWN = "arrow-down";
        public static final String MEMORY_STICK = "memory-stick";
        public static final String CPU = "cpu";
        public static final String WIFI = "wifi";
        public static final String WIFI_OFF = "wifi-off";
        public static final String SERVER = "server";
        public static final String USERS = "users";
        public static final String CROWN = "crown";
        public static final String FLAME = "flame";
        public static final String SHIELD = "shield";
        public static final String SWORD = "sword";
        public static final String STAR = "star";
        public static final String SPARKLES = "sparkles";
        public static final String DOWNLOAD = "download";
        public static final String DOWNLOAD_CLOUD = "download-cloud";
        public static final String REFRESH_CW = "refresh-cw";
        public static final String ROTATE_CW = "rotate-cw";
        public static final String COPY = "copy";
        public static final String EXTERNAL_LINK = "external-link";
        public static final String PLUS = "plus";
        public static final String MINUS = "minus";
        public static final String MORE_HORIZONTAL = "more-horizontal";
        public static final String MORE_VERTICAL = "more-vertical";
        public static final String SEARCH = "search";
        public static final String FILTER = "filter";
        public static final String CLOCK = "clock";
        public static final String CALENDAR = "calendar";
        public static final String TROPHY = "trophy";
        public static final String GAMEPAD_2 = "gamepad-2";
        public static final String HEADPHONES = "headphones";
        public static final String VOLUME_2 = "volume-2";
        public static final String EYE = "eye";
        public static final String EYE_OFF = "eye-off";
        public static final String LOCK = "lock";
        public static final String UNLOCK = "unlock";
        public static final String KEY = "key";
        public static final String USER_PLUS = "user-plus";
        public static final String USER_X = "user-x";

        /** Enumerate every icon name known to this class. */
        public static List<String> all() {
            // Lists all 65 constants in declaration order. Arrays.asList gives a fixed-size list,
            // so add or remove calls throw.
            return Arrays.asList(
                    PLAY, SWORDS, NEWSPAPER, SHIRT, SETTINGS, USER, USER_CIRCLE,
                    LOG_OUT, LOG_IN, DOOR_OPEN, MESSAGE_CIRCLE, SCROLL_TEXT,
                    CHEVRON_DOWN, CHEVRON_RIGHT, CHEVRON_LEFT,
                    CHECK, CHECK_CIRCLE, X, X_CIRCLE, INFO,
                    ALERT_TRIANGLE, ALERT_CIRCLE,
                    CIRCLE, CIRCLE_DOT, DOT,
                    ARROW_RIGHT, ARROW_UP_RIGHT, ARROW_DOWN,
                    MEMORY_STICK, CPU, WIFI, WIFI_OFF, SERVER, USERS,
                    CROWN, FLAME, SHIELD, SWORD, STAR, SPARKLES,
                    DOWNLOAD, DOWNLOAD_CLOUD, REFRESH_CW, ROTATE_CW,
                    COPY, EXTERNAL_LINK, PLUS, MINUS,
                    MORE_HORIZONTAL, MORE_VERTICAL,
                    SEARCH, FILTER,
                    CLOCK, CALENDAR, TROPHY, GAMEPAD_2, HEADPHONES,
                    VOLUME_2, EYE, EYE_OFF, LOCK, UNLOCK, KEY,
                    USER_PLUS, USER_X);
        }
    }
}
