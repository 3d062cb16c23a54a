/*
 * Tracks, for each player, a set of disabled trinket ids and a set of disabled ability ids. Both
 * live in static concurrent maps shared across the process and are not persisted here. Curses add
 * and remove ids as players come and go, and the isTrinketDisabled and isAbilityDisabled checks
 * read the same maps.
 */
package selnenor.vault.core.vault.challenge.curse;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

/**
 * Simple registry for disabled trinkets and abilities per player
 */
public class ChallengeCurseHelper {
    /**
     * Keyed by player UUID; a missing entry means nothing is disabled for that player.
     */
    private static final Map<UUID, Set<ResourceLocation>> DISABLED_TRINKETS = new ConcurrentHashMap<>();
    private static final Map<UUID, Set<String>> DISABLED_ABILITIES = new ConcurrentHashMap<>();

    public static void disableTrinket(UUID playerId, ResourceLocation trinketId) {
        // Creates a concurrent set on first use; adding an id that is already present changes
        // nothing.
        DISABLED_TRINKETS.computeIfAbsent(playerId, k -> ConcurrentHashMap.newKeySet()).add(trinketId);
    }

    /**
     * The sets keep no count: disabling an id twice and enabling it once leaves it enabled.
     */
    public static void enableTrinket(UUID playerId, ResourceLocation trinketId) {
        Set<ResourceLocation> disabled = DISABLED_TRINKETS.get(playerId);
        if (disabled != null) {
            disabled.remove(trinketId);
            // Drops the emptied set so the map holds only players who still have something
            // disabled.
            if (disabled.isEmpty()) {
                DISABLED_TRINKETS.remove(playerId);
            }
        }
    }

    public static boolean isTrinketDisabled(UUID playerId, ResourceLocation trinketId) {
        Set<ResourceLocation> disabled = DISABLED_TRINKETS.get(playerId);
        return disabled != null && disabled.contains(trinketId);
    }

    public static void disableAbility(UUID playerId, String abilityId) {
        DISABLED_ABILITIES.computeIfAbsent(playerId, k -> ConcurrentHashMap.newKeySet()).add(abilityId);
    }

    public static void enableAbility(UUID playerId, String abilityId) {
        Set<String> disabled = DISABLED_ABILITIES.get(playerId);
        if (disabled != null) {
            disabled.remove(abilityId);
            if (disabled.isEmpty()) {
                DISABLED_ABILITIES.remove(playerId);
            }
        }
    }

    public static boolean isAbilityDisabled(UUID playerId, String abilityId) {
        Set<String> disabled = DISABLED_ABILITIES.get(playerId);
        return disabled != null && disabled.contains(abilityId);
    }

    /**
     * Removes both of the player's entries in one call.
     */
    public static void clearPlayer(UUID playerId) {
        DISABLED_TRINKETS.remove(playerId);
        DISABLED_ABILITIES.remove(playerId);
    }
}
