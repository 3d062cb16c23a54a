/*
 * Returns an entity's pickup range as the floatSum of RANGE over its attribute snapshot, starting
 * from 0, after the PLAYER_STAT event for PICKUP_RANGE has had a chance to change it.
 */
package selnenor.vault.util.calc;

import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.gear.attribute.type.VaultGearAttributeTypeMerger;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.snapshot.AttributeSnapshot;
import selnenor.vault.snapshot.AttributeSnapshotHelper;

import net.minecraft.world.entity.LivingEntity;

public class MagnetRangeHelper {

    public static float getRange(LivingEntity attacker) {
        float range = 0;
        AttributeSnapshot snapshot = AttributeSnapshotHelper.getInstance().getSnapshot(attacker);
        range += snapshot.getAttributeValue(ModGearAttributes.RANGE, VaultGearAttributeTypeMerger.floatSum()).floatValue();

        return CommonEvents.PLAYER_STAT.invoke(PlayerStat.PICKUP_RANGE, attacker, range).getValue();
    }

}
