// Stand-in for the Paper server API (stubs/): only the members that VeilCollector calls.
package org.bukkit;

import java.util.Locale;

/** The items VeilCollector names, a few ordinary items, air and some blocks without an item form. */
public enum Material {
    AIR, WATER(false), LAVA(false), FIRE(false), DIRT, OAK_LOG, ROTTEN_FLESH, STICK,
    COAL, COAL_ORE, DEEPSLATE_COAL_ORE,
    RAW_IRON, IRON_ORE, DEEPSLATE_IRON_ORE, IRON_INGOT,
    RAW_COPPER, COPPER_INGOT, COPPER_ORE, DEEPSLATE_COPPER_ORE,
    RAW_GOLD, GOLD_INGOT, GOLD_ORE, DEEPSLATE_GOLD_ORE, GOLD_NUGGET, NETHER_GOLD_ORE,
    REDSTONE, REDSTONE_ORE, DEEPSLATE_REDSTONE_ORE,
    LAPIS_LAZULI, LAPIS_ORE, DEEPSLATE_LAPIS_ORE,
    DIAMOND, DIAMOND_ORE, DEEPSLATE_DIAMOND_ORE,
    EMERALD, EMERALD_ORE, DEEPSLATE_EMERALD_ORE,
    QUARTZ, NETHER_QUARTZ_ORE, ANCIENT_DEBRIS,
    STONE, COBBLESTONE, DEEPSLATE, COBBLED_DEEPSLATE, ANDESITE, GRANITE, DIORITE;

    private final boolean item;

    Material() {
        this(true);
    }

    Material(boolean item) {
        this.item = item;
    }

    public boolean isItem() {
        return item;
    }

    public boolean isAir() {
        return this == AIR;
    }

    /** Case-insensitive name, or null when no material has it. */
    public static Material matchMaterial(String name) {
        // Unlike Bukkit's matchMaterial, this stub neither strips a "minecraft:" prefix nor turns
        // spaces into underscores, so "minecraft:coal_ore" gives null here.
        try {
            return valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }
}
