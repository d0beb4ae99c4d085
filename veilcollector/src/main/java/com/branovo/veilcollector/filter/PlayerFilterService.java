/*
 * Keeps per-player pickup settings in a concurrent map keyed by player UUID. The read paths,
 * getIfPresent and shouldPickup, never create entries. Every mutator goes through settingsFor,
 * which creates a default PlayerSettings on first use. resolveTargetIds turns one raw argument
 * into the ids those mutators accept.
 */
package com.branovo.veilcollector.filter;

import com.branovo.veilcollector.model.FilterMode;
import com.branovo.veilcollector.model.PlayerSettings;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class PlayerFilterService {
    private final Map<UUID, PlayerSettings> playerSettings;

    public PlayerFilterService() {
        this.playerSettings = new ConcurrentHashMap<>();
    }

    public Map<UUID, PlayerSettings> asMap() {
        // This is a read-only view over the live map, not a copy, so later changes show through.
        return Collections.unmodifiableMap(playerSettings);
    }

    public void loadAll(Map<UUID, PlayerSettings> loaded) {
        // Merges rather than replaces: entries for other players are kept, and loaded entries
        // overwrite matching UUIDs.
        playerSettings.putAll(loaded);
    }

    public PlayerSettings getIfPresent(UUID playerId) {
        return playerSettings.get(playerId);
    }

    public PlayerSettings settingsFor(UUID playerId) {
        return playerSettings.computeIfAbsent(playerId, ignored -> new PlayerSettings());
    }

    public boolean shouldPickup(UUID playerId, String itemId) {
        PlayerSettings settings = playerSettings.get(playerId);
        // A player with no stored settings picks up everything.
        return settings == null || settings.shouldPickup(itemId);
    }

    public int addItems(UUID playerId, Collection<String> itemIds) {
        // Returns how many ids were newly added, so duplicates and blank ids are not counted.
        return settingsFor(playerId).addItems(itemIds).size();
    }

    public int removeItems(UUID playerId, Collection<String> itemIds) {
        return settingsFor(playerId).removeItems(itemIds).size();
    }

    public void clearItems(UUID playerId) {
        settingsFor(playerId).clearItems();
    }

    public void setEnabled(UUID playerId, boolean enabled) {
        settingsFor(playerId).setEnabled(enabled);
    }

    public void setMode(UUID playerId, FilterMode mode) {
        settingsFor(playerId).setMode(mode);
    }

    public Set<String> resolveTargetIds(String rawInput) {
        Set<String> preset = ItemPresets.preset(rawInput);
        if (preset != null) {
            return preset;
        }
        String normalized = ItemPresets.normalizeItemId(rawInput);
        // An unrecognized id still passes through as a single-element set. Only blank input gives
        // an empty set.
        return normalized != null ? Set.of(normalized) : Set.of();
    }
}
