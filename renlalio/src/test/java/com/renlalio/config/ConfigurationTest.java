/*
 * Exercises Configuration: a missing file is created with the defaults, an existing file is merged
 * deeply over them, and a cached result is reused until the file's modification time changes. A
 * missing classpath resource fails with ConfigurationException.
 */
package com.renlalio.config;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class ConfigurationTest {

    @TempDir
    Path dir;

    @Test
    void missingFileIsWrittenWithDefaultsAndFileMergesDeepOverThem() throws Exception {
        Path file = dir.resolve("sub/config.json");
        // Numbers are written as doubles because Gson reads JSON numbers into a Map as Double, so
        // port 6 comes back as 6.0.
        Map<String, Object> defaults = Map.of("a", 1.0, "db", Map.of("host", "x", "port", 5.0));

        assertEquals(defaults, Configuration.fromFile(file).withDefaults(defaults).load().toMap());
        // Reading again with no cache and no defaults proves the defaults were written to disk,
        // missing folder included.
        assertEquals(defaults, Configuration.fromFile(file).noCache().load().toMap());

        Files.writeString(file, "{\"db\":{\"port\":6},\"b\":2}");
        // Deep merge: db.port comes from the file, db.host is kept from the defaults, and b,
        // absent from the defaults, is added.
        assertEquals(Map.of("a", 1.0, "db", Map.of("host", "x", "port", 6.0), "b", 2.0),
                Configuration.fromFile(file).noCache().withDefaults(defaults).load().toMap());
    }

    @Test
    void cachedFileIsRereadAfterItChanges() throws Exception {
        Path file = Files.writeString(dir.resolve("c.json"), "{\"v\":1}");
        Configuration.fromFile(file).load();
        // The second load returns the very instance cached under the path string.
        assertSame(Configuration.getCached(file.toString()), Configuration.fromFile(file).load());

        Files.writeString(file, "{\"v\":2}");
        // Pushed 10 seconds ahead, so the rewrite counts as a change even where the new write
        // would land on the same coarse file time.
        Files.setLastModifiedTime(file, FileTime.fromMillis(Files.getLastModifiedTime(file).toMillis() + 10_000));
        assertEquals(Map.of("v", 2.0), Configuration.fromFile(file).load().toMap());
    }

    @Test
    void missingResourceThrows() {
        assertThrows(ConfigurationException.class, () -> Configuration.fromResource("no/such.json").load());
    }
}
