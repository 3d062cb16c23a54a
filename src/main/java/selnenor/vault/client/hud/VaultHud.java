/*
 * Holds the registered HUD pieces and module registrations in static collections guarded by the
 * class lock, plus a flag for whether the layout editor is open. Readers get copied snapshots, and
 * version lets them notice when the piece set has grown.
 */
package selnenor.vault.client.hud;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Registration point for HUD pieces and modules.
 */
public final class VaultHud {
    /**
     * Version of the HUD API.
     */
    public static final int API_VERSION = 1;

    /**
     * LinkedHashMap keeps registration order, which pieces() returns.
     */
    private static final Map<String, HudPiece> PIECES = new LinkedHashMap<>();
    /**
     * Modules are not keyed, so registering the same one twice adds it twice.
     */
    private static final List<HudModuleRegistration> MODULES = new ArrayList<>();

    /**
     * Counts changes to the set of registered pieces.
     */
    private static int version;

    /**
     * Volatile rather than locked, so the flag can be read and set from any thread without
     * synchronisation.
     */
    private static volatile boolean editing;

    private VaultHud() {
    }

    /**
     * Registers a HUD piece.
     *
     * @throws IllegalArgumentException for an invalid or already used id.
     */
    public static synchronized void register(HudPiece piece) {
        String id = piece.id();
        // The whole id must match; "my_mod:mana_bar" passes while "Mana Bar" fails on the capitals
        // and the space.
        if (id == null || id.isEmpty() || !id.matches("[a-z0-9_.:-]+")) {
            throw new IllegalArgumentException("A HUD piece id must be lowercase letters, digits, "
                    + "'_', '.', ':' or '-', got '" + id + "'");
        }

        if (PIECES.containsKey(id)) {
            throw new IllegalArgumentException("A HUD piece with the id '" + id + "' is already registered");
        }

        PIECES.put(id, piece);
        version++;
    }

    /** Registers a HUD module. */
    public static synchronized void registerModule(HudModuleRegistration registration) {
        // Unlike register, this neither checks anything nor bumps version.
        MODULES.add(registration);
    }

    public static synchronized List<HudPiece> pieces() {
        return List.copyOf(PIECES.values());
    }

    static synchronized List<HudModuleRegistration> moduleRegistrations() {
        return List.copyOf(MODULES);
    }

    /** Changes whenever {@link #register} adds a piece. */
    static synchronized int version() {
        return version;
    }

    /** Whether the layout editor is open. */
    public static boolean isEditing() {
        return editing;
    }

    /** Sets whether the layout editor is open. */
    public static void setEditing(boolean open) {
        editing = open;
    }
}
