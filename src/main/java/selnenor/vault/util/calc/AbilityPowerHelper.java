/*
 * Computes an entity's ability power from its gear snapshot, when it can have one, then passes
 * flat, percent and multiplier each through the player stat event so listeners can adjust them.
 * Entities without a snapshot start from zero flat power, so their result stays zero unless
 * listeners add flat power.
 */
package selnenor.vault.util.calc;

import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.gear.attribute.type.VaultGearAttributeTypeMerger;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.snapshot.AttributeSnapshot;
import selnenor.vault.snapshot.AttributeSnapshotHelper;

import net.minecraft.world.entity.LivingEntity;

/**
 * A caster's ability power: the flat ability power of their gear, raised by the percent bonuses
 * (the percentile bonus scales the percent bonus) and then by the multiplier listeners set.
 */
public class AbilityPowerHelper {

    public static float getAbilityPower(LivingEntity entity) {
        float flat = 0.0F;
        float percent = 0.0F;

        if (AttributeSnapshotHelper.canHaveSnapshot(entity)) {
            AttributeSnapshot snapshot = AttributeSnapshotHelper.getInstance().getSnapshot(entity);
            flat = snapshot.getAttributeValue(ModGearAttributes.ABILITY_POWER, VaultGearAttributeTypeMerger.floatSum());
            percent = snapshot.getAttributeValue(ModGearAttributes.ABILITY_POWER_PERCENT, VaultGearAttributeTypeMerger.floatSum());
            // The percentile bonus scales the percent bonus itself: percent 0.5 with percentile
            // 0.2 becomes 0.6.
            percent += percent * snapshot.getAttributeValue(ModGearAttributes.ABILITY_POWER_PERCENTILE, VaultGearAttributeTypeMerger.floatSum());
        }

        flat = CommonEvents.PLAYER_STAT.invoke(PlayerStat.ABILITY_POWER, entity, flat).getValue();
        percent = CommonEvents.PLAYER_STAT.invoke(PlayerStat.ABILITY_POWER_PERCENT, entity, percent).getValue();
        float multiplier = CommonEvents.PLAYER_STAT.invoke(PlayerStat.ABILITY_POWER_MULTIPLIER, entity, 1.0F).getValue();
        // Example: flat 10, percent 0.6 and multiplier 1.5 give 10 * 1.6 * 1.5 = 24; a negative
        // product is clamped to 0.
        return Math.max(0.0F, flat * (1.0F + percent) * multiplier);
    }
}
