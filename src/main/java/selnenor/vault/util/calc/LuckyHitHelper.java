/*
 * Computes a lucky hit chance: gear gives a flat sum, a percentile attribute scales it, and the
 * PLAYER_STAT event adjusts it. getLuckyHitChance passes that value, 0 and the entity's
 * AttributeLimitHelper limit to Mth.m_14036_, while getLuckyHitChanceUnlimited returns it as is.
 */
package selnenor.vault.util.calc;

import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.gear.attribute.type.VaultGearAttributeTypeMerger;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.snapshot.AttributeSnapshot;
import selnenor.vault.snapshot.AttributeSnapshotHelper;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

public class LuckyHitHelper {

    public static float getLuckyHitChance(LivingEntity entity) {
        final float value = getLuckyHitChanceUnlimited(entity);
        return Mth.m_14036_(value, 0, AttributeLimitHelper.getLuckyHitChanceLimit(entity));
    }

    public static float getLuckyHitChanceUnlimited(LivingEntity entity) {
        float difference = 0.0f;
        AttributeSnapshot snapshot = AttributeSnapshotHelper.getInstance().getSnapshot(entity);
        difference += snapshot.getAttributeValue(ModGearAttributes.LUCKY_HIT_CHANCE, VaultGearAttributeTypeMerger.floatSum());
        // Percentile multiplies the flat total, so with no flat chance it adds nothing; e.g. 0.1
        // flat and 0.2 percentile give 0.12.
        float percentile = snapshot.getAttributeValue(ModGearAttributes.LUCKY_HIT_CHANCE_PERCENTILE, VaultGearAttributeTypeMerger.floatSum()) * difference;
        difference += percentile;
        return CommonEvents.PLAYER_STAT.invoke(PlayerStat.LUCKY_HIT_CHANCE, entity, difference).getValue();
    }

}
