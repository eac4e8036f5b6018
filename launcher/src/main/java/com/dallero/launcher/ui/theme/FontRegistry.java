package com.dallero.launcher.ui.theme;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javafx.scene.text.Font;

/**
 * Centralizza il caricamento dei font TTF bundled in resources/fonts/.
 *
 * NB: se il file manca o Font.loadFont torna null, il font viene semplicemente
 * saltato, senza crash.
 */
public final class FontRegistry {

    /**
     * Resource paths are absolute on the classpath, so this is resolved from the classpath root
     * and not from this package.
     */
    private static final String FONT_RESOURCE_ROOT = "/fonts/";
    private static volatile boolean loaded = false;

    private FontRegistry() {
    }

    /**
     * Carica i font bundled una volta sola. Ritorna l'insieme di font family
     * registrati.
     */
    public static Set<String> loadAll() {
        // Double-checked locking. This works only because `loaded` is volatile and is written
        // after `registered`, so a reader that sees true also sees the filled set.
        if (loaded) {
            return registered;
        }
        synchronized (FontRegistry.class) {
            if (loaded) {
                return registered;
            }
            Set<String> families = new LinkedHashSet<String>();
            register(families, "Inter-Regular.ttf");
            register(families, "Inter-Medium.ttf");
            register(families, "Inter-SemiBold.ttf");
            register(families, "Inter-Bold.ttf");
            register(families, "JetBrainsMono-Regular.ttf");
            register(families, "JetBrainsMono-Medium.ttf");
            registered = families;
            // Set even when no font loaded, so missing files are never retried.
            loaded = true;
            return families;
        }
    }

    /**
     * Holds the empty set until loadAll() completes.
     */
    private static Set<String> registered = Collections.emptySet();

    private static void register(Set<String> families, String fileName) {
        String path = FONT_RESOURCE_ROOT + fileName;
        InputStream stream = FontRegistry.class.getResourceAsStream(path);
        if (stream == null) {
            return;
        }
        try {
            // The size matters only for the returned Font. The family becomes usable at every
            // size, including from CSS.
            Font font = Font.loadFont(stream, 12);
            if (font != null) {
                families.add(font.getFamily());
            }
        } finally {
            try {
                stream.close();
            } catch (IOException ignored) {
                // errore di chiusura ignorato
            }
        }
    }
}
