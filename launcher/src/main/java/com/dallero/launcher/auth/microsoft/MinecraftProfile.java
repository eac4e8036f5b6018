/*
 * An immutable pair with no checks, so either field may be null or blank.
 */
package com.dallero.launcher.auth.microsoft;

/** The Minecraft profile id (the player UUID) and player name. */
public final class MinecraftProfile {
    private final String id;
    private final String name;

    public MinecraftProfile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
