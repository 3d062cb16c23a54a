/*
 * Carries one flag from server to client saying whether the player is vault-spectating. encode and
 * decode write and read that single boolean, and handle hands it to SpectatorClientEvents on the
 * main thread.
 */
package selnenor.vault.network.message;

import selnenor.vault.event.SpectatorClientEvents;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class ClientboundSpectatorStatusMessage {
   private final boolean isVaultSpectating;

   public ClientboundSpectatorStatusMessage(boolean isVaultSpectating) {
      this.isVaultSpectating = isVaultSpectating;
   }

   public static void encode(ClientboundSpectatorStatusMessage msg, FriendlyByteBuf buffer) {
      buffer.writeBoolean(msg.isVaultSpectating);
   }

   public static ClientboundSpectatorStatusMessage decode(FriendlyByteBuf buffer) {
      return new ClientboundSpectatorStatusMessage(buffer.readBoolean());
   }

   public static void handle(ClientboundSpectatorStatusMessage msg, Supplier<NetworkEvent.Context> ctxSupplier) {
      NetworkEvent.Context ctx = ctxSupplier.get();
      // The handler only queues the work. DistExecutor.unsafeRunWhenOn then runs the inner lambda
      // only on the client dist, so a dedicated server never reaches the client-side
      // SpectatorClientEvents.
      ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
         SpectatorClientEvents.setVaultSpectating(msg.isVaultSpectating);
      }));
      // The packet is marked handled right away, before the queued work has run.
      ctx.setPacketHandled(true);
   }
}
