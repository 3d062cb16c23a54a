package selnenor.vault.stash;

import java.util.Map;

/**
 * To be used on the client side only: the stash counts that {@link StationStash#available}
 * reads on the client, and the crate look to draw, as the server last sent them.
 */
public final class StationStashMirror {

    /**
     * Map.copyOf in set throws on null keys or values, so the maps the server sends must have
     * none.
     */
    private static volatile Map<String, Long> ownCounts = Map.of();
    private static volatile Map<String, Long> teamCounts = Map.of();

    /** The look of the stash-bearing crate to draw, as the server last told us. */
    private static volatile String crateLook = "";

    /** The tint to put on it, or {@code StashLooks.NO_TINT} to put none. */
    private static volatile int crateTint = StashLooks.NO_TINT;

    private StationStashMirror() {}

    public static void set(Map<String, Long> own, Map<String, Long> team,
                           String crateLook, int crateTint) {
        ownCounts = Map.copyOf(own);
        teamCounts = Map.copyOf(team);
        StationStashMirror.crateLook = crateLook;
        StationStashMirror.crateTint = crateTint;
    }

    /** Forgets everything the server sent. */
    public static void clear() {
        ownCounts = Map.of();
        teamCounts = Map.of();
        crateLook = "";
        crateTint = StashLooks.NO_TINT;
    }

    public static String crateLook() {
        return crateLook;
    }

    public static int crateTint() {
        return crateTint;
    }

    public static long own(String baseKey) {
        // A material the server never sent reads as 0.
        return ownCounts.getOrDefault(baseKey, 0L);
    }

    public static long team(String baseKey) {
        return teamCounts.getOrDefault(baseKey, 0L);
    }
}
