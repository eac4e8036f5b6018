/*
 * Streams a file through SHA-256 and compares the hex result with a published digest.
 */
package com.dallero.launcher.update;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** SHA-256 check of downloaded files against the hex digest published in a manifest. */
public final class Sha256 {

    private Sha256() {
    }

    /**
     * True only when the file's digest equals {@code expectedHex}, compared ignoring case and
     * surrounding whitespace. A null or blank expected value is false, never a pass. Read errors
     * throw.
     */
    public static boolean verify(Path file, String expectedHex) throws IOException {
        if (expectedHex == null || expectedHex.trim().isEmpty()) {
            return false;
        }
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            // Every Java platform must provide SHA-256, so reaching this branch means the runtime
            // itself is broken.
            throw new IllegalStateException("SHA-256 must be available", exception);
        }
        // 8 KiB chunks, so a large download is never held in memory whole.
        byte[] buffer = new byte[8192];
        try (InputStream in = Files.newInputStream(file)) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        // formatHex gives lowercase, and equalsIgnoreCase lets an uppercase manifest value match;
        // a digest of the wrong length never matches.
        return HexFormat.of().formatHex(digest.digest()).equalsIgnoreCase(expectedHex.trim());
    }
}
