/*
 * Builds the launcher's main screen: a shell holding a sidebar, footer, account button and a
 * content area that switches between a play page and a settings page. Pages are built on demand by
 * per-section factories and kept in an enum map, so each registered page is created once and
 * reused; a factory that throws gets a cached error page instead. A single play button is shared
 * by the play page, and its disabled state is bound to launch, client, auth and account state.
 * Settings controls bind to LauncherState properties, and the "Open" actions try the desktop API
 * first and an OS command second.
 */
package com.dallero.launcher.screen;

import com.dallero.launcher.LauncherDiagnostics;
import com.dallero.launcher.account.AccountManager;
import com.dallero.launcher.auth.microsoft.MicrosoftSignInFlow;
import com.dallero.launcher.model.LauncherPreferences;
import com.dallero.launcher.model.LauncherState;
import com.dallero.launcher.shell.AppShell;
import com.dallero.launcher.ui.control.AccountButton;
import com.dallero.launcher.ui.control.FooterBar;
import com.dallero.launcher.ui.control.Sidebar;
import com.dallero.launcher.ui.control.SidebarItem;
import com.dallero.launcher.ui.control.SkinPreviewPane;
import com.dallero.launcher.ui.control.SplitPlayButton;
import com.dallero.launcher.ui.util.UiAnimation;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.nio.file.Paths;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import javafx.beans.binding.Bindings;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public final class LauncherHomeScreen extends StackPane {

    /**
     * Discord invite shown and opened from the About settings card.
     */
    private static final String DISCORD_INVITE_URL = "https://discord.example";

    private final LauncherState launcherState;
    private final AccountManager accountManager;
    private final MicrosoftSignInFlow signInFlow;
    private final SplitPlayButton splitPlayButton;
    /**
     * Cache of built pages, filled only by resolveSectionPage with either the real page or a
     * failure page, so a section whose factory threw is not rebuilt on later visits.
     */
    private final Map<LauncherSection, Node> sectionPages = new EnumMap<>(LauncherSection.class);
    /**
     * Filled by registerSectionPages, which must run before the first resolveSectionPage call or
     * every section would show the failure page.
     */
    private final Map<LauncherSection, SectionFactory> sectionFactories = new EnumMap<>(LauncherSection.class);
    /**
     * Filled by item() while the sidebar is built; showSection walks it to move the selected
     * highlight.
     */
    private final Map<LauncherSection, SidebarItem> sectionItems = new EnumMap<>(LauncherSection.class);
    private final AppShell appShell;

    /**
     * Convenience constructor that builds its own sign-in flow from the account manager's auth
     * service.
     */
    public LauncherHomeScreen(LauncherState launcherState, AccountManager accountManager) {
        this(launcherState, accountManager, new MicrosoftSignInFlow(accountManager.getMicrosoftAuthService()));
    }

    /**
     * Steps run in dependency order: the play button must exist before the play page is built,
     * factories must be registered before the first page is resolved, sidebar items must be
     * recorded before showSection selects one, and appShell must be assigned before showSection
     * calls setContent on it.
     */
    public LauncherHomeScreen(LauncherState launcherState, AccountManager accountManager, MicrosoftSignInFlow signInFlow) {
        this.launcherState = launcherState;
        this.accountManager = accountManager;
        this.signInFlow = signInFlow;
        getStyleClass().addAll("launcher-root", "launcher-home-screen");

        splitPlayButton = new SplitPlayButton(launcherState.getAvailableVersions(), launcherState.getSelectedVersion());
        // The button is disabled while any of four conditions holds: a launch in progress, a
        // running client, auth in progress, or no active account. Listing the four properties as
        // dependencies makes the binding recompute whenever any of them changes; for example, with
        // an account signed in and nothing busy it is enabled, and it becomes disabled as soon as
        // the client starts.
        splitPlayButton.disableProperty().bind(Bindings.createBooleanBinding(() ->
                        launcherState.getLaunchBusy().get()
                                || launcherState.getClientRunning().get()
                                || launcherState.getAuthBusy().get()
                                || launcherState.getActiveAccount().get() == null,
                launcherState.getLaunchBusy(),
                launcherState.getClientRunning(),
                launcherState.getAuthBusy(),
                launcherState.getActiveAccount()));
        // Seeds the launched look from the current value, because the listener below only fires on
        // later changes.
        splitPlayButton.setLaunched(launcherState.getClientRunning().get());
        // Boolean.TRUE.equals treats a null new value as not running.
        launcherState.getClientRunning().addListener((observable, oldValue, newValue) ->
                splitPlayButton.setLaunched(Boolean.TRUE.equals(newValue)));

        registerSectionPages();

        Sidebar sidebar = buildSidebar();
        FooterBar footerBar = new FooterBar(launcherState);
        AccountButton accountButton = new AccountButton(launcherState, accountManager, signInFlow);

        // Resolving PLAY here caches it, so the showSection(PLAY) call below reuses this same node
        // instead of building a second page around the shared play button.
        appShell = new AppShell(sidebar, resolveSectionPage(LauncherSection.PLAY), footerBar, accountButton);
        getChildren().add(appShell);

        // Applies the selection highlight, title, entrance animation and footer text for the start
        // page, which the AppShell constructor alone does not set.
        showSection(LauncherSection.PLAY);
    }

    /**
     * Delegates to the shared button, so the callback applies wherever the play page shows it.
     */
    public void setOnPlayRequested(Runnable onPlayRequested) {
        splitPlayButton.setOnPlayRequested(onPlayRequested);
    }

    private void registerSectionPages() {
        sectionFactories.put(LauncherSection.PLAY, this::buildPlayPage);
        sectionFactories.put(LauncherSection.SETTINGS, this::buildSettingsPage);
    }

    /**
     * Lookup goes cache, then factory, then failure page. A section with no factory gets a fresh,
     * uncached failure page on each call. A RuntimeException from a factory is logged and its
     * failure page is cached; other Throwables are not caught and propagate to the caller.
     */
    private Node resolveSectionPage(LauncherSection section) {
        Node cached = sectionPages.get(section);
        if (cached != null) {
            return cached;
        }

        SectionFactory factory = sectionFactories.get(section);
        if (factory == null) {
            return buildSectionFailurePage(section, null);
        }

        try {
            Node created = factory.create();
            sectionPages.put(section, created);
            return created;
        } catch (RuntimeException exception) {
            LauncherDiagnostics.log("Failed to build launcher section " + section.title + ".", exception);
            Node fallback = buildSectionFailurePage(section, exception);
            sectionPages.put(section, fallback);
            return fallback;
        }
    }

    private Sidebar buildSidebar() {
        Sidebar sidebar = new Sidebar("AITOCLIENT", "");
        SidebarItem play = item(LauncherSection.PLAY);
        SidebarItem settings = item(LauncherSection.SETTINGS);
        sidebar.setPrimaryItems(play, settings);
        // Starts with Play highlighted, matching the page the constructor shows.
        sidebar.setSelectedItem(play);
        return sidebar;
    }

    private SidebarItem item(LauncherSection section) {
        SidebarItem item = new SidebarItem(section.title, section.iconName);
        // Every sidebar click goes through showSection, so page content, highlight and footer
        // status change together.
        item.setOnAction(event -> showSection(section));
        sectionItems.put(section, item);
        return item;
    }

    /**
     * Can be called repeatedly for the same section; the cached page is reused, but highlight,
     * title, animation and footer status are applied again each time.
     */
    private void showSection(LauncherSection section) {
        Node page = resolveSectionPage(section);
        // Guards against a factory that returned null, which leaves the current page in place.
        if (page == null) {
            return;
        }

        for (Map.Entry<LauncherSection, SidebarItem> entry : sectionItems.entrySet()) {
            // Only the item whose key matches is selected; all the others are cleared.
            entry.getValue().setSelected(entry.getKey() == section);
        }

        appShell.setContent(page);
        // The play page shows an empty title line, while other sections show crumb, title and icon
        // from the enum.
        if (section == LauncherSection.PLAY) {
            appShell.setPageTitle("", "", "");
        } else {
            appShell.setPageTitle(section.crumb, section.title, section.iconName);
        }
        // The entrance animation runs on every show, including when a cached page is shown again.
        UiAnimation.playEntrance(page, 10.0);
        launcherState.getFooterStatus().set(section.footerStatus);
    }

    /**
     * Builds the fallback page. The detail line uses the trimmed exception message, or a generic
     * sentence when there is no exception or the message is null or blank; for example, a message
     * of "boom  " is shown as "boom".
     */
    private Node buildSectionFailurePage(LauncherSection section, Throwable throwable) {
        Label heading = new Label(section.title.toUpperCase(Locale.ENGLISH));
        heading.getStyleClass().add("launcher-page-eyebrow");

        Label title = new Label("Section unavailable");
        title.getStyleClass().add("launcher-page-title");

        String detail = throwable == null || throwable.getMessage() == null || throwable.getMessage().trim().isEmpty()
                ? "A launcher section failed to initialize."
                : throwable.getMessage().trim();
        Label body = new Label(detail);
        body.getStyleClass().add("launcher-page-subtitle");
        body.setWrapText(true);

        // Shows the diagnostics log location as an absolute, normalized path so the user can find
        // the logged stack trace.
        Label logHint = new Label("Diagnostics: " + LauncherDiagnostics.getLogFile().toAbsolutePath().normalize());
        logHint.getStyleClass().add("launcher-page-subtitle");
        logHint.setWrapText(true);

        VBox content = new VBox(8.0, heading, title, body, logHint);
        content.setPadding(new Insets(36, 48, 72, 48));

        StackPane wrapper = new StackPane(content);
        wrapper.getStyleClass().add("launcher-page-shell");
        StackPane.setAlignment(content, Pos.TOP_LEFT);
        return wrapper;
    }

    /**
     * Wraps the single splitPlayButton instance. This page is built once and cached, so the button
     * is only ever placed under one parent. The skin preview beside it follows the active account
     * and the selected version by itself.
     */
    private Node buildPlayPage() {
        StackPane playWrapper = new StackPane(splitPlayButton);
        playWrapper.getStyleClass().add("home-play-wrapper");
        playWrapper.setAlignment(Pos.CENTER);

        // Receives the account and version properties themselves, not their current values.
        SkinPreviewPane skinPreview = new SkinPreviewPane(launcherState.getActiveAccount(), launcherState.getSelectedVersion());
        HBox playRow = new HBox(48, skinPreview, playWrapper);
        playRow.setAlignment(Pos.CENTER);
        // The preview keeps its own height instead of stretching to the page's.
        playRow.setFillHeight(false);

        StackPane wrapper = new StackPane(playRow);
        wrapper.getStyleClass().add("launcher-page-shell");
        wrapper.setPadding(new Insets(0, 56, 80, 56));
        StackPane.setAlignment(playRow, Pos.CENTER);
        return wrapper;
    }

    /**
     * Builds a header plus four setting cards in a vertical scroll pane. Content width is capped
     * at 820 and horizontal scrolling is turned off.
     */
    private Node buildSettingsPage() {
        VBox content = new VBox(20);
        content.getStyleClass().add("launcher-settings-content");
        content.setPadding(new Insets(36, 48, 72, 48));
        content.setMaxWidth(820);
        content.setFillWidth(true);

        Label eyebrow = new Label("CONTROL");
        eyebrow.getStyleClass().add("launcher-page-eyebrow");

        Label title = new Label("Settings");
        title.getStyleClass().add("launcher-page-title");

        Label subtitle = new Label("Launcher preferences. Changes here are reflected immediately.");
        subtitle.getStyleClass().add("launcher-page-subtitle");
        subtitle.setWrapText(true);

        VBox header = new VBox(6, eyebrow, title, subtitle);
        header.getStyleClass().add("launcher-page-header");

        content.getChildren().addAll(header,
                buildGameDirectorySection(),
                buildPerformanceSection(),
                buildBehaviorSection(),
                buildAboutSection());

        ScrollPane scrollPane = new ScrollPane(content);
        scrollPane.getStyleClass().add("launcher-page-scroll");
        // Fit-to-width makes the content follow the viewport width, which together with the hidden
        // horizontal bar keeps cards from overflowing sideways.
        scrollPane.setFitToWidth(true);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scrollPane.setPannable(true);
        scrollPane.setFocusTraversable(false);

        StackPane wrapper = new StackPane(scrollPane);
        wrapper.getStyleClass().add("launcher-page-shell");
        StackPane.setAlignment(scrollPane, Pos.TOP_CENTER);
        return wrapper;
    }

    private Node buildGameDirectorySection() {
        VBox card = settingsCard("GAME DIRECTORY");

        Label fieldLabel = new Label("Location");
        fieldLabel.getStyleClass().add("settings-field-label");

        // Read-only field with a one-way bind to the instance directory, so its text can only
        // change through launcher state.
        TextField pathField = new TextField();
        pathField.setEditable(false);
        pathField.setFocusTraversable(false);
        pathField.getStyleClass().add("settings-readonly-field");
        pathField.textProperty().bind(launcherState.getInstanceDirectory());
        HBox.setHgrow(pathField, Priority.ALWAYS);
        pathField.setMaxWidth(Double.MAX_VALUE);

        Button openButton = settingsButton("Open");
        openButton.setOnAction(event -> openInstanceDirectory());

        HBox row = new HBox(10, pathField, openButton);
        row.setAlignment(Pos.CENTER_LEFT);

        card.getChildren().addAll(fieldLabel, row);
        return card;
    }

    private Node buildPerformanceSection() {
        VBox card = settingsCard("PERFORMANCE");

        Label fieldLabel = new Label("RAM Allocation");
        fieldLabel.getStyleClass().add("settings-field-label");
        Label valueLabel = new Label();
        valueLabel.getStyleClass().add("settings-field-value");
        valueLabel.textProperty().bind(launcherState.getRamStatus());
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox topRow = new HBox(10, fieldLabel, spacer, valueLabel);
        topRow.setAlignment(Pos.CENTER_LEFT);

        Label hint = new Label("Memory for Minecraft");
        hint.getStyleClass().add("settings-field-hint");

        // The slider range comes from the preference limits and starts at the current allocation.
        // A major unit of 2 with one minor tick gives a tick every 1 GB, and snapping keeps drags
        // on whole gigabytes.
        Slider slider = new Slider(LauncherPreferences.MIN_RAM_GB, LauncherPreferences.MAX_RAM_GB, launcherState.getRamAllocationGb().get());
        slider.setMajorTickUnit(2);
        slider.setMinorTickCount(1);
        slider.setBlockIncrement(1);
        slider.setSnapToTicks(true);
        slider.setShowTickMarks(true);
        slider.setShowTickLabels(false);
        slider.getStyleClass().add("settings-ram-slider");
        // Rounds the slider value to whole gigabytes (a drag to 7.6 stores 8) and writes it only
        // when it differs, which stops the two listeners from feeding each other endlessly.
        slider.valueProperty().addListener((observable, oldValue, newValue) -> {
            int rounded = (int) Math.round(newValue.doubleValue());
            if (launcherState.getRamAllocationGb().get() != rounded) {
                launcherState.getRamAllocationGb().set(rounded);
            }
        });
        // Reverse sync for changes made elsewhere. It compares against the rounded slider value,
        // so a state of 8 with the slider at 8.0 causes no update. A null value is ignored.
        launcherState.getRamAllocationGb().addListener((observable, oldValue, newValue) -> {
            if (newValue == null) {
                return;
            }
            if (Math.round(slider.getValue()) != newValue.intValue()) {
                slider.setValue(newValue.intValue());
            }
        });

        Label minLabel = new Label("4GB");
        minLabel.getStyleClass().add("settings-field-hint");
        Label maxLabel = new Label("16GB");
        maxLabel.getStyleClass().add("settings-field-hint");
        Region rangeSpacer = new Region();
        HBox.setHgrow(rangeSpacer, Priority.ALWAYS);
        HBox rangeRow = new HBox(10, minLabel, rangeSpacer, maxLabel);

        card.getChildren().addAll(topRow, hint, slider, rangeRow);
        return card;
    }

    private Node buildBehaviorSection() {
        VBox card = settingsCard("BEHAVIOR");

        CheckBox closeOnLaunch = new CheckBox("Close on Launch");
        closeOnLaunch.getStyleClass().add("settings-checkbox");
        // Bidirectional binding: toggling writes the preference, and any outside change to the
        // preference updates the checkbox.
        closeOnLaunch.selectedProperty().bindBidirectional(launcherState.getCloseOnLaunch());

        Label hint = new Label("Hide launcher when game starts.");
        hint.getStyleClass().add("settings-field-hint");

        VBox row = new VBox(4, closeOnLaunch, hint);
        card.getChildren().add(row);
        return card;
    }

    private Node buildAboutSection() {
        VBox card = settingsCard("ABOUT");

        Label launcherVersionLabel = new Label();
        launcherVersionLabel.getStyleClass().add("settings-field-value");
        // Prefixes "v" to the launcher version; safeVersion turns a null or blank version into
        // "?", so the label reads "v?".
        launcherVersionLabel.textProperty().bind(Bindings.createStringBinding(
                () -> "v" + safeVersion(launcherState.getLauncherVersion().get()),
                launcherState.getLauncherVersion()));
        Label launcherVersionHint = new Label("Launcher version");
        launcherVersionHint.getStyleClass().add("settings-field-hint");
        VBox launcherVersionColumn = new VBox(2, launcherVersionLabel, launcherVersionHint);

        Label modVersionLabel = new Label();
        modVersionLabel.getStyleClass().add("settings-field-value");
        modVersionLabel.textProperty().bind(Bindings.createStringBinding(
                () -> "Mod v" + safeVersion(launcherState.getModVersion().get()),
                launcherState.getModVersion()));
        Label modVersionHint = new Label("AitoClient mod version");
        modVersionHint.getStyleClass().add("settings-field-hint");
        VBox modVersionColumn = new VBox(2, modVersionLabel, modVersionHint);

        Region versionSpacer = new Region();
        HBox.setHgrow(versionSpacer, Priority.ALWAYS);
        HBox versionsRow = new HBox(20, launcherVersionColumn, versionSpacer, modVersionColumn);
        versionsRow.setAlignment(Pos.CENTER_LEFT);

        Label discordLabel = new Label("AitoClient Discord");
        discordLabel.getStyleClass().add("settings-field-label");
        Label discordUrl = new Label(DISCORD_INVITE_URL.replace("https://", ""));
        discordUrl.getStyleClass().add("settings-field-hint");
        Region discordSpacer = new Region();
        HBox.setHgrow(discordSpacer, Priority.ALWAYS);
        Button openDiscord = settingsButton("Open");
        openDiscord.setOnAction(event -> openExternal(DISCORD_INVITE_URL));
        VBox discordTextColumn = new VBox(2, discordLabel, discordUrl);
        HBox discordRow = new HBox(10, discordTextColumn, discordSpacer, openDiscord);
        discordRow.setAlignment(Pos.CENTER_LEFT);

        Label accountLabel = new Label("Account");
        accountLabel.getStyleClass().add("settings-field-label");
        Label accountValue = new Label();
        accountValue.getStyleClass().add("settings-field-hint");
        // The displayed name follows launcher state, so it updates after a sign-out without extra
        // code here.
        accountValue.textProperty().bind(launcherState.getAccountName());
        Region accountSpacer = new Region();
        HBox.setHgrow(accountSpacer, Priority.ALWAYS);
        Button signOut = settingsButton("Sign Out");
        signOut.getStyleClass().add("settings-danger-button");
        // Sign-out is delegated to the account manager, and the footer then confirms it.
        signOut.setOnAction(event -> {
            accountManager.signOut();
            launcherState.getFooterStatus().set("Signed out.");
        });
        VBox accountTextColumn = new VBox(2, accountLabel, accountValue);
        HBox accountRow = new HBox(10, accountTextColumn, accountSpacer, signOut);
        accountRow.setAlignment(Pos.CENTER_LEFT);

        // Dividers separate the three rows; each divider() call returns a new node because a node
        // can have only one parent.
        card.getChildren().addAll(versionsRow, divider(), discordRow, divider(), accountRow);
        return card;
    }

    /**
     * Returns a card that already contains its heading as the first child, so callers append their
     * rows below it.
     */
    private VBox settingsCard(String title) {
        Label heading = new Label(title);
        heading.getStyleClass().add("settings-card-heading");

        VBox card = new VBox(14);
        card.getStyleClass().add("settings-card");
        card.setPadding(new Insets(20, 22, 20, 22));
        card.setFillWidth(true);

        card.getChildren().add(heading);
        return card;
    }

    /**
     * Min, pref and max height are all 1, so the line stays one pixel tall however the card lays
     * out.
     */
    private Region divider() {
        Region region = new Region();
        region.getStyleClass().add("settings-divider");
        region.setMinHeight(1);
        region.setPrefHeight(1);
        region.setMaxHeight(1);
        return region;
    }

    /**
     * Shared styling for card buttons. They are kept out of keyboard focus traversal and get hover
     * and press animations.
     */
    private Button settingsButton(String text) {
        Button button = new Button(text);
        button.getStyleClass().add("settings-button");
        button.setFocusTraversable(false);
        UiAnimation.installHoverMotion(button, 1.0, 1.0);
        UiAnimation.installPressMotion(button);
        return button;
    }

    /**
     * A null or blank directory does nothing. Otherwise the desktop API is tried first; if it is
     * unsupported or throws, an OS-specific command is tried instead. Only when that also fails is
     * the user asked, via the footer, to open the folder by hand.
     */
    private void openInstanceDirectory() {
        String path = launcherState.getInstanceDirectory().get();
        if (path == null || path.trim().isEmpty()) {
            return;
        }
        try {
            File file = Paths.get(path).toFile();
            // When the OPEN action is unsupported this block falls through without an exception,
            // so the OS command still runs.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                Desktop.getDesktop().open(file);
                return;
            }
        } catch (Exception exception) {
            LauncherDiagnostics.log("Desktop.open failed for " + path + "; trying OS fallback.", exception);
        }
        try {
            // The OS name is checked for "win" first, then "mac"; anything else, such as Linux,
            // gets xdg-open. A missing property becomes an empty string and also ends up at
            // xdg-open.
            String os = System.getProperty("os.name", "").toLowerCase();
            if (os.contains("win")) {
                new ProcessBuilder("explorer", path).start();
            } else if (os.contains("mac")) {
                new ProcessBuilder("open", path).start();
            } else {
                new ProcessBuilder("xdg-open", path).start();
            }
        } catch (Exception fallback) {
            LauncherDiagnostics.log("OS fallback failed to open " + path + ".", fallback);
            launcherState.getFooterStatus().set("Open " + path + " manually.");
        }
    }

    /**
     * Same two-stage approach as openInstanceDirectory, using BROWSE for the URL. On Windows the
     * URL goes to the rundll32 protocol handler. Only a failure to start the process counts as a
     * failure here.
     */
    private void openExternal(String url) {
        try {
            Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
            if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
                desktop.browse(new URI(url));
                return;
            }
        } catch (Exception exception) {
            LauncherDiagnostics.log("Desktop.browse failed for " + url + "; trying OS fallback.", exception);
        }
        try {
            String os = System.getProperty("os.name", "").toLowerCase();
            ProcessBuilder builder;
            if (os.contains("win")) {
                builder = new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", url);
            } else if (os.contains("mac")) {
                builder = new ProcessBuilder("open", url);
            } else {
                builder = new ProcessBuilder("xdg-open", url);
            }
            builder.start();
        } catch (Exception fallback) {
            LauncherDiagnostics.log("OS fallback failed to open " + url + ".", fallback);
            launcherState.getFooterStatus().set("Open " + url + " manually.");
        }
    }

    /**
     * Returns the value unchanged, untrimmed, when it has any non-blank text; otherwise returns
     * "?".
     */
    private static String safeVersion(String value) {
        return value == null || value.trim().isEmpty() ? "?" : value;
    }

    /**
     * Each constant holds its sidebar label and page title, the breadcrumb shown beside the title,
     * the icon name shared by sidebar and title, and the footer text set when the section is
     * shown.
     */
    private enum LauncherSection {
        PLAY("Play", "Launch", "play", "Ready to launch"),
        SETTINGS("Settings", "Control", "settings", "Launcher settings ready");

        private final String title;
        private final String crumb;
        private final String iconName;
        private final String footerStatus;

        LauncherSection(String title, String crumb, String iconName, String footerStatus) {
            this.title = title;
            this.crumb = crumb;
            this.iconName = iconName;
            this.footerStatus = footerStatus;
        }
    }

    /**
     * Page builder stored per section. Any RuntimeException it throws becomes a cached failure
     * page in resolveSectionPage.
     */
    private interface SectionFactory {
        Node create();
    }
}
