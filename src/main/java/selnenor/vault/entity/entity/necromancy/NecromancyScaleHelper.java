/*
 * Sets an entity's scale through its scale capability with 10 as the second argument, and on the
 * server sends the same values to tracking players and the entity itself; entities without the
 * capability are left untouched.
 */
package selnenor.vault.entity.entity.necromancy;

import selnenor.vault.entity.scale.EntityScaleData;
import selnenor.vault.init.ModCapabilities;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ScaleDataSyncMessage;

import net.minecraft.world.entity.LivingEntity;

public class NecromancyScaleHelper {
    public static void applyScale(LivingEntity entity, float scale) {
        entity.getCapability(ModCapabilities.ENTITY_SCALE).ifPresent((EntityScaleData cap) -> {
            cap.setScale(scale, 10);
            if (!entity.f_19853_.f_46443_) {
                ModNetwork.sendTrackingAndSelf(new ScaleDataSyncMessage(entity, scale, 10), entity);
            }

        });
    }
}
