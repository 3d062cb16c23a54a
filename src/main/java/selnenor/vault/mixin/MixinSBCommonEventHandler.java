/*
 * Hooks the backpack pickup handler to block pickups near a Debagnetizer and to tell the player's
 * client how many items a backpack took. The HEAD hook saves a snapshot of the ground item's stack
 * in a per-thread slot. The TAIL hook reads and clears that slot, compares the counts before and
 * after the handler ran, and sends the difference.
 */
package selnenor.vault.mixin;

import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.item.MagnetGhostPull;
import selnenor.vault.network.message.ClientboundBackpackPickupMessage;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.network.PacketDistributor;
import net.p3pp3rf1y.sophisticatedbackpacks.common.CommonEventHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = CommonEventHandler.class, remap = false)
public class MixinSBCommonEventHandler {
    @Unique
    private static final ThreadLocal<ItemStack> vault_hunters$previousStack = new ThreadLocal<>();

    @Inject(method = "onItemPickup", at = @At("HEAD"), cancellable = true)
    private void cancelIfInDebagnetizerRange(EntityItemPickupEvent evt, CallbackInfo ci) {
        if (evt.getEntity() != null && ModBlocks.DEBAGNETIZER.isInRange(evt.getEntity().f_19853_, evt.getEntity().m_20182_())) {
            // Cancelling at HEAD skips the handler body and stores no snapshot, so nothing is
            // reported.
            ci.cancel();
        } else if (evt.getItem() != null && !evt.getItem().m_32055_().m_41619_()) {
            vault_hunters$previousStack.set(evt.getItem().m_32055_().m_41777_());
        }
    }

    @Inject(method = "onItemPickup", at = @At("TAIL"))
    private void notifyPickupAfterBackpack(EntityItemPickupEvent evt, CallbackInfo ci) {
        ItemStack previousStack = vault_hunters$previousStack.get();
        // The slot is cleared before any early return, so a snapshot never carries over into the
        // next pickup.
        vault_hunters$previousStack.remove();
        if (previousStack == null || previousStack.m_41619_()) {
            return;
        }
        if (!(evt.getPlayer() instanceof ServerPlayer player)) {
            return;
        }

        if (evt.getItem() == null || MagnetGhostPull.isClaiming(evt.getItem())) {
            return;
        }

        int previousCount = previousStack.m_41613_();
        int currentCount = evt.getItem().m_32055_().m_41613_();
        // For example, 10 before and 3 after gives 7; a zero or negative difference means the
        // backpack took nothing.
        int pickedUpCount = previousCount - currentCount;
        if (pickedUpCount <= 0) {
            return;
        }

        ItemStack pickedUpStack = previousStack.m_41777_();
        pickedUpStack.m_41764_(pickedUpCount);
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new ClientboundBackpackPickupMessage(pickedUpStack));
    }
}
