/*
 * Computes an entity's ability cast failure chance by summing ABILITY_CAST_FAILURE_CHANCE from its
 * attribute snapshot with floatSum, then letting the PLAYER_STAT event adjust the total.
 */
package selnenor.vault.util.calc;

import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.gear.attribute.type.VaultGearAttributeTypeMerger;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.snapshot.AttributeSnapshot;
import selnenor.vault.snapshot.AttributeSnapshotHelper;

import net.minecraft.world.entity.LivingEntity;

public class AbilityCastFailureHelper {

    public static float getAbilityCastFailureChance(LivingEntity player) {
        float chance = 0f;

        // Entities that cannot have a snapshot start from 0 and get a value only through the
        // event.
        if (AttributeSnapshotHelper.canHaveSnapshot(player)) {
            AttributeSnapshot snapshot = AttributeSnapshotHelper.getInstance().getSnapshot(player);

            chance += snapshot.getAttributeValue(ModGearAttributes.ABILITY_CAST_FAILURE_CHANCE, VaultGearAttributeTypeMerger.floatSum()).floatValue();
        }

        chance = CommonEvents.PLAYER_STAT.invoke(PlayerStat.ABILITY_CAST_FAILURE_CHANCE, player, chance).getValue();

        return chance;
    }
}
