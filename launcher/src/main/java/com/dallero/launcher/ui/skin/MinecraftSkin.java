/*
 * Immutable holder that pairs a skin texture with a flag choosing the narrow arm model and a
 * status string; all three are set once in the constructor and only read back.
 */
package com.dallero.launcher.ui.skin;

import javafx.scene.image.Image;

public final class MinecraftSkin {

    private final Image texture;
    private final boolean slim;
    private final String statusText;

    public MinecraftSkin(Image texture, boolean slim, String statusText) {
        this.texture = texture;
        this.slim = slim;
        this.statusText = statusText;
    }

    public Image getTexture() {
        return texture;
    }

    public boolean isSlim() {
        return slim;
    }

    public String getStatusText() {
        return statusText;
    }
}
