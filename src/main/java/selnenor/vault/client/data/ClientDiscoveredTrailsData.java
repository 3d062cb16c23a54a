/*
 * Holds the client's discovered trail types, the selected trail with its color index, and whether
 * the trail is shown. receiveUpdate replaces all four at once with a copy of the given set. clear
 * empties the set in place and resets the rest to no trail, color -1 and disabled.
 */
package selnenor.vault.client.data;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Client-side storage for discovered player trails and selected trail.
 */
public class ClientDiscoveredTrailsData {

    private static Set<String> discoveredTrails = new HashSet<>();

    private static String selectedTrail = null;
    private static int selectedColorIndex = -1;
    private static boolean trailEnabled = false;

    public static void receiveUpdate(Set<String> trails, @Nullable String selected, int selectedColIdx, boolean enabled) {
        discoveredTrails = new HashSet<>(trails);
        selectedTrail = selected;
        selectedColorIndex = selectedColIdx;
        trailEnabled = enabled;
    }

    public static Set<String> getDiscoveredTrails() {
        // A read-only view, so callers cannot add trails through it.
        return Collections.unmodifiableSet(discoveredTrails);
    }

    public static boolean hasDiscoveredTrail(String type) {
        return discoveredTrails.contains(type);
    }

    public static @Nullable String getSelectedTrail() {
        return selectedTrail;
    }

    public static int getSelectedColorIndex() {
        return selectedColorIndex;
    }

    public static boolean isTrailEnabled() {
        return trailEnabled;
    }

    public static void clear() {
        discoveredTrails.clear();
        selectedTrail = null;
        selectedColorIndex = -1;
        trailEnabled = false;
    }
}
