package com.dallero.launcher.launch;

import com.dallero.launcher.LauncherDiagnostics;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Writes a default {@code servers.dat} into the managed Forge instance
 * so the multiplayer screen starts with the default server entry.
 *
 * <p>If {@code servers.dat} already exists, the seeder leaves it alone so
 * edits made through the in-game multiplayer screen are not overwritten
 * on the next launch.</p>
 *
 * <p>The encoder below writes an anonymous TAG_COMPOUND root containing
 * a TAG_LIST of TAG_COMPOUNDs under the "servers" key, each with
 * acceptTextures, name and ip fields. Strings are a u16 length followed
 * by UTF-8 bytes; integers are big-endian.</p>
 */
final class ServerListSeeder {

    private static final String DEFAULT_SERVER_NAME = "DalleRo";
    private static final String DEFAULT_SERVER_IP = "play.gameserver.example";

    // NBT tag IDs. Defined here so the encoder body reads top-to-bottom
    // without referencing magic numbers.
    private static final byte TAG_END = 0;
    private static final byte TAG_BYTE = 1;
    private static final byte TAG_STRING = 8;
    private static final byte TAG_LIST = 9;
    private static final byte TAG_COMPOUND = 10;

    private ServerListSeeder() {
    }

    /**
     * Writes a default servers.dat into the managed instance if none is
     * already present. Idempotent: an existing servers.dat is left
     * untouched.
     */
    static void seedDefaultServer(Path instanceDirectory) {
        if (instanceDirectory == null) {
            return;
        }
        Path serversDat = instanceDirectory.resolve("servers.dat");
        // Any existing file, even an empty one, blocks seeding.
        if (Files.exists(serversDat)) {
            return;
        }
        try {
            // Encoding happens before touching the disk, so an over-long string fails before any
            // file or directory is created.
            byte[] payload = encodeServersDat();
            Files.createDirectories(instanceDirectory);
            Files.write(serversDat, payload);
            LauncherDiagnostics.log(
                    "Seeded servers.dat with " + DEFAULT_SERVER_IP + " at " + serversDat);
        } catch (IOException exception) {
            LauncherDiagnostics.log(
                    "Failed to seed servers.dat at " + serversDat
                            + "; the Multiplayer menu will start empty.",
                    exception);
        }
    }

    /**
     * The output is plain uncompressed NBT. It begins 0A 00 00 (the root compound with an empty
     * name), then 09 00 07 "servers" 0A 00 00 00 01.
     */
    private static byte[] encodeServersDat() throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(buffer)) {
            // Root tag: TAG_COMPOUND with empty name.
            out.writeByte(TAG_COMPOUND);
            writeUtf(out, "");

            // Inner "servers" list of TAG_COMPOUND entries.
            out.writeByte(TAG_LIST);
            writeUtf(out, "servers");
            // A list header is the element type followed by a big-endian int count. The count must
            // match the number of compounds written below, here 1.
            out.writeByte(TAG_COMPOUND);
            out.writeInt(1);

            // Compound entry: acceptTextures, name, ip.
            out.writeByte(TAG_BYTE);
            writeUtf(out, "acceptTextures");
            // A byte value of 1 means true.
            out.writeByte(0x01);

            out.writeByte(TAG_STRING);
            writeUtf(out, "name");
            writeUtf(out, DEFAULT_SERVER_NAME);

            out.writeByte(TAG_STRING);
            writeUtf(out, "ip");
            writeUtf(out, DEFAULT_SERVER_IP);

            // Compound end tag.
            out.writeByte(TAG_END);

            // Root compound end tag.
            out.writeByte(TAG_END);
        }
        // The final two bytes are both TAG_END: the first closes the single list element and the
        // second closes the root. A list has no end tag of its own.
        return buffer.toByteArray();
    }

    /**
     * Writes a string as an unsigned 16-bit length followed by its
     * UTF-8 bytes.
     */
    private static void writeUtf(DataOutputStream out, String value) throws IOException {
        // The length prefix is the UTF-8 byte count, not the character count. For example, "é"
        // writes 00 02 followed by two bytes.
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // 0xFFFF is 65535, the largest value an unsigned 16-bit length can hold.
        if (bytes.length > 0xFFFF) {
            throw new IOException("NBT string too long: " + value);
        }
        out.writeShort(bytes.length);
        out.write(bytes);
    }
}
