// Stand-in for the Paper server API (stubs/): only the members that VeilCollector calls.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

/** An item lying in the world. */
public interface Item extends Entity {
    ItemStack getItemStack();
}
