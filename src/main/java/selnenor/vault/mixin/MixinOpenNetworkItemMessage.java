/*
 * Refined Storage's OpenNetworkItemMessage handler is stopped before its body runs when the
 * sending player's f_19853_ gives a present ServerVaults entry. Messages with no sender, or with
 * no such entry, go through unchanged.
 */
package selnenor.vault.mixin;

import com.refinedmods.refinedstorage.network.OpenNetworkItemMessage;

import selnenor.vault.world.data.ServerVaults;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin({OpenNetworkItemMessage.class})
public class MixinOpenNetworkItemMessage {
   @Inject(
      method = {"handle"},
      at = {@At("HEAD")},
      cancellable = true,
      remap = false
   )
   private static void preventOpenInVault(OpenNetworkItemMessage message, Supplier<NetworkEvent.Context> ctx, CallbackInfo ci) {
      ServerPlayer player = ctx.get().getSender();
      if (player != null && ServerVaults.get(player.f_19853_).isPresent()) {
         // The packet is marked handled before cancelling, so the skipped message still counts as
         // processed.
         ctx.get().setPacketHandled(true);
         ci.cancel();
      }
   }
}
