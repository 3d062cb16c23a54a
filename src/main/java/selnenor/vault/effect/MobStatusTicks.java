/*
 * Drives per-tick status work for living entities on the server. On each update it runs Burning's
 * due check and EmberOrbit's orbit cleanup, in that order.
 */
package selnenor.vault.effect;

import selnenor.vault.gear.etching.EmberOrbit;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public final class MobStatusTicks {

    private MobStatusTicks() {
    }

    @SubscribeEvent
    public static void tickTimedStatuses(LivingEvent.LivingUpdateEvent event) {
        LivingEntity entity = event.getEntityLiving();

        // Entities outside a ServerLevel, or with an empty m_21220_ collection, return before
        // either step runs.
        if (!(entity.f_19853_ instanceof ServerLevel level) || entity.m_21220_().isEmpty()) {
            return;
        }

        Burning.burnWhenDue(entity, level);
        EmberOrbit.dropEndedOrbits(entity, level);
    }
}
