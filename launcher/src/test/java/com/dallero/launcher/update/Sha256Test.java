/*
 * Checks that Sha256.verify hashes a file and compares the result with an expected hex digest
 * regardless of case. A wrong, blank or null digest gives false rather than an exception.
 */
package com.dallero.launcher.update;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class Sha256Test {

    @Test
    void matchesIgnoringCaseAndRejectsMismatchOrBlank(@TempDir Path dir) throws Exception {
        Path file = Files.write(dir.resolve("abc.txt"), "abc".getBytes(StandardCharsets.US_ASCII));
        // The fixed SHA-256 digest of the three ASCII bytes "abc", so the test needs no hashing of
        // its own.
        String hex = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";
        assertTrue(Sha256.verify(file, hex.toUpperCase()));
        // Swapping every "a" for "b" keeps the length and form but changes the digest, so only the
        // content comparison can reject it.
        assertFalse(Sha256.verify(file, hex.replace('a', 'b')));
        assertFalse(Sha256.verify(file, " "));
        assertFalse(Sha256.verify(file, null));
    }
}
