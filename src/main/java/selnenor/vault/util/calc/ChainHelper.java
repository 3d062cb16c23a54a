/*
 * Computes an attacker's chain count: gear attributes give a base, the PLAYER_STAT event for
 * ON_HIT_CHAIN may change it, and the float it returns is rounded to an int.
 */
package selnenor.vault.util.calc;

import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.gear.attribute.type.VaultGearAttributeTypeMerger;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.snapshot.AttributeSnapshot;
import selnenor.vault.snapshot.AttributeSnapshotHelper;

import net.minecraft.world.entity.LivingEntity;

public class ChainHelper {

    public static int getChainCount(LivingEntity attacker) {
        int base = gearChainCount(AttributeSnapshotHelper.getInstance().getSnapshot(attacker));
        return Math.round(
                CommonEvents.PLAYER_STAT.invoke(PlayerStat.ON_HIT_CHAIN, attacker, base).getValue());
    }

    /**
     * ON_HIT_CHAIN sources are summed, but only the largest WHIPLASH value counts; e.g. chain
     * values 1 and 2 with whiplash 1 and 3 give 3 + 3 = 6.
     */
    public static int gearChainCount(AttributeSnapshot snapshot) {
        return snapshot.getAttributeValue(ModGearAttributes.ON_HIT_CHAIN, VaultGearAttributeTypeMerger.intSum()) +
                snapshot.getAttributeValue(ModGearAttributes.WHIPLASH, VaultGearAttributeTypeMerger.intMax());
    }

}
