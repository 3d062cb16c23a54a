/*
 * Holds the client's discovered title prefixes and suffixes, the selected one of each, whether
 * each is shown, and a color index for each. receiveUpdate replaces every field at once, copying
 * both sets so later changes to the caller's sets do not reach here. The getters read the stored
 * values, and clear restores the starting state.
 */
package selnenor.vault.client.data;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Client-side storage for discovered titles (prefixes and suffixes)
 * and selected title for display.
 */
public class ClientDiscoveredTitlesData {

    private static Set<String> discoveredPrefixes = new HashSet<>();

    private static Set<String> discoveredSuffixes = new HashSet<>();

    private static String selectedPrefix = null;
    private static String selectedSuffix = null;

    /**
     * Both parts start enabled, unlike trails and emblems which start disabled, and clear sets
     * them back to true.
     */
    private static boolean prefixEnabled = true;
    private static boolean suffixEnabled = true;

    /**
     * -1 until an update sets an index, and again after clear.
     */
    private static int prefixColorIndex = -1;
    private static int suffixColorIndex = -1;

    public static void receiveUpdate(Set<String> prefixes, Set<String> suffixes,
                                     @Nullable String selPrefix, @Nullable String selSuffix,
                                     boolean prefixEn, boolean suffixEn,
                                     int prefixColIdx, int suffixColIdx) {
        discoveredPrefixes = new HashSet<>(prefixes);
        discoveredSuffixes = new HashSet<>(suffixes);
        selectedPrefix = selPrefix;
        selectedSuffix = selSuffix;
        prefixEnabled = prefixEn;
        suffixEnabled = suffixEn;
        prefixColorIndex = prefixColIdx;
        suffixColorIndex = suffixColIdx;
    }

    public static Set<String> getDiscoveredPrefixes() {
        // The view wraps the current set: a later receiveUpdate swaps in a new set, so a view
        // taken earlier keeps the old contents, while clear empties it in place.
        return Collections.unmodifiableSet(discoveredPrefixes);
    }

    public static Set<String> getDiscoveredSuffixes() {
        return Collections.unmodifiableSet(discoveredSuffixes);
    }

    public static boolean hasDiscoveredPrefix(String prefixId) {
        return discoveredPrefixes.contains(prefixId);
    }

    public static boolean hasDiscoveredSuffix(String suffixId) {
        return discoveredSuffixes.contains(suffixId);
    }

    public static @Nullable String getSelectedPrefix() {
        return selectedPrefix;
    }

    public static @Nullable String getSelectedSuffix() {
        return selectedSuffix;
    }

    public static boolean isPrefixEnabled() {
        return prefixEnabled;
    }

    public static boolean isSuffixEnabled() {
        return suffixEnabled;
    }

    public static int getPrefixColorIndex() {
        return prefixColorIndex;
    }

    public static int getSuffixColorIndex() {
        return suffixColorIndex;
    }

    public static void clear() {
        discoveredPrefixes.clear();
        discoveredSuffixes.clear();
        selectedPrefix = null;
        selectedSuffix = null;
        prefixEnabled = true;
        suffixEnabled = true;
        prefixColorIndex = -1;
        suffixColorIndex = -1;
    }
}
