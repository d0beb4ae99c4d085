package com.branovo.veilcollector.paper.listener;

import com.branovo.veilcollector.model.PlayerSettings;
import com.branovo.veilcollector.paper.filter.MaterialFilters;

import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;

/**
 * Cancels item pickups that a player's filter rejects. Events already cancelled by other
 * plugins are skipped, and players without loaded settings pick up items normally.
 */
public final class PickupFilterListener implements Listener {
  private final Map<UUID, PlayerSettings> playerSettings;

  public PickupFilterListener(Map<UUID, PlayerSettings> playerSettings) {
    this.playerSettings = playerSettings;
  }

  /**
   * HIGHEST lets other plugins decide first while still changing the outcome, which MONITOR
   * handlers must not do.
   */
  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void onItemPickup(EntityPickupItemEvent event) {
    // Mobs and other entities fire this event too; only players are filtered.
    if (!(event.getEntity() instanceof Player player)) {
      return;
    }
    PlayerSettings settings = playerSettings.get(player.getUniqueId());
    if (settings == null) {
      return;
    }
    String itemId = MaterialFilters.toItemId(event.getItem().getItemStack().getType());
    // This handler only cancels; it never un-cancels a pickup.
    if (!settings.shouldPickup(itemId)) {
      event.setCancelled(true);
    }
  }
}
