/*
 * Hooks the client packet handler in three places. Entity events with id 60 are dropped before
 * vanilla handling. For an item pickup, the item is handed to MagnetFlights to fly to its taker,
 * or, when the taker is a player, a stack built from the item and the packet's amount is sent
 * through NEW_PICKUP_EVENT. Experience orbs get the same flight check at the end of the handler.
 */
package selnenor.vault.mixin;

import selnenor.vault.client.render.magnet.MagnetFlights;
import selnenor.vault.core.event.CommonEvents;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.network.protocol.game.ClientboundTakeItemEntityPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.LocalCapture;

@Mixin(ClientPacketListener.class)
public class MixinClientPacketListener
{
    /**
     * Cancelling at head skips all vanilla handling for event id 60; every other id passes through
     * untouched.
     */
    @Inject(method = "handleEntityEvent", at = @At("HEAD"), cancellable = true)
    public void interceptClientEntityEvent(ClientboundEntityEventPacket packet, CallbackInfo ci)
    {
        if (packet.m_132102_() == 60)
        {
            ci.cancel();
        }
    }

    /**
     * Placed at the shrink call with captured locals, so it sees the entity, taker and stack
     * before vanilla shrinks them; CAPTURE_FAILHARD makes a mismatch in the local layout fail when
     * the mixin is applied.
     */
    @Inject(method = "handleTakeItemEntity",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/item/ItemStack;shrink(I)V"),
            locals = LocalCapture.CAPTURE_FAILHARD)
    public void interceptClientTakeItemEntity(ClientboundTakeItemEntityPacket pPacket, CallbackInfo info, Entity entity, LivingEntity livingEntity, ItemEntity itemEntity, ItemStack itemStack)
    {
        // An item taken from beyond vanilla reach flies to its taker, and the flight raises the
        // pickup event when it lands.
        if (MagnetFlights.isMagnetTake(itemEntity, livingEntity))
        {
            // Returning only leaves this hook without cancelling, so vanilla handling still
            // continues; the pickup event is skipped here because the flight raises it later.
            MagnetFlights.launch(itemEntity, livingEntity, pPacket.m_133528_());
            return;
        }
        if (livingEntity instanceof Player player)
        {
            // The stack given to the event is built from the item entity's stack and sized by the
            // packet's amount, so listeners see the amount taken in this packet.
            ItemStack picked = itemEntity.m_32055_().m_41777_();
            picked.m_41764_(pPacket.m_133528_());
            CommonEvents.NEW_PICKUP_EVENT.invoke(player, picked);
        }
    }

    /**
     * An experience orb is not removed here (the server removes it), so it is still in place at
     * the end, where one taken from beyond vanilla reach starts its flight.
     */
    @Inject(method = "handleTakeItemEntity", at = @At("TAIL"), locals = LocalCapture.CAPTURE_FAILHARD)
    public void launchMagnetOrb(ClientboundTakeItemEntityPacket pPacket, CallbackInfo info, Entity entity, LivingEntity livingEntity)
    {
        // Only orbs are handled here, because items were already dealt with at the shrink call.
        if (entity instanceof ExperienceOrb && MagnetFlights.isMagnetTake(entity, livingEntity))
        {
            MagnetFlights.launch(entity, livingEntity, pPacket.m_133528_());
        }
    }
}
