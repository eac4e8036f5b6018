/*
 * Turns absolute classpath paths into the URL strings JavaFX stylesheet lists take.
 */
package com.dallero.launcher.ui.util;

import java.net.URL;

/**
 * Classpath resource lookups for the UI.
 */
public final class UiResources {

    private UiResources() {
    }

    /**
     * Returns the URL string JavaFX expects in a stylesheet list. {@code classpathPath} is absolute
     * ("/styles/launcher.css"). A missing resource throws, since the jar was packaged wrongly.
     */
    public static String stylesheet(String classpathPath) {
        // Class.getResource reads a path without a leading slash as relative to this class's
        // package, so "styles/launcher.css" would be looked for beside UiResources.
        URL url = UiResources.class.getResource(classpathPath);
        if (url == null) {
            throw new IllegalStateException("Stylesheet resource not found on the classpath: " + classpathPath);
        }
        return url.toExternalForm();
    }
}
