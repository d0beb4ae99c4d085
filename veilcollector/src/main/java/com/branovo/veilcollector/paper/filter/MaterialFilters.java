package com.branovo.veilcollector.paper.filter;

import com.branovo.veilcollector.filter.ItemPresets;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Material;

public final class MaterialFilters {
  private MaterialFilters() {}

  /**
   * Expands a built-in preset (see {@link com.branovo.veilcollector.filter.ItemPresets})
   * into the concrete items that exist in this server build, or {@code null} when the name is
   * not a preset. Items newer than a given build are skipped instead of failing.
   */
  public static Set<Material> preset(String name) {
    Set<String> presetIds = ItemPresets.preset(name);
    if (presetIds == null) {
      return null;
    }
    Set<Material> materials = EnumSet.noneOf(Material.class);
    for (String itemId : presetIds) {
      // matchMaterial returns null for ids this build does not know; isFilterableItem rejects
      // null, so those items are skipped.
      Material material = Material.matchMaterial(itemId);
      if (isFilterableItem(material)) {
        materials.add(material);
      }
    }
    // Read-only, so callers cannot alter the expansion.
    return Collections.unmodifiableSet(materials);
  }

  /** Resolves a player-supplied name to a filterable item material, or {@code null}. */
  public static Material parseItem(String name) {
    String normalized = ItemPresets.normalizeItemId(name);
    if (normalized == null) {
      return null;
    }
    Material material = Material.matchMaterial(normalized);
    return isFilterableItem(material) ? material : null;
  }

  /**
   * For example, DIAMOND_ORE becomes "diamond_ore".
   */
  public static String toItemId(Material material) {
    return material.name().toLowerCase(Locale.ROOT);
  }

  public static boolean isFilterableItem(Material material) {
    // Only materials that exist as items and are not air can be filtered.
    return material != null && material.isItem() && !material.isAir();
  }
}
