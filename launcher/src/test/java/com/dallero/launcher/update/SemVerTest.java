/*
 * Tests SemVer parsing and ordering. parse returns null instead of throwing on blank or malformed
 * text, and it strips surrounding space and a leading "v". canonical output parses back to itself.
 */
package com.dallero.launcher.update;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SemVerTest {

    @Test
    void parsesTrimmedVersionsAndRejectsJunk() {
        // Each input is also the assertion message, so a failure names the string that parsed. The
        // last entry checks that an oversized component is rejected too.
        for (String junk : new String[] {null, "", "  ", "1.2", "1.2.x", "abc", "1.2.3.4", "99999999999.0.0"}) {
            assertNull(SemVer.parse(junk), String.valueOf(junk));
        }
        assertEquals("1.2.3", SemVer.parse(" v1.2.3 ").canonical());
        assertEquals("1.2.3-rc.1", SemVer.parse(SemVer.parse("1.2.3-rc.1").canonical()).canonical());
    }

    @Test
    void comparesNumericallyAndRanksReleasesAbovePrereleases() {
        // Components compare as numbers, so 10 beats 9 in the minor place, and a version is not
        // newer than an equal one.
        assertTrue(v("1.10.0").isNewerThan(v("1.9.2")));
        assertFalse(v("1.9.2").isNewerThan(v("1.10.0")));
        assertFalse(v("1.3.0").isNewerThan(v("1.3.0")));
        assertTrue(v("2.0.0").isNewerThan(v("2.0.0-rc.1")));
        assertFalse(v("2.0.0-rc.1").isNewerThan(v("2.0.0")));
        // Numeric prerelease parts compare as numbers (rc.10 over rc.9, not as text), and "beta"
        // outranks "alpha.5".
        assertTrue(v("2.0.0-rc.10").isNewerThan(v("2.0.0-rc.9")));
        assertTrue(v("2.0.0-beta").isNewerThan(v("2.0.0-alpha.5")));
    }

    private static SemVer v(String text) {
        return SemVer.parse(text);
    }
}
