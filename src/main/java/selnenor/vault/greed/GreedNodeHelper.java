package selnenor.vault.greed;

import selnenor.vault.gear.attribute.type.VaultGearAttributeTypeMerger;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.snapshot.AttributeSnapshotHelper;

import net.minecraft.world.entity.player.Player;

/**
 * Attribute-snapshot readers for Greed node bonuses.
 *
 * Float bonuses are summed over all sources; the freeze flag is true if any source grants it.
 */
public class GreedNodeHelper {

    /** Summed GREED_XP_GAIN for this player. */
    public static float getXpGainMultiplier(Player player) {
        return AttributeSnapshotHelper.getInstance().getSnapshot(player)
                .getAttributeValue(ModGearAttributes.GREED_XP_GAIN, VaultGearAttributeTypeMerger.floatSum());
    }

    /** Summed GREED_IMBUEMENT_CHANCE additive bonus for this player. */
    public static float getImbuementChanceBonus(Player player) {
        // getImbuementSuccessChance adds this to the base chance rather than scaling by it.
        return AttributeSnapshotHelper.getInstance().getSnapshot(player)
                .getAttributeValue(ModGearAttributes.GREED_IMBUEMENT_CHANCE, VaultGearAttributeTypeMerger.floatSum());
    }

    /** Returns baseChance + any Greed bonus, capped at 1.0. */
    public static float getImbuementSuccessChance(Player player, float baseChance) {
        // Only the upper bound is capped. A base of 0.7 with a bonus of 0.4 gives 1.0, and a
        // negative sum is returned unchanged.
        return Math.min(1.0f, baseChance + getImbuementChanceBonus(player));
    }

    /** Cryonic Focus legendary: true if any source grants the freeze. */
    public static boolean hasCryonicFocusFreeze(Player player) {
        return AttributeSnapshotHelper.getInstance().getSnapshot(player)
                .getAttributeValue(ModGearAttributes.GREED_CRYONIC_LEGENDARY, VaultGearAttributeTypeMerger.anyTrue());
    }
}
