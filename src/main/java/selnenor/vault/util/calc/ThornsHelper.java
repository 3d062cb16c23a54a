package selnenor.vault.util.calc;

import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.gear.attribute.type.VaultGearAttributeTypeMerger;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.snapshot.AttributeSnapshotHelper;

import net.minecraft.world.entity.LivingEntity;

/**
 * Thorns damage a defender reflects: a share of the attack plus flat damage.
 */
public class ThornsHelper {

    /**
     * The share of the attacker's damage reflected: the entity's thorns damage, as listeners change it.
     */
    public static float getThornsDamageMultiplier(LivingEntity entity) {
        float thorns = AttributeSnapshotHelper.getInstance().getSnapshot(entity).getAttributeValue(ModGearAttributes.THORNS_DAMAGE, VaultGearAttributeTypeMerger.floatSum());
        return Math.max(0.0F, CommonEvents.PLAYER_STAT.invoke(PlayerStat.THORNS_DAMAGE, entity, thorns).getValue());
    }

    /**
     * Flat thorns damage added to the reflected share; none unless listeners add some.
     */
    public static float getAdditionalThornsFlatDamage(LivingEntity entity) {
        return Math.max(0.0F, CommonEvents.PLAYER_STAT.invoke(PlayerStat.THORNS_DAMAGE_FLAT, entity, 0.0F).getValue());
    }
}
