/*
 * Parses version text into three numbers and an optional tag, prints it back with canonical, and
 * orders two versions with isNewerThan. Because parse returns null for unreadable text, callers
 * can skip bad names without catching anything. There is no equals or hashCode: two versions are
 * equal only when neither isNewerThan the other.
 */
package com.dallero.launcher.update;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A MAJOR.MINOR.PATCH version with an optional pre-release tag, as found in release manifests, jar
 * manifests and mod jar names. Parts compare as numbers, so 1.10.0 is newer than 1.9.2.
 */
public final class SemVer {
    /**
     * A leading "v" (as in release tags) is accepted and dropped. Build metadata after '+' is not
     * accepted.
     */
    private static final Pattern PATTERN = Pattern.compile(
            "^[vV]?(\\d+)\\.(\\d+)\\.(\\d+)(?:-([0-9A-Za-z-]+(?:\\.[0-9A-Za-z-]+)*))?$");

    /**
     * Each part must fit an int; a part such as 99999999999 makes parse return null.
     */
    private final int major;
    private final int minor;
    private final int patch;
    /** Null for a release. */
    private final String preRelease;

    private SemVer(int major, int minor, int patch, String preRelease) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.preRelease = preRelease;
    }

    /**
     * Trims the input. Null, blank or any other text that is not a version gives null; this never
     * throws.
     */
    public static SemVer parse(String value) {
        if (value == null) {
            return null;
        }
        // Example: "v1.2.3" and " 1.2.3 " parse; "1.2", "1.2.3-" and "1.2.3-rc..1" do not.
        Matcher matcher = PATTERN.matcher(value.trim());
        if (!matcher.matches()) {
            return null;
        }
        try {
            return new SemVer(
                    Integer.parseInt(matcher.group(1)),
                    Integer.parseInt(matcher.group(2)),
                    Integer.parseInt(matcher.group(3)),
                    matcher.group(4));
        } catch (NumberFormatException tooLarge) {
            return null;
        }
    }

    /** MAJOR.MINOR.PATCH[-preRelease], without a leading "v"; parse reads it back unchanged. */
    public String canonical() {
        String core = major + "." + minor + "." + patch;
        // Example: "v01.2.3-rc.1" parses to 1, 2 and 3, and canonical gives "1.2.3-rc.1", so
        // leading zeros in the numbers are lost.
        return preRelease == null ? core : core + "-" + preRelease;
    }

    /**
     * Strictly newer: equal versions are not. With equal numbers a release is newer than any of its
     * pre-releases, and two pre-releases compare by their dot-separated identifiers.
     */
    public boolean isNewerThan(SemVer other) {
        if (other == null) {
            // Any version counts as newer than a missing one.
            return true;
        }
        if (major != other.major) {
            return major > other.major;
        }
        if (minor != other.minor) {
            return minor > other.minor;
        }
        if (patch != other.patch) {
            return patch > other.patch;
        }
        if (preRelease == null || other.preRelease == null) {
            // Example: 1.2.3 against 1.2.3-rc.1 gives true, the reverse gives false, and two equal
            // releases give false.
            return preRelease == null && other.preRelease != null;
        }
        return comparePreRelease(preRelease, other.preRelease) > 0;
    }

    /**
     * Numeric identifiers compare as numbers and sort before alphanumeric ones, which compare as
     * text. When all shared identifiers are equal, the longer tag is newer: rc.1 &lt; rc.1.1.
     */
    private static int comparePreRelease(String left, String right) {
        String[] leftParts = left.split("\\.");
        String[] rightParts = right.split("\\.");
        for (int i = 0; i < Math.min(leftParts.length, rightParts.length); i++) {
            String a = leftParts[i];
            String b = rightParts[i];
            // The pattern only lets ASCII letters, digits and '-' into identifiers and forbids
            // empty ones, so every part tested here is non-empty.
            boolean aNumeric = a.chars().allMatch(Character::isDigit);
            boolean bNumeric = b.chars().allMatch(Character::isDigit);
            int result;
            if (aNumeric && bNumeric) {
                // Compared by length first, so long digit runs never overflow.
                String aDigits = a.replaceFirst("^0+(?=.)", "");
                String bDigits = b.replaceFirst("^0+(?=.)", "");
                result = aDigits.length() != bDigits.length()
                        ? Integer.compare(aDigits.length(), bDigits.length())
                        : aDigits.compareTo(bDigits);
            } else if (aNumeric != bNumeric) {
                // Example: rc.1 against rc.alpha gives -1, so rc.1 is older.
                result = aNumeric ? -1 : 1;
            } else {
                // Compares by char code, so uppercase sorts before lowercase: "RC" is older than
                // "alpha".
                result = a.compareTo(b);
            }
            if (result != 0) {
                return result;
            }
        }
        return Integer.compare(leftParts.length, rightParts.length);
    }
}
