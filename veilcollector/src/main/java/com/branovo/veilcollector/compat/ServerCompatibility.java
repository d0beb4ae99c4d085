/*
 * Classifies the running server with two static functions that share no state. checkVersion parses
 * three dotted-number strings into integer lists and places the current version against a minimum
 * and an inclusive tested maximum. serverFamily maps a platform name to a known family by
 * case-insensitive substring matching.
 */
package com.branovo.veilcollector.compat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ServerCompatibility {
    /**
     * Captures only the leading run of digits and dots, so a suffix such as "-pre1" is ignored. A
     * string that does not start with a digit fails to match.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("^(\\d+(?:\\.\\d+)*)");

    private ServerCompatibility() {
    }

    public static VersionStatus checkVersion(String minecraftVersion, String minimumVersion, String maximumTestedVersion) {
        List<Integer> current = parseVersion(minecraftVersion);
        List<Integer> minimum = parseVersion(minimumVersion);
        List<Integer> maximum = parseVersion(maximumTestedVersion);
        // Any unparseable input yields UNKNOWN rather than a guess. A version equal to the tested
        // maximum still counts as SUPPORTED.
        if (current == null || minimum == null || maximum == null) {
            return VersionStatus.UNKNOWN;
        }
        if (compare(current, minimum) < 0) {
            return VersionStatus.TOO_OLD;
        }
        if (compare(current, maximum) > 0) {
            return VersionStatus.NEWER_THAN_TESTED;
        }
        return VersionStatus.SUPPORTED;
    }

    public static ServerFamily serverFamily(String serverName) {
        if (serverName == null) {
            return ServerFamily.UNVERIFIED;
        }
        String normalized = serverName.toLowerCase(Locale.ROOT);
        // Order matters because the names overlap: folia and purpur are checked before paper, and
        // neoforge before forge, so "NeoForge" is never reported as FORGE.
        if (normalized.contains("folia")) {
            return ServerFamily.FOLIA;
        }
        if (normalized.contains("purpur")) {
            return ServerFamily.PURPUR;
        }
        if (normalized.contains("paper")) {
            return ServerFamily.PAPER;
        }
        if (normalized.contains("spigot")) {
            return ServerFamily.SPIGOT;
        }
        if (normalized.contains("craftbukkit") || normalized.contains("bukkit")) {
            return ServerFamily.BUKKIT;
        }
        if (normalized.contains("neoforge")) {
            return ServerFamily.NEOFORGE;
        }
        if (normalized.contains("forge")) {
            return ServerFamily.FORGE;
        }
        return ServerFamily.UNVERIFIED;
    }

    private static List<Integer> parseVersion(String value) {
        if (value == null) {
            return null;
        }
        Matcher matcher = VERSION_PATTERN.matcher(value.trim());
        if (!matcher.find()) {
            return null;
        }
        List<Integer> result = new ArrayList<>();
        for (String part : matcher.group(1).split("\\.")) {
            try {
                // A digit run too long for an int still throws here, which returns null and so
                // gives UNKNOWN.
                result.add(Integer.parseInt(part));
            } catch (NumberFormatException exception) {
                return null;
            }
        }
        return result;
    }

    private static int compare(List<Integer> left, List<Integer> right) {
        // Missing trailing parts count as zero, so 1.21 equals 1.21.0. For example, comparing
        // [1,21,11] with [1,21]: indexes 0 and 1 tie, then 11 > 0 gives a positive result.
        int size = Math.max(left.size(), right.size());
        for (int index = 0; index < size; index++) {
            int leftPart = index < left.size() ? left.get(index) : 0;
            int rightPart = index < right.size() ? right.get(index) : 0;
            if (leftPart != rightPart) {
                return Integer.compare(leftPart, rightPart);
            }
        }
        return 0;
    }

    public enum VersionStatus {
        SUPPORTED,
        TOO_OLD,
        NEWER_THAN_TESTED,
        UNKNOWN
    }

    public enum ServerFamily {
        PAPER("Paper"),
        PURPUR("Purpur"),
        FOLIA("Folia"),
        SPIGOT("Spigot"),
        BUKKIT("Bukkit"),
        NEOFORGE("NeoForge"),
        FORGE("Forge"),
        UNVERIFIED("unverified");
        private final String displayName;
        ServerFamily(String displayName) {
            this.displayName = displayName;
        }
        public String displayName() {
            return displayName;
        }
    }
}
