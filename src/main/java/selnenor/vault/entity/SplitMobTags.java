/*
 * Copies only the whitelisted tags from a parent mob to each piece split off it, and marks every
 * piece with SPLIT_PIECE_TAG so it can be recognised later.
 */
package selnenor.vault.entity;

import java.util.Set;

import net.minecraft.world.entity.Entity;

/**
 * Tags that a split-off piece inherits from its parent; the parent's other tags are not passed on.
 * Every split piece is tagged as such.
 *
 */
public final class SplitMobTags {

    public static final String SPLIT_PIECE_TAG = "the_vault_split_piece";

    private static final Set<String> TAGS_KEPT_BY_SPLIT_PIECES = Set.of(
        "the_vault_brazier_mob",
        "raid_vault_mob",
        "vault_ambient",
        "no_drops",
        "no_champion",
        "the_vault_greed_event_mob",
        RisenMobs.RISEN_TAG
    );

    private SplitMobTags() {}

    public static void passToSplitPiece(Entity parent, Entity splitPiece) {
        // Parent tags outside the set are skipped, including SPLIT_PIECE_TAG, which is instead
        // added unconditionally below.
        for (String tag : parent.m_19880_()) {
            if (TAGS_KEPT_BY_SPLIT_PIECES.contains(tag)) {
                splitPiece.m_20049_(tag);
            }
        }

        // Added even when the parent had none of the kept tags, so isSplitPiece holds for every
        // piece passed through here.
        splitPiece.m_20049_(SPLIT_PIECE_TAG);
    }

    public static boolean isSplitPiece(Entity entity) {
        return entity.m_19880_().contains(SPLIT_PIECE_TAG);
    }
}
