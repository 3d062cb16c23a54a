/*
 * Holds the client's discovered emblems, the chosen emblem, whether it is shown and its color
 * index. receiveUpdate overwrites all four at once from a copy of the given set, and clear resets
 * to nothing discovered, no selection, disabled and color -1.
 */
package selnenor.vault.client.data;

import selnenor.vault.config.EmblemConfig;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Client-side storage for discovered emblems and selected emblem.
 */
public class ClientDiscoveredEmblemsData {

    private static Set<EmblemConfig> discoveredEmblems = new HashSet<>();

    private static EmblemConfig selectedEmblem = null;

    private static boolean emblemEnabled = false;

    /**
     * -1 before any update and again after clear.
     */
    private static int colorIndex = -1;

    public static void receiveUpdate(Set<EmblemConfig> emblems, @Nullable EmblemConfig selected, boolean enabled, int colorIdx) {
        discoveredEmblems = new HashSet<>(emblems);
        selectedEmblem = selected;
        emblemEnabled = enabled;
        colorIndex = colorIdx;
    }

    public static Set<EmblemConfig> getDiscoveredEmblems() {
        // A read-only view, so changes go only through receiveUpdate or clear.
        return Collections.unmodifiableSet(discoveredEmblems);
    }

    public static boolean hasDiscoveredEmblem(EmblemConfig emblem) {
        return discoveredEmblems.contains(emblem);
    }

    public static @Nullable EmblemConfig getSelectedEmblem() {
        return selectedEmblem;
    }

    public static boolean isEmblemEnabled() {
        return emblemEnabled;
    }

    public static int getColorIndex() {
        return colorIndex;
    }

    public static void clear() {
        discoveredEmblems.clear();
        selectedEmblem = null;
        emblemEnabled = false;
        colorIndex = -1;
    }
}
