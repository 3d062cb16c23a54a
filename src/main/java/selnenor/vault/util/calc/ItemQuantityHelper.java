/*
 * Reads the item quantity bonus summed over the entity's gear snapshot, or 0 when it can have
 * none, and returns it after the player stat event's listeners adjust it.
 */
package selnenor.vault.util.calc;

import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.gear.attribute.type.VaultGearAttributeTypeMerger;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.snapshot.AttributeSnapshotHelper;

import net.minecraft.world.entity.LivingEntity;

/**
 * The entity's item quantity bonus (0.1 is 10% more loot).
 */
public class ItemQuantityHelper {

    public static float getItemQuantity(LivingEntity entity) {
        float quantity = 0.0F;

        if (AttributeSnapshotHelper.canHaveSnapshot(entity)) {
            quantity = AttributeSnapshotHelper.getInstance().getSnapshot(entity).getAttributeValue(ModGearAttributes.ITEM_QUANTITY, VaultGearAttributeTypeMerger.floatSum());
        }

        // The listeners' final value is returned without clamping, so a negative result can come
        // back.
        return CommonEvents.PLAYER_STAT.invoke(PlayerStat.ITEM_QUANTITY, entity, quantity).getValue();
    }
}
