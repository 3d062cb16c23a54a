/*
 * Derives an entity's area of effect bonus from its gear snapshot (zero without one), lets player
 * stat listeners change it, and scales ranges by one plus that bonus.
 */
package selnenor.vault.util.calc;

import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.gear.attribute.type.VaultGearAttributeTypeMerger;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.snapshot.AttributeSnapshotHelper;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;

/**
 * Scales a radius or range by the entity's area of effect bonus: 0.25 makes a 4 block radius 5.
 */
public class AreaOfEffectHelper {

    public static float getAreaOfEffect(LivingEntity entity) {
        float aoe = 0.0F;

        if (AttributeSnapshotHelper.canHaveSnapshot(entity)) {
            aoe = AttributeSnapshotHelper.getInstance().getSnapshot(entity).getAttributeValue(ModGearAttributes.AREA_OF_EFFECT, VaultGearAttributeTypeMerger.floatSum());
        }

        return CommonEvents.PLAYER_STAT.invoke(PlayerStat.AREA_OF_EFFECT, entity, aoe).getValue();
    }

    public static float adjustAreaOfEffect(LivingEntity entity, @Nullable Skill skill, float range) {
        // A bonus below -1 would make the range negative, so it is clamped at 0: range 4 with
        // bonus -1.5 gives 0, not -2.
        return Math.max(0.0F, range * (1.0F + getAreaOfEffect(entity)));
    }

    public static int adjustAreaOfEffectRound(LivingEntity entity, @Nullable Skill skill, float range) {
        // Rounds to whole blocks, half up: range 3 with bonus 0.5 is 4.5, which gives 5.
        return Math.round(adjustAreaOfEffect(entity, skill, range));
    }
}
