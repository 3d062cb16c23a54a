package selnenor.vault.client.gui.screen.block.discovery;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ClientDiscoveredThemesData {

    private static Set<String> discoveredThemes = new HashSet<>();

    public static void receiveUpdate(Set<String> themes) {
        // Copies the given set, so later changes to the caller's set do not leak in. An empty set
        // clears every discovery.
        discoveredThemes = new HashSet<>(themes);
    }

    /** Read-only view of the discovered themes. */
    public static Set<String> getDiscoveredThemes() {
        return Collections.unmodifiableSet(discoveredThemes);
    }

    /** True when this theme has been discovered by the player. */
    public static boolean hasDiscovered(String masterGroupKey) {
        return discoveredThemes.contains(masterGroupKey);
    }
}
