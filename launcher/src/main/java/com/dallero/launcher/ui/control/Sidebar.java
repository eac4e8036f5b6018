package com.dallero.launcher.ui.control;

import com.dallero.launcher.ui.theme.ThemeTokens;
import com.dallero.launcher.ui.util.UiLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Fixed 220 px wide. The vertical spacer pushes the footer row to the bottom of the column.
 */
public final class Sidebar extends GlassPanel {
    private final VBox primaryItems = new VBox(6);
    private final HBox footerRow = new HBox(8);
    private final List<SidebarItem> trackedItems = new ArrayList<>();
    private final Label tagline = new Label();

    /**
     * Constructs a new Sidebar with the specified brand badge and tagline.
     *
     * @param badgeText The badge text to display at the top of the sidebar.
     * @param taglineText The optional tagline text displayed below the badge.
     */
    public Sidebar(String badgeText, String taglineText) {
        getStyleClass().add("app-sidebar");
        setPadding(new Insets(28, 16, 20, 16));
        setPrefWidth(ThemeTokens.Sizes.SIDEBAR_WIDTH);
        setMinWidth(ThemeTokens.Sizes.SIDEBAR_WIDTH);
        setMaxWidth(ThemeTokens.Sizes.SIDEBAR_WIDTH);

        VBox content = new VBox();
        content.setSpacing(20);
        content.setFillWidth(true);

        VBox brandColumn = new VBox(6);
        brandColumn.setAlignment(Pos.CENTER_LEFT);
        brandColumn.getStyleClass().add("sidebar-brand");

        Label badge = new Label(badgeText);
        badge.getStyleClass().add("sidebar-brand-badge");
        badge.setMaxWidth(Double.MAX_VALUE);
        badge.setAlignment(Pos.CENTER);

        tagline.setText(taglineText == null ? "" : taglineText.toUpperCase(Locale.ENGLISH));
        tagline.getStyleClass().add("sidebar-brand-tagline");
        tagline.setMaxWidth(Double.MAX_VALUE);
        tagline.setAlignment(Pos.CENTER);
        // A null or empty tagline is hidden and unmanaged, so it takes no space in the brand
        // column.
        tagline.setVisible(taglineText != null && !taglineText.isEmpty());
        tagline.setManaged(taglineText != null && !taglineText.isEmpty());

        brandColumn.getChildren().addAll(badge, tagline);

        primaryItems.setFillWidth(true);
        footerRow.setAlignment(Pos.CENTER_LEFT);
        footerRow.getStyleClass().add("sidebar-footer-row");

        content.getChildren().addAll(
                brandColumn,
                new SectionTitle("Navigate"),
                primaryItems,
                UiLayout.verticalSpacer(),
                footerRow
        );
        VBox.setMargin(primaryItems, new Insets(4, 0, 0, 0));
        VBox.setMargin(footerRow, new Insets(0, 0, 0, 4));

        getChildren().add(content);
    }

    /**
     * Constructs a new Sidebar with the specified brand badge and no tagline.
     *
     * @param badgeText The badge text to display at the top of the sidebar.
     */
    public Sidebar(String badgeText) {
        // The empty tagline leaves the tagline label hidden.
        this(badgeText, "");
    }

    /**
     * Sets the primary navigation items in the sidebar.
     * Clears existing items and adds the new ones in order.
     *
     * @param items The SidebarItem instances to display. Can be empty but not null.
     * @throws NullPointerException if items is null
     */
    public void setPrimaryItems(SidebarItem... items) {
        primaryItems.getChildren().clear();
        for (SidebarItem item : items) {
            // Tracked items are the only ones setSelectedItem updates. This list is never cleared,
            // so items from earlier calls stay tracked.
            trackedItems.add(item);
            // Added with addEventHandler, so it runs alongside any setOnAction the caller installs
            // on the item.
            item.addEventHandler(ActionEvent.ACTION, new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    setSelectedItem(item);
                }
            });
            primaryItems.getChildren().add(item);
        }
    }

    /**
     * Sets the footer action buttons.
     *
     * @param buttons The nodes to display as footer buttons.
     */
    public void setFooterButtons(Node... buttons) {
        footerRow.getChildren().setAll(buttons);
    }

    /**
     * Sets secondary items in the footer row (convenience overload of setFooterButtons).
     *
     * @param items The SidebarItem instances to display in the footer. Can be empty but not null.
     * @throws NullPointerException if items is null
     */
    public void setSecondaryItems(SidebarItem... items) {
        // Secondary items are not tracked, so selection never changes their selected state.
        Node[] nodes = new Node[items.length];
        System.arraycopy(items, 0, nodes, 0, items.length);
        setFooterButtons(nodes);
    }

    /**
     * Updates the selected state of sidebar items.
     * Only the specified item will have the selected state enabled.
     *
     * @param item The SidebarItem to select. Can be null to deselect all.
     */
    public void setSelectedItem(SidebarItem item) {
        // Passing null or an untracked item deselects every tracked item.
        for (SidebarItem trackedItem : trackedItems) {
            trackedItem.setSelected(trackedItem == item);
        }
    }
}
