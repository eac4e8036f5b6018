// STAND-IN for an outside host the launcher talks to; not the real service, not shipped (see the class comment).
package com.dallero.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

/**
 * STAND-IN: the game's profile and session services and its skin texture host. It answers the
 * profile lookup by player name ({@code /api.mojang.com/users/profiles/minecraft/<name>}), the
 * session profile by uuid ({@code /sessionserver.mojang.com/session/minecraft/profile/<uuid>},
 * with a base64 {@code textures} property) and serves a 64x64 skin drawn per player
 * ({@code /textures.minecraft.net/texture/<name>}). Nothing here is the real service.
 *
 * <p>Options: {@code --slim <name>[,<name>...]} gives those players the slim arm model; the
 * sign-in stand-in's {@code --player} names are known by their ids from the start.
 */
final class GameProfileStub {

    private GameProfileStub() {}

    static void register(HttpServer server, String base, Map<String, String> options) {
        Set<String> slimPlayers = new HashSet<>();
        for (String name : options.getOrDefault("slim", "").split(",")) {
            if (!name.trim().isEmpty()) slimPlayers.add(name.trim().toLowerCase(Locale.ROOT));
        }
        // Ids cannot be turned back into names, so the session service knows the players the
        // sign-in stand-in hands out and every name looked up so far, by their id.
        Map<String, String> namesById = new ConcurrentHashMap<>();
        for (String name : options.getOrDefault("player", "Player").split(",")) {
            if (validName(name.trim())) namesById.put(SignInStub.profileId(name.trim()), name.trim());
        }

        String byName = "/api.mojang.com/users/profiles/minecraft/";
        server.createContext(byName, exchange -> {
            String name = tail(exchange, byName);
            if (!validName(name)) {
                StubServer.send(exchange, 404, null, new byte[0]);
                return;
            }
            namesById.put(SignInStub.profileId(name), name);
            log("profile by name: " + name);
            JsonObject profile = new JsonObject();
            profile.addProperty("id", SignInStub.profileId(name));
            profile.addProperty("name", name);
            StubServer.sendText(exchange, 200, "application/json", profile.toString());
        });

        String session = "/sessionserver.mojang.com/session/minecraft/profile/";
        server.createContext(session, exchange -> {
            String name = namesById.get(tail(exchange, session).replace("-", "").toLowerCase(Locale.ROOT));
            if (name == null) {
                log("session profile: unknown id " + tail(exchange, session));
                StubServer.send(exchange, 404, null, new byte[0]);
                return;
            }
            log("session profile: " + name + (slimPlayers.contains(name.toLowerCase(Locale.ROOT)) ? " (slim)" : ""));
            JsonObject skin = new JsonObject();
            skin.addProperty("url", base + "/textures.minecraft.net/texture/" + name);
            if (slimPlayers.contains(name.toLowerCase(Locale.ROOT))) {
                JsonObject metadata = new JsonObject();
                metadata.addProperty("model", "slim");
                skin.add("metadata", metadata);
            }
            JsonObject textures = new JsonObject();
            textures.add("SKIN", skin);
            JsonObject value = new JsonObject();
            value.addProperty("timestamp", System.currentTimeMillis());
            value.addProperty("profileId", SignInStub.profileId(name));
            value.addProperty("profileName", name);
            value.add("textures", textures);

            JsonObject property = new JsonObject();
            property.addProperty("name", "textures");
            property.addProperty("value", Base64.getEncoder().encodeToString(value.toString().getBytes(StandardCharsets.UTF_8)));
            JsonArray properties = new JsonArray();
            properties.add(property);
            JsonObject profile = new JsonObject();
            profile.addProperty("id", SignInStub.profileId(name));
            profile.addProperty("name", name);
            profile.add("properties", properties);
            StubServer.sendText(exchange, 200, "application/json", profile.toString());
        });

        String texture = "/textures.minecraft.net/texture/";
        server.createContext(texture, exchange -> {
            String name = tail(exchange, texture);
            if (!validName(name)) {
                StubServer.send(exchange, 404, null, new byte[0]);
                return;
            }
            log("skin: " + name);
            StubServer.send(exchange, 200, "image/png", drawSkin(name));
        });
    }

    private static String tail(HttpExchange exchange, String prefix) {
        return exchange.getRequestURI().getPath().substring(prefix.length());
    }

    /** Player names are 1 to 16 letters, digits or underscores. */
    private static boolean validName(String name) {
        return name.matches("[A-Za-z0-9_]{1,16}");
    }

    /**
     * A 64x64 skin in the usual layout: skin-coloured head with hair, eyes and mouth, a shirt
     * on the body and arms, trousers on the legs. The colours come from the name's hash, so each
     * player looks different and always the same. The hat layer is left transparent.
     */
    private static byte[] drawSkin(String name) throws IOException {
        int hash = name.toLowerCase(Locale.ROOT).hashCode();
        Color skin = Color.getHSBColor(0.05f + ((hash & 0xff) / 255f) * 0.05f, 0.45f, 0.55f + (((hash >> 8) & 0xff) / 255f) * 0.35f);
        Color hair = Color.getHSBColor(((hash >> 4) & 0xff) / 255f, 0.6f, 0.35f);
        Color shirt = Color.getHSBColor(((hash >> 12) & 0xff) / 255f, 0.75f, 0.85f);
        Color trousers = Color.getHSBColor(((hash >> 20) & 0xff) / 255f, 0.55f, 0.45f);

        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        fill(g, skin, 0, 8, 32, 8);           // head sides
        fill(g, hair, 8, 0, 8, 8);            // head top
        fill(g, skin, 16, 0, 8, 8);           // chin
        fill(g, hair, 0, 8, 32, 2);           // hair line all round
        fill(g, hair, 24, 8, 8, 8);           // back of the head
        fill(g, Color.WHITE, 9, 12, 2, 1);    // eyes
        fill(g, Color.WHITE, 13, 12, 2, 1);
        fill(g, hair.darker(), 10, 12, 1, 1);
        fill(g, hair.darker(), 13, 12, 1, 1);
        fill(g, skin.darker(), 10, 14, 4, 1); // mouth
        fill(g, shirt, 16, 16, 24, 16);       // body
        fill(g, shirt, 40, 16, 16, 16);       // right arm
        fill(g, shirt, 32, 48, 16, 16);       // left arm
        fill(g, skin, 40, 28, 16, 4);         // hands
        fill(g, skin, 32, 60, 16, 4);
        fill(g, trousers, 0, 16, 16, 16);     // right leg
        fill(g, trousers, 16, 48, 16, 16);    // left leg
        g.dispose();

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static void log(String line) {
        System.out.println("[profile stand-in] " + line);
    }

    private static void fill(Graphics2D g, Color color, int x, int y, int width, int height) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }
}
