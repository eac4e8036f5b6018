/*
 * Plays the profile, session and skin hosts with one local HttpServer under the services base URL,
 * and checks how skins are resolved from them. The first path segment picks the answer, and the
 * last segment is the id. The test checks a 64-high skin, a legacy 32-high skin widened to 64, the
 * slim flag, and a profile with no session data falling back to the default texture.
 */
package com.dallero.launcher.ui.skin;

import com.dallero.launcher.ServiceEndpoint;
import com.dallero.launcher.account.AccountProfile;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import javax.imageio.ImageIO;

import javafx.scene.paint.Color;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MinecraftSkinServiceTest {

    /**
     * A local server plays the profile and session services: each name is its own id, "missing"
     * has no session profile, "legacy" serves a 64x32 skin and "slim" is marked slim.
     */
    @Test
    void resolvesSkinsThroughTheServicesBaseUrl() throws Exception {
        // The test's PNGs are drawn with AWT; headless keeps a later Desktop call in this JVM
        // from loading GTK, which would stop JavaFX from starting in a later test.
        System.setProperty("java.awt.headless", "true");
        // Port 0 lets the system pick a free port, read back to build the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            // The path starts with '/', so path[0] is empty and path[1] is the first segment.
            String[] path = exchange.getRequestURI().getPath().split("/");
            String id = path[path.length - 1];
            byte[] body;
            // Lookups by name arrive with api.mojang.com as the first segment; the name is
            // answered as its own id.
            if (path[1].equals("api.mojang.com")) {
                body = ("{\"id\":\"" + id + "\"}").getBytes(StandardCharsets.UTF_8);
            } else if (path[1].equals("skin")) {
                BufferedImage image = new BufferedImage(64, id.equals("legacy") ? 32 : 64, BufferedImage.TYPE_INT_ARGB);
                // One opaque green pixel at (2, 20), which reads back as Color.LIME.
                image.setRGB(2, 20, 0xff00ff00);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                body = png.toByteArray();
            } else if (id.equals("missing")) {
                // Length -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            } else {
                // The skin URL points back at this server, and only the slim id adds the model
                // metadata.
                String textures = "{\"textures\":{\"SKIN\":{\"url\":\"" + base + "/skin/" + id + "\""
                        + (id.equals("slim") ? ",\"metadata\":{\"model\":\"slim\"}" : "") + "}}}";
                // The textures JSON is Base64-encoded into the textures property, the shape a
                // session profile takes.
                body = ("{\"properties\":[{\"name\":\"textures\",\"value\":\""
                        + Base64.getEncoder().encodeToString(textures.getBytes(StandardCharsets.UTF_8)) + "\"}]}")
                        .getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty(ServiceEndpoint.SYSTEM_PROPERTY, base);
        try {
            MinecraftSkinService service = new MinecraftSkinService();

            MinecraftSkin classic = service.resolveSkin(profile("classic"));
            assertEquals(64, classic.getTexture().getHeight());
            assertEquals(Color.LIME, classic.getTexture().getPixelReader().getColor(2, 20));
            assertFalse(classic.isSlim());

            // The legacy right leg is copied into the left-leg slot of the 64x64 texture.
            MinecraftSkin legacy = service.resolveSkin(profile("legacy"));
            assertEquals(64, legacy.getTexture().getHeight());
            // The pixel at (2, 20) must reappear 16 columns right and 32 rows down, at (18, 52).
            assertEquals(Color.LIME, legacy.getTexture().getPixelReader().getColor(18, 52));

            assertTrue(service.resolveSkin(profile("slim")).isSlim());

            MinecraftSkin missing = service.resolveSkin(profile("missing"));
            // A profile without session data gets the same texture instance as no profile at all.
            assertSame(service.resolveSkin(null).getTexture(), missing.getTexture());
            assertFalse(missing.isSlim());
        } finally {
            System.clearProperty(ServiceEndpoint.SYSTEM_PROPERTY);
            server.stop(0);
        }
    }

    /** A signed-in player known only by name, so the lookup starts with the profile by name. */
    private static AccountProfile profile(String name) {
        // No id and an empty uuid, so only the name can start the lookup.
        return AccountProfile.microsoft(null, name, name, "", "token", "refresh", 0L, 0L);
    }
}
