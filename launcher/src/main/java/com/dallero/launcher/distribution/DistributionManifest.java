/*
 * Immutable data holder for the parsed distribution manifest, with public final fields. The
 * constructors replace null strings with defaults: "stable" for channel and "" for the other
 * strings. A null changelog becomes an empty list. The mod, forge and server entries themselves
 * stay null when absent, so readers must check them. Entry constructors also clamp numbers, so a
 * negative size becomes 0 and an out-of-range port becomes 25565.
 */
package com.dallero.launcher.distribution;

import java.util.Collections;
import java.util.List;

/**
 * Parsed view of {@code distribution.json}: the published mod build, the
 * Forge installer, the game server entry and a changelog.
 */
public final class DistributionManifest {

    public final int schemaVersion;
    public final String channel;
    public final String publishedAt;
    public final ModEntry mod;
    public final ForgeEntry forge;
    public final ServerEntry server;
    public final List<String> changelog;

    public DistributionManifest(int schemaVersion, String channel, String publishedAt,
                                ModEntry mod, ForgeEntry forge, ServerEntry server,
                                List<String> changelog) {
        this.schemaVersion = schemaVersion;
        this.channel = channel == null ? "stable" : channel;
        this.publishedAt = publishedAt == null ? "" : publishedAt;
        this.mod = mod;
        this.forge = forge;
        this.server = server;
        // The list is wrapped, not copied; the parser hands over a fresh list it never touches
        // again.
        this.changelog = changelog == null ? Collections.<String>emptyList()
                : Collections.unmodifiableList(changelog);
    }

    public static final class ModEntry {
        public final String id;
        public final String version;
        public final String url;
        public final String sha256;
        public final long size;

        public ModEntry(String id, String version, String url, String sha256, long size) {
            this.id = id == null ? "" : id;
            this.version = version == null ? "" : version;
            this.url = url == null ? "" : url;
            this.sha256 = sha256 == null ? "" : sha256;
            // Negative sizes are clamped, e.g. -5 becomes 0.
            this.size = Math.max(0L, size);
        }
    }

    public static final class ForgeEntry {
        public final String version;
        public final String installerUrl;
        public final String sha256;

        public ForgeEntry(String version, String installerUrl, String sha256) {
            this.version = version == null ? "" : version;
            this.installerUrl = installerUrl == null ? "" : installerUrl;
            this.sha256 = sha256 == null ? "" : sha256;
        }
    }

    public static final class ServerEntry {
        public final String host;
        public final int port;

        public ServerEntry(String host, int port) {
            this.host = host == null ? "" : host;
            // Ports outside 1..65535 fall back to 25565, e.g. 0 or 70000 both give 25565.
            this.port = port > 0 && port <= 65535 ? port : 25565;
        }
    }
}
