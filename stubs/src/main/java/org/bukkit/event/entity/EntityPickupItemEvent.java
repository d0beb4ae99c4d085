// Stand-in for the Paper server API (stubs/): only the members that VeilCollector calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.event.Cancellable;

/** Fired when an entity is about to pick up an item; cancelling it leaves the item where it is. */
public final class EntityPickupItemEvent implements Cancellable {
    private final Entity entity;
    private final Item item;
    private boolean cancelled;

    public EntityPickupItemEvent(Entity entity, Item item) {
        this.entity = entity;
        this.item = item;
    }

    public Entity getEntity() {
        return entity;
    }

    public Item getItem() {
        return item;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
