/*
 * Turns user text into item identifiers. A preset name expands to a fixed set of ids, and any
 * other input is normalized to a bare lowercase id.
 */
package com.branovo.veilcollector.filter;

import java.util.Locale;
import java.util.Set;

public final class ItemPresets {
    private static final Set<String> ORES;
    private static final Set<String> STONES;
    static {
        // Set.of makes these sets immutable and rejects duplicate entries when the class
        // initializes, so adding a repeated id would throw.
        ORES = Set.of(
            "coal", "coal_ore", "deepslate_coal_ore",
            "raw_iron", "iron_ore", "deepslate_iron_ore", "iron_ingot",
            "raw_copper", "copper_ingot", "copper_ore", "deepslate_copper_ore",
            "raw_gold", "gold_ingot", "gold_ore", "deepslate_gold_ore", "gold_nugget", "nether_gold_ore",
            "redstone", "redstone_ore", "deepslate_redstone_ore",
            "lapis_lazuli", "lapis_ore", "deepslate_lapis_ore",
            "diamond", "diamond_ore", "deepslate_diamond_ore",
            "emerald", "emerald_ore", "deepslate_emerald_ore",
            "quartz", "nether_quartz_ore", "ancient_debris"
        );
        STONES = Set.of(
            "stone", "cobblestone", "deepslate", "cobbled_deepslate",
            "andesite", "granite", "diorite"
        );
    }

    private ItemPresets() {
    }

    public static Set<String> preset(String name) {
        if (name == null) {
            return null;
        }
        // Matching is trimmed and case-insensitive. "ore" and "ores" are aliases, but only the
        // plural "stones" is accepted.
        return switch (name.trim().toLowerCase(Locale.ROOT)) {
            case "ore", "ores" -> ORES;
            case "stones" -> STONES;
            default            -> null;
        };
    }

    public static String normalizeItemId(String raw) {
        if (raw == null) {
            return null;
        }
        String value = raw.trim().toLowerCase(Locale.ROOT);
        // Only the minecraft: namespace is stripped, and other namespaces stay intact. For
        // example, " Minecraft:Iron-Ore " becomes "iron_ore".
        if (value.startsWith("minecraft:")) {
            value = value.substring("minecraft:".length());
        }
        value = value.replace(' ', '_').replace('-', '_');
        // Blank input, or just "minecraft:", becomes null so callers can skip it.
        return value.isEmpty() ? null : value;
    }
}
