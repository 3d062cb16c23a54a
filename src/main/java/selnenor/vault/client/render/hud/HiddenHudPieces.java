package selnenor.vault.client.render.hud;

import java.util.Set;

import javax.annotation.Nullable;

/**
 * Client-side cache of the HUD pieces hidden for this player, read by the draw code that owns each piece. A piece
 * draw checks only its own key, so a hidden piece is skipped in place without disturbing any sibling's position.
 */
public final class HiddenHudPieces {
    /** Key for the mob health bars. */
    public static final String MOB_HEALTHBARS = "mob_healthbars";

    /**
     * Empty by default, so every piece shows until a set arrives.
     */
    private static Set<String> hiddenPieceKeys = Set.of();

    private HiddenHudPieces() {}

    /** Replaces the hidden-piece set; a null or empty set shows everything. */
    public static void setHidden(@Nullable Set<String> pieceKeys) {
        // Copied, so later changes to the caller's set have no effect. Set.copyOf throws on null
        // elements and drops duplicates.
        hiddenPieceKeys = pieceKeys == null ? Set.of() : Set.copyOf(pieceKeys);
    }

    public static boolean isHidden(String pieceKey) {
        return !hiddenPieceKeys.isEmpty() && hiddenPieceKeys.contains(pieceKey);
    }
}
