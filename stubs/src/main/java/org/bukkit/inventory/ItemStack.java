// Stand-in for the Paper server API (stubs/): only the members that VeilCollector calls.
package org.bukkit.inventory;

import org.bukkit.Material;

public final class ItemStack {
    private final Material type;

    public ItemStack(Material type) {
        this.type = type;
    }

    public Material getType() {
        return type;
    }
}
