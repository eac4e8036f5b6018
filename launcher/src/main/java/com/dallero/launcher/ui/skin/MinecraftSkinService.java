/*
 * Produces a skin texture and arm-model flag for an account profile, and caches one result per
 * profile key. On a cache miss, resolveSkin calls loadSkin, which finds a UUID (the stored one, or
 * one looked up by username over HTTP). It then reads the session profile's base64 textures
 * property for the skin URL and slim flag, downloads the image and normalizes it to 64x64. Every
 * failure path, including any thrown exception, yields the default texture that is painted once at
 * class load. The cache is the only mutable state and is shared by all callers of an instance.
 */
package com.dallero.launcher.ui.skin;

import com.dallero.launcher.ServiceEndpoint;
import com.dallero.launcher.account.AccountProfile;
import com.dallero.launcher.account.AccountType;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;

public final class MinecraftSkinService {
    private static final Gson GSON = new Gson();
    /**
     * Built once when the class initializes; a null profile gets this exact instance, while the
     * other fallbacks share its texture and change only the description.
     */
    private static final MinecraftSkin DEFAULT_SKIN = new MinecraftSkin(createDefaultTexture(), false, "Default Steve skin");

    /**
     * Keyed by cacheKey; entries stay until invalidate removes them, so a fallback skin stored
     * after a failed download is returned again on later calls for the same profile.
     */
    private final Map<String, MinecraftSkin> cache = new ConcurrentHashMap<>();

    /**
     * The lookup and the store are separate steps, so callers missing the same key at the same
     * moment may each load, and the last put is the one kept.
     */
    public MinecraftSkin resolveSkin(AccountProfile accountProfile) {
        String cacheKey = cacheKey(accountProfile);
        MinecraftSkin cached = cache.get(cacheKey);
        if (cached != null) {
            return cached;
        }

        MinecraftSkin resolved = loadSkin(accountProfile);
        cache.put(cacheKey, resolved);
        return resolved;
    }

    /**
     * The next resolveSkin for the same key reloads from the network.
     */
    public void invalidate(AccountProfile accountProfile) {
        cache.remove(cacheKey(accountProfile));
    }

    /**
     * Prefers the dash-stripped UUID, then the trimmed lower-cased username, else the shared key
     * default; for example a UUID of ab-cd gives uuid:abcd, and a blank UUID with username "
     * Player1 " gives user:player1.
     */
    private String cacheKey(AccountProfile accountProfile) {
        if (accountProfile == null) {
            return "default";
        }

        String uuid = sanitizeUuid(accountProfile.getUuid());
        if (!uuid.isEmpty()) {
            return "uuid:" + uuid;
        }

        String username = accountProfile.getUsername() == null ? "" : accountProfile.getUsername().trim().toLowerCase();
        if (!username.isEmpty()) {
            return "user:" + username;
        }

        return "default";
    }

    /**
     * Account type is not part of the key, so an offline profile carrying a UUID is cached under
     * that UUID yet still resolves to the default texture here.
     */
    private MinecraftSkin loadSkin(AccountProfile accountProfile) {
        if (accountProfile == null) {
            return DEFAULT_SKIN;
        }

        // The catch turns network errors, non-2xx replies, bad base64 and JSON of an unexpected
        // shape into the same fallback; the three fallback branches differ only in their
        // description text.
        try {
            String uuid = resolveUuid(accountProfile);
            if (uuid.isEmpty()) {
                return new MinecraftSkin(DEFAULT_SKIN.getTexture(), false, "No official Minecraft skin found");
            }

            TextureMetadata metadata = resolveTextureMetadata(uuid);
            if (metadata == null || metadata.url.isEmpty()) {
                return new MinecraftSkin(DEFAULT_SKIN.getTexture(), false, "No skin texture available");
            }

            // The image is decoded from bytes already in memory, so normalizeTexture can check
            // isError at once; a failed decode gives the default texture but keeps the slim flag
            // from the metadata.
            Image texture = normalizeTexture(downloadImage(metadata.url));
            return new MinecraftSkin(texture, metadata.slim, "Official Minecraft skin");
        } catch (Exception exception) {
            return new MinecraftSkin(DEFAULT_SKIN.getTexture(), false, "Default fallback skin");
        }
    }

    private String resolveUuid(AccountProfile accountProfile) throws IOException {
        // Offline profiles skip every remote lookup and go straight to the default texture.
        if (accountProfile.getType() == AccountType.OFFLINE) {
            return "";
        }

        String uuid = sanitizeUuid(accountProfile.getUuid());
        if (!uuid.isEmpty()) {
            return uuid;
        }

        String username = accountProfile.getUsername() == null ? "" : accountProfile.getUsername().trim();
        if (username.isEmpty()) {
            return "";
        }

        // Only reached when no UUID is stored; the id field of the reply is stripped of dashes,
        // and a reply without id yields an empty UUID.
        JsonObject response = getJson(ServiceEndpoint.resolve("https://api.mojang.com/users/profiles/minecraft/" + username));
        return sanitizeUuid(stringValue(response, "id"));
    }

    /**
     * Returns the first textures property that decodes to an object with a SKIN entry; entries
     * with another name, an empty value or no SKIN are skipped, and null means none matched.
     */
    private TextureMetadata resolveTextureMetadata(String uuid) throws IOException {
        JsonObject profile = getJson(ServiceEndpoint.resolve("https://sessionserver.mojang.com/session/minecraft/profile/" + uuid));
        JsonArray properties = profile == null ? null : profile.getAsJsonArray("properties");
        if (properties == null) {
            return null;
        }

        for (JsonElement propertyElement : properties) {
            JsonObject property = propertyElement.getAsJsonObject();
            if (!"textures".equals(stringValue(property, "name"))) {
                continue;
            }

            String encoded = stringValue(property, "value");
            if (encoded.isEmpty()) {
                continue;
            }

            // The value is standard base64 of a JSON document; an invalid string throws
            // IllegalArgumentException, which loadSkin turns into the fallback skin.
            String decoded = new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
            JsonObject texturesRoot = GSON.fromJson(decoded, JsonObject.class);
            JsonObject textures = texturesRoot == null ? null : texturesRoot.getAsJsonObject("textures");
            JsonObject skin = textures == null ? null : textures.getAsJsonObject("SKIN");
            if (skin == null) {
                continue;
            }

            JsonObject metadata = skin.getAsJsonObject("metadata");
            // Slim only when metadata.model equals slim ignoring case; a missing metadata object
            // or any other model means the classic arm width.
            boolean slim = metadata != null && "slim".equalsIgnoreCase(stringValue(metadata, "model"));
            return new TextureMetadata(stringValue(skin, "url"), slim);
        }

        return null;
    }

    /**
     * The body is read as UTF-8 and parsed whole; an empty body makes Gson return null, which
     * resolveTextureMetadata checks and stringValue maps to an empty id.
     */
    private JsonObject getJson(String url) throws IOException {
        return GSON.fromJson(new String(downloadBytes(url), StandardCharsets.UTF_8), JsonObject.class);
    }

    private Image downloadImage(String url) throws IOException {
        return new Image(new ByteArrayInputStream(downloadBytes(url)));
    }

    /**
     * Connect and read each time out after 8000 ms. Any status outside 200-299 disconnects and
     * throws before the body is read; otherwise the whole body is buffered in memory through
     * 1024-byte reads, and finally closes the connection.
     */
    private byte[] downloadBytes(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        connection.setRequestProperty("User-Agent", "AitoClientLauncher/1.0");
        connection.setRequestProperty("Accept", "*/*");

        int responseCode = connection.getResponseCode();
        if (responseCode < 200 || responseCode >= 300) {
            connection.disconnect();
            throw new IOException("Request failed with HTTP " + responseCode);
        }

        try (InputStream inputStream = connection.getInputStream();
             ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = inputStream.read(buffer)) >= 0) {
                outputStream.write(buffer, 0, read);
            }
            return outputStream.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Removes every dash and surrounding whitespace, so a 36-character dashed UUID becomes 32
     * characters; null becomes empty, which callers treat as no UUID.
     */
    private static String sanitizeUuid(String rawUuid) {
        if (rawUuid == null) {
            return "";
        }

        return rawUuid.replace("-", "").trim();
    }

    /**
     * Missing keys and JSON null both map to an empty string, letting callers test isEmpty instead
     * of null.
     */
    private static String stringValue(JsonObject jsonObject, String key) {
        if (jsonObject == null || !jsonObject.has(key)) {
            return "";
        }

        JsonElement element = jsonObject.get(key);
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    /**
     * Sources of exactly 64x64 pass through unchanged; others are copied into a new 64x64 image
     * clipped to the top-left corner, so a 128x128 source keeps only its first 64x64 pixels.
     */
    private static Image normalizeTexture(Image source) {
        if (source == null || source.isError()) {
            return DEFAULT_SKIN.getTexture();
        }

        if ((int) source.getWidth() == 64 && (int) source.getHeight() == 64) {
            return source;
        }

        WritableImage normalized = new WritableImage(64, 64);
        PixelWriter writer = normalized.getPixelWriter();
        PixelReader reader = source.getPixelReader();
        if (reader == null) {
            return DEFAULT_SKIN.getTexture();
        }

        int width = Math.min((int) source.getWidth(), 64);
        int height = Math.min((int) source.getHeight(), 64);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                writer.setColor(x, y, reader.getColor(x, y));
            }
        }

        // A source 32 pixels tall or less has no lower half, so the 16x16 block at (0,16) is
        // copied to (16,48) and the one at (40,16) to (32,48), giving those lower slots the same
        // pixels.
        if (height <= 32) {
            copyRegion(reader, writer, 0, 16, 16, 16, 16, 48);
            copyRegion(reader, writer, 40, 16, 16, 16, 32, 48);
        }

        return normalized;
    }

    /**
     * Copies a width by height block pixel by pixel with no bounds checks, so both rectangles must
     * lie inside their images.
     */
    private static void copyRegion(PixelReader reader,
                                   PixelWriter writer,
                                   int sourceX,
                                   int sourceY,
                                   int width,
                                   int height,
                                   int targetX,
                                   int targetY) {
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                writer.setColor(targetX + x, targetY + y, reader.getColor(sourceX + x, sourceY + y));
            }
        }
    }

    /**
     * Paints on a 64x64 canvas that is first cleared to transparent; the limbs at (0,16) and
     * (16,48) take the pants pair, and those at (40,16) and (32,48) take the shirt colour with
     * skin on their sides.
     */
    private static Image createDefaultTexture() {
        WritableImage image = new WritableImage(64, 64);
        PixelWriter writer = image.getPixelWriter();
        fill(writer, 0, 0, 64, 64, Color.TRANSPARENT);

        Color skin = Color.web("#c79263");
        Color skinShadow = Color.web("#a86e43");
        Color shirt = Color.web("#4f8fc1");
        Color shirtShadow = Color.web("#34698f");
        Color pants = Color.web("#2f3550");
        Color pantsShadow = Color.web("#23283c");

        paintCube(writer, 8, 0, 8, 8, 8, skin, skinShadow);
        paintBody(writer, 16, 16, shirt, shirtShadow);

        paintLimb(writer, 0, 16, pants, pantsShadow);
        paintLimb(writer, 40, 16, shirt, skin);
        paintLimb(writer, 16, 48, pants, pantsShadow);
        paintLimb(writer, 32, 48, shirt, skin);

        // Eyes and mouth sit on the head's front face, 8-15 x 8-15.
        writer.setColor(9, 12, Color.WHITE);
        writer.setColor(10, 12, Color.WHITE);
        writer.setColor(13, 12, Color.WHITE);
        writer.setColor(14, 12, Color.WHITE);
        writer.setColor(10, 13, Color.web("#1a1a1a"));
        writer.setColor(13, 13, Color.web("#1a1a1a"));
        fill(writer, 9, 15, 6, 1, Color.web("#6d4a33"));
        return image;
    }

    /**
     * Paints a box net with the top at (x,y) and the bottom to its right, each width by depth, and
     * below them left side, front, right side and back, each height tall; for the head (8,0,8,8,8)
     * that puts the top at 8-15 x 0-7, the bottom at 16-23 x 0-7, and in rows 8-15 the sides at
     * 0-7 and 16-23 and the back at 24-31.
     */
    private static void paintCube(PixelWriter writer,
                                  int x,
                                  int y,
                                  int width,
                                  int height,
                                  int depth,
                                  Color front,
                                  Color side) {
        fill(writer, x, y + depth, width, height, front);
        fill(writer, x - depth, y + depth, depth, height, side);
        fill(writer, x + width, y + depth, depth, height, side);
        fill(writer, x + width + depth, y + depth, width, height, side.darker());
        fill(writer, x, y, width, depth, front.brighter());
        fill(writer, x + width, y, width, depth, front.darker());
    }

    /**
     * Same net for a fixed 8x12x4 body; from (16,16) the top is 20-27 x 16-19 and the bottom 28-35
     * x 16-19, and rows 20-31 hold a side at 16-19, the front at 20-27, a side at 28-31 and the
     * back at 32-39.
     */
    private static void paintBody(PixelWriter writer, int x, int y, Color front, Color side) {
        fill(writer, x + 4, y, 8, 4, front.brighter());
        fill(writer, x + 12, y, 8, 4, front.darker());
        fill(writer, x, y + 4, 4, 12, side);
        fill(writer, x + 4, y + 4, 8, 12, front);
        fill(writer, x + 12, y + 4, 4, 12, side.brighter());
        fill(writer, x + 16, y + 4, 8, 12, front.darker());
    }

    /**
     * Net for a 4x12x4 limb in a 16x16 cell; from (0,16) the top sits at 4-7 and the bottom at
     * 8-11 in rows 16-19, and rows 20-31 hold side, front, side and back in four-pixel columns
     * across x 0 to 15.
     */
    private static void paintLimb(PixelWriter writer, int x, int y, Color front, Color side) {
        fill(writer, x + 4, y, 4, 4, front.brighter());
        fill(writer, x + 8, y, 4, 4, front.darker());
        fill(writer, x, y + 4, 4, 12, side);
        fill(writer, x + 4, y + 4, 4, 12, front);
        fill(writer, x + 8, y + 4, 4, 12, side.brighter());
        fill(writer, x + 12, y + 4, 4, 12, front.darker());
    }

    /**
     * Fills the half-open rectangle from x to x+width and from y to y+height; a zero width or
     * height draws nothing.
     */
    private static void fill(PixelWriter writer, int x, int y, int width, int height, Color color) {
        for (int px = x; px < x + width; px++) {
            for (int py = y; py < y + height; py++) {
                writer.setColor(px, py, color);
            }
        }
    }

    /**
     * Carries the skin URL and arm model out of resolveTextureMetadata; a null URL is stored as
     * empty so that loadSkin's isEmpty test covers both cases.
     */
    private static final class TextureMetadata {
        private final String url;
        private final boolean slim;

        private TextureMetadata(String url, boolean slim) {
            this.url = url == null ? "" : url;
            this.slim = slim;
        }
    }
}
