package selnenor.vault.util.calc;

import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.gear.attribute.type.VaultGearAttributeTypeMerger;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.snapshot.AttributeSnapshotHelper;

import net.minecraft.world.entity.LivingEntity;

/**
 * Lengthens effects the entity causes by its effect duration bonus.
 */
public class EffectDurationHelper {

    public static float getEffectDuration(LivingEntity entity) {
        float duration = 0.0F;

        if (AttributeSnapshotHelper.canHaveSnapshot(entity)) {
            duration = AttributeSnapshotHelper.getInstance().getSnapshot(entity).getAttributeValue(ModGearAttributes.EFFECT_DURATION, VaultGearAttributeTypeMerger.floatSum());
        }

        return CommonEvents.PLAYER_STAT.invoke(PlayerStat.EFFECT_DURATION, entity, duration).getValue();
    }

    /**
     * The duration in ticks with the bonus applied, rounded down; never below 0.
     */
    public static int adjustEffectDurationFloor(LivingEntity entity, int durationTicks) {
        return Math.max(0, (int) Math.floor(durationTicks * (1.0F + getEffectDuration(entity))));
    }
}
