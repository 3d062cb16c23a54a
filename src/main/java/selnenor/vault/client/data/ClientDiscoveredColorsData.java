package selnenor.vault.client.data;

import selnenor.vault.util.DyeColor;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Client-side storage for discovered player name colors.
 */
public class ClientDiscoveredColorsData {
    /**
     * An empty set means not yet synced. A server update with no colors looks the same and shows
     * every color.
     */
    private static Set<Integer> discoveredColors = new HashSet<>();

    /**
     * Called when server sends discovered colors update.
     */
    public static void receiveUpdate(Set<Integer> colors) {
        // Copied, so later changes to the caller's set do not leak in.
        discoveredColors = new HashSet<>(colors);
    }

    /**
     * Get all discovered DyeColor indices on client.
     * Returns all color indices if not yet synced.
     */
    public static Set<Integer> getDiscoveredColors() {
        if (discoveredColors.isEmpty()) {
            // Not yet synced - return all as fallback
            Set<Integer> allColors = new HashSet<>();
            // The fallback covers indices 0 to DyeColor.getCount() - 1. It is a fresh mutable set
            // on each call, unlike the read-only view below.
            for (int i = 0; i < DyeColor.getCount(); i++) {
                allColors.add(i);
            }
            return allColors;
        }
        return Collections.unmodifiableSet(discoveredColors);
    }

    /**
     * Check if a specific color index is discovered.
     * Returns true if set is empty (not yet synced) to show all for fallback.
     */
    public static boolean hasDiscoveredColor(int colorIndex) {
        if (discoveredColors.isEmpty()) {
            return true; // Not yet synced - show all as fallback
        }
        return discoveredColors.contains(colorIndex);
    }

    /**
     * Clear discovered colors.
     */
    public static void clear() {
        // Returns to the fallback state, so every color counts as discovered again.
        discoveredColors.clear();
    }
}
