package selnenor.vault.util.calc;

import selnenor.vault.gear.attribute.type.VaultGearAttributeTypeMerger;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.snapshot.AttributeSnapshotHelper;

import net.minecraft.world.entity.LivingEntity;

/**
 * The chance the entity blocks an attack, from its gear's block value; at most 1.
 */
public class BlockChanceHelper {

    public static float getBlockChance(LivingEntity entity) {
        if (!AttributeSnapshotHelper.canHaveSnapshot(entity)) {
            return 0.0F;
        }

        float block = AttributeSnapshotHelper.getInstance().getSnapshot(entity).getAttributeValue(ModGearAttributes.BLOCK, VaultGearAttributeTypeMerger.floatSum());
        return Math.max(0.0F, Math.min(1.0F, block));
    }
}
