/*
 * Holds one player's pickup filter: an enabled flag, a whitelist or blacklist mode, and a set of
 * item ids. The fields are volatile or a concurrent set, so different threads can read and write
 * them without locking. Every id passes through ItemPresets.normalizeItemId before it is stored,
 * removed or compared, so lookups match regardless of input formatting.
 */
package com.branovo.veilcollector.model;

import com.branovo.veilcollector.filter.ItemPresets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class PlayerSettings {
    /**
     * Starts false, so a new entry filters nothing until it is enabled.
     */
    private volatile boolean enabled;

    private volatile FilterMode mode = FilterMode.WHITELIST;

    private final Set<String> itemIds = ConcurrentHashMap.newKeySet();

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public FilterMode getMode() {
        return mode;
    }

    public void setMode(FilterMode mode) {
        this.mode = Objects.requireNonNull(mode, "mode");
    }

    public Set<String> getItemIds() {
        // Returns a read-only live view. snapshotItemIds gives a stable sorted copy instead.
        return Collections.unmodifiableSet(itemIds);
    }

    public List<String> snapshotItemIds() {
        List<String> snapshot = new ArrayList<>(itemIds);
        Collections.sort(snapshot);
        return Collections.unmodifiableList(snapshot);
    }

    public boolean addItem(String itemId) {
        String normalized = ItemPresets.normalizeItemId(itemId);
        return normalized != null && itemIds.add(normalized);
    }

    public Set<String> addItems(Collection<String> additions) {
        // Returns only the ids actually inserted after normalization. For example, adding
        // ["Stone", "stone"] to an empty set stores one id and returns {"stone"}.
        Set<String> added = ConcurrentHashMap.newKeySet();
        for (String itemId : additions) {
            String normalized = ItemPresets.normalizeItemId(itemId);
            if (normalized != null && itemIds.add(normalized)) {
                added.add(normalized);
            }
        }
        return added;
    }

    public boolean removeItem(String itemId) {
        String normalized = ItemPresets.normalizeItemId(itemId);
        return normalized != null && itemIds.remove(normalized);
    }

    public Set<String> removeItems(Collection<String> removals) {
        Set<String> removed = ConcurrentHashMap.newKeySet();
        for (String itemId : removals) {
            String normalized = ItemPresets.normalizeItemId(itemId);
            if (normalized != null && itemIds.remove(normalized)) {
                removed.add(normalized);
            }
        }
        return removed;
    }

    public void clearItems() {
        itemIds.clear();
    }

    public boolean shouldPickup(String itemId) {
        // A disabled or empty filter allows everything, so an enabled whitelist with no items does
        // not block all pickups.
        if (!enabled || itemIds.isEmpty()) {
            return true;
        }
        String normalized = ItemPresets.normalizeItemId(itemId);
        boolean listed = normalized != null && itemIds.contains(normalized);
        // Whitelist mode picks up only listed ids, and blacklist mode picks up everything except
        // them.
        return mode == FilterMode.WHITELIST ? listed : !listed;
    }
}
