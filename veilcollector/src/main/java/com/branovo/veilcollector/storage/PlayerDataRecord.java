/*
 * Immutable snapshot of one player's settings that is passed to PlayerSettingsRepository.saveSync,
 * so the save can run on another thread without touching the live PlayerSettings.
 */
package com.branovo.veilcollector.storage;

import com.branovo.veilcollector.model.FilterMode;
import com.branovo.veilcollector.model.PlayerSettings;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

public record PlayerDataRecord(UUID playerId, String playerName, boolean enabled, FilterMode mode, List<String> items) {
    public PlayerDataRecord {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(mode, "mode");
        // List.copyOf makes the list unmodifiable and throws on a null list or a null element;
        // playerName is not checked.
        items = List.copyOf(items);
    }

    public static PlayerDataRecord fromSettings(UUID playerId, String playerName, PlayerSettings settings) {
        return new PlayerDataRecord(playerId, playerName, settings.isEnabled(), settings.getMode(),
                settings.snapshotItemIds());
    }
}
