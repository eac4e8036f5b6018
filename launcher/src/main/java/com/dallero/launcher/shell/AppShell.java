/*
 * Builds the launcher's main window frame: a layered background stack with a chrome pane on top
 * that places a sidebar on the left and, in the remaining area, a top bar, a swappable content
 * slot and a footer. The top bar holds a page icon, an upper-cased crumb over a title, and an
 * optional trailing node pushed to the right edge by a growing spacer. Callers keep the frame and
 * change only its pieces through setPageTitle, setContent and setTopBarTrailing, which each
 * replace the children of a holder built once in the constructor.
 */
package com.dallero.launcher.shell;

import com.dallero.launcher.ui.control.AmbientParticleField;
import com.dallero.launcher.ui.control.ArenaParallaxBackdrop;
import com.dallero.launcher.ui.control.FooterBar;
import com.dallero.launcher.ui.control.LayeredBackground;
import com.dallero.launcher.ui.control.Sidebar;
import com.dallero.launcher.ui.theme.ThemeTokens;
import com.dallero.launcher.ui.util.LucideIcons;

import java.util.Locale;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public final class AppShell extends StackPane {
    /**
     * Holds exactly the current page node; setContent replaces its children rather than rebuilding
     * the layout.
     */
    private final StackPane contentHolder = new StackPane();
    private final Label pageTitleLabel = new Label();
    private final StackPane pageIconHolder = new StackPane();
    private final Label crumbLabel = new Label();
    /**
     * Right-aligned slot at the end of the top bar; emptied when given null, otherwise holds the
     * one node passed in.
     */
    private final HBox topBarTrailing = new HBox();

    public AppShell(Sidebar sidebar, Node initialContent, FooterBar footerBar) {
        this(sidebar, initialContent, footerBar, null);
    }

    /**
     * The trailing node may be null, which leaves the top bar's right-hand slot empty.
     */
    public AppShell(Sidebar sidebar, Node initialContent, FooterBar footerBar, Node trailingTopBarNode) {
        getStyleClass().add("app-shell");

        BorderPane chrome = new BorderPane();
        chrome.getStyleClass().add("app-shell-chrome");

        BorderPane mainArea = new BorderPane();
        mainArea.getStyleClass().add("app-shell-main-area");

        contentHolder.getStyleClass().add("app-shell-content");
        contentHolder.getChildren().setAll(initialContent);

        Node topBar = buildTopBar();
        setTopBarTrailing(trailingTopBarNode);

        chrome.setLeft(sidebar);
        chrome.setCenter(mainArea);
        mainArea.setTop(topBar);
        mainArea.setCenter(contentHolder);
        mainArea.setBottom(footerBar);

        BorderPane.setMargin(sidebar, Insets.EMPTY);
        BorderPane.setMargin(contentHolder, Insets.EMPTY);
        BorderPane.setMargin(footerBar, Insets.EMPTY);
        BorderPane.setMargin(topBar, Insets.EMPTY);

        // StackPane paints later children over earlier ones, so the backdrop sits lowest, then the
        // background and particles, with the chrome drawn above all three.
        getChildren().addAll(
            new ArenaParallaxBackdrop(),
            new LayeredBackground(),
            new AmbientParticleField(),
            chrome
        );
    }

    /**
     * Fills the shared crumb, title, icon and trailing fields into a row, so it must run before
     * setPageTitle or setTopBarTrailing have anything visible to update.
     */
    private Node buildTopBar() {
        HBox topBar = new HBox(14);
        topBar.getStyleClass().add("app-shell-topbar");
        topBar.setAlignment(Pos.CENTER_LEFT);
        topBar.setPadding(new Insets(14, 18, 14, 22));
        topBar.setMinHeight(ThemeTokens.Sizes.TOPBAR_HEIGHT);
        topBar.setPrefHeight(ThemeTokens.Sizes.TOPBAR_HEIGHT);

        // Page icon
        pageIconHolder.getStyleClass().add("app-shell-page-icon");

        // Page title block — crumb above title
        crumbLabel.getStyleClass().add("app-shell-page-crumb");
        pageTitleLabel.getStyleClass().add("app-shell-page-title");

        // The icon and the crumb-over-title text box sit side by side, with a 12 px left margin
        // separating the text from the icon.
        HBox titleColumn = new HBox(2);
        titleColumn.setAlignment(Pos.CENTER_LEFT);
        VBox textBox = new VBox(0d, crumbLabel, pageTitleLabel);
        textBox.setAlignment(Pos.CENTER_LEFT);
        titleColumn.getChildren().addAll(pageIconHolder, textBox);
        HBox.setMargin(textBox, new Insets(0, 0, 0, 12));

        // The spacer takes all spare width, which pushes the trailing slot to the far right of the
        // bar.
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        topBarTrailing.setAlignment(Pos.CENTER_RIGHT);
        topBarTrailing.setSpacing(10.0);

        topBar.getChildren().addAll(titleColumn, spacer, topBarTrailing);
        return topBar;
    }

    public void setTopBarTrailing(Node node) {
        if (node == null) {
            topBarTrailing.getChildren().clear();
            return;
        }
        topBarTrailing.getChildren().setAll(node);
    }

    /**
     * Update the page header.
     *
     * @param crumb         small crumb path shown in upper case (or null)
     * @param title         prominent page title
     * @param lucideIconName Lucide icon name or null for no icon
     */
    public void setPageTitle(String crumb, String title, String lucideIconName) {
        // Upper-casing with a fixed English locale keeps the crumb's text the same whatever the
        // machine's default locale is.
        crumbLabel.setText(crumb == null ? "" : crumb.toUpperCase(Locale.ENGLISH));
        // An empty or null crumb is both hidden and unmanaged, so the layout gives it no space and
        // the title alone is centred vertically.
        crumbLabel.setVisible(crumb != null && !crumb.isEmpty());
        crumbLabel.setManaged(crumb != null && !crumb.isEmpty());

        pageTitleLabel.setText(title == null ? "" : title);

        // Any previous icon is removed first, so a null name or an unknown icon leaves the holder
        // empty rather than showing the old page's glyph.
        pageIconHolder.getChildren().clear();
        if (lucideIconName != null && !lucideIconName.isEmpty()) {
            LucideIcons.IconNode glyph = LucideIcons.of(
                lucideIconName, 24d, ThemeTokens.Colors.ACCENT_BRIGHT);
            // LucideIcons.of can return null for a name it does not resolve; in that case
            // execution falls through and the holder is hidden.
            if (glyph != null) {
                pageIconHolder.getChildren().add(glyph);
                pageIconHolder.setVisible(true);
                pageIconHolder.setManaged(true);
                return;
            }
        }
        // Reached when no icon name was given or no glyph was found; hiding and unmanaging the
        // holder collapses its space in the title row.
        pageIconHolder.setVisible(false);
        pageIconHolder.setManaged(false);
    }

    /**
     * Swaps the visible page while the top bar, sidebar and footer stay in place.
     */
    public void setContent(Node content) {
        contentHolder.getChildren().setAll(content);
    }
}
