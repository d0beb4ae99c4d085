/*
 * Checks the plugin's rules directly, without a server. Version range checks, server-name
 * detection, item presets and id normalisation, the pickup decision in PlayerSettings, and
 * PlayerFilterService are exercised the way the command and listener code calls them. Each service
 * test runs in order, so later assertions depend on the list built by earlier calls.
 */
package com.branovo.veilcollector;

import com.branovo.veilcollector.compat.ServerCompatibility;
import com.branovo.veilcollector.compat.ServerCompatibility.ServerFamily;
import com.branovo.veilcollector.compat.ServerCompatibility.VersionStatus;
import com.branovo.veilcollector.filter.ItemPresets;
import com.branovo.veilcollector.filter.PlayerFilterService;
import com.branovo.veilcollector.model.FilterMode;
import com.branovo.veilcollector.model.PlayerSettings;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RulesTest {
    private static VersionStatus check(String version) {
        // Uses the same bounds the plugin logs, 1.21.11 to 26.3.
        return ServerCompatibility.checkVersion(version, "1.21.11", "26.3");
    }

    @Test
    void versionBoundsAreInclusiveAndUnparsableIsUnknown() {
        assertEquals(VersionStatus.TOO_OLD, check("1.21.10"));
        assertEquals(VersionStatus.SUPPORTED, check("1.21.11"));
        // A suffix after the numeric version is ignored.
        assertEquals(VersionStatus.SUPPORTED, check("1.21.11-R0.1-SNAPSHOT"));
        // 26.3.0 counts as equal to the upper bound 26.3, so the bound is inclusive.
        assertEquals(VersionStatus.SUPPORTED, check("26.3.0"));
        assertEquals(VersionStatus.NEWER_THAN_TESTED, check("26.3.1"));
        // Leading text before the number makes the version unknown, not a failure.
        assertEquals(VersionStatus.UNKNOWN, check("git-Paper-1.21.11"));
        // A component too large to parse makes the whole version unknown.
        assertEquals(VersionStatus.UNKNOWN, check("1.99999999999"));
        assertEquals(VersionStatus.UNKNOWN, check(null));
    }

    @Test
    void serverFamilyPrefersTheMoreSpecificName() {
        // The more specific name wins: a Folia name that also says Paper is still Folia. The match
        // ignores case.
        assertEquals(ServerFamily.FOLIA, ServerCompatibility.serverFamily("Folia (Paper fork)"));
        assertEquals(ServerFamily.PURPUR, ServerCompatibility.serverFamily("purpur-paper"));
        assertEquals(ServerFamily.PAPER, ServerCompatibility.serverFamily("Paper"));
        assertEquals(ServerFamily.SPIGOT, ServerCompatibility.serverFamily("Spigot"));
        assertEquals(ServerFamily.BUKKIT, ServerCompatibility.serverFamily("CraftBukkit"));
        assertEquals(ServerFamily.NEOFORGE, ServerCompatibility.serverFamily("NeoForge"));
        assertEquals(ServerFamily.FORGE, ServerCompatibility.serverFamily("Forge"));
        // Unrecognised names and null both fall back to UNVERIFIED.
        assertEquals(ServerFamily.UNVERIFIED, ServerCompatibility.serverFamily("Fabric"));
        assertEquals(ServerFamily.UNVERIFIED, ServerCompatibility.serverFamily(null));
    }

    @Test
    void presetsAndItemIdNormalization() {
        // "ore" and " ORES " map to the same preset instance after trimming and lowercasing.
        assertSame(ItemPresets.preset("ore"), ItemPresets.preset(" ORES "));
        assertEquals(32, ItemPresets.preset("ores").size());
        assertEquals(7, ItemPresets.preset("stones").size());
        // "stone" is not a preset; only "stones" is.
        assertNull(ItemPresets.preset("stone"));
        // Normalising trims, lowercases, drops the minecraft: namespace and turns hyphens into
        // underscores.
        assertEquals("iron_ore", ItemPresets.normalizeItemId(" Minecraft:Iron-Ore "));
        // Other namespaces are kept as they are.
        assertEquals("other:gem", ItemPresets.normalizeItemId("other:gem"));
        // A namespace with no name, or a blank id, gives null.
        assertNull(ItemPresets.normalizeItemId("minecraft:"));
        assertNull(ItemPresets.normalizeItemId("  "));
    }

    @Test
    void shouldPickupFollowsModeOnlyWhenEnabledWithItems() {
        PlayerSettings settings = new PlayerSettings();
        // addItem normalises "Diamond", which later matches "minecraft:diamond".
        settings.addItem("Diamond");
        assertTrue(settings.shouldPickup("dirt"), "disabled picks up everything");
        settings.setEnabled(true);
        assertTrue(settings.shouldPickup("minecraft:diamond"));
        assertFalse(settings.shouldPickup("dirt"));
        // A null id matches no listed item, so an enabled whitelist refuses it.
        assertFalse(settings.shouldPickup(null), "an unnormalizable id is unlisted");
        settings.setMode(FilterMode.BLACKLIST);
        assertFalse(settings.shouldPickup("diamond"));
        assertTrue(settings.shouldPickup("dirt"));
        settings.clearItems();
        settings.setMode(FilterMode.WHITELIST);
        assertTrue(settings.shouldPickup("dirt"), "an empty whitelist blocks nothing");
    }

    @Test
    void playerFilterServiceAsACallerUsesIt() {
        PlayerFilterService service = new PlayerFilterService();
        UUID player = UUID.randomUUID();
        Map<UUID, PlayerSettings> view = service.asMap();
        assertTrue(service.shouldPickup(player, "dirt"));
        // Querying an unknown player answers with the defaults and does not store an entry.
        assertNull(service.getIfPresent(player), "shouldPickup creates no entry");

        // All 32 ore ids are new to an empty list.
        assertEquals(32, service.addItems(player, service.resolveTargetIds("ores")));
        // Returns 0 because diamond is already in the ores preset.
        assertEquals(0, service.addItems(player, service.resolveTargetIds("Minecraft:Diamond")));
        // A blank argument resolves to an empty set.
        assertEquals(Set.of(), service.resolveTargetIds(" "));
        service.setEnabled(player, true);
        assertFalse(service.shouldPickup(player, "dirt"));
        service.setMode(player, FilterMode.BLACKLIST);
        assertFalse(service.shouldPickup(player, "diamond"));
        // Only diamond was listed; dirt is not counted.
        assertEquals(1, service.removeItems(player, List.of("diamond", "dirt")));
        // Diamond is off the blacklist now, so it is picked up.
        assertTrue(service.shouldPickup(player, "diamond"));
        // The map taken before the player existed now contains the player, so asMap is a live
        // view.
        assertTrue(view.containsKey(player), "asMap is a live view");

        UUID loaded = UUID.randomUUID();
        PlayerSettings saved = new PlayerSettings();
        saved.setEnabled(true);
        saved.addItem("stone");
        // Loaded settings apply at once: an enabled whitelist with stone refuses dirt.
        service.loadAll(Map.of(loaded, saved));
        assertFalse(service.shouldPickup(loaded, "dirt"));
        service.clearItems(loaded);
        // An emptied list means normal pickups even while enabled.
        assertTrue(service.shouldPickup(loaded, "dirt"));
    }
}
