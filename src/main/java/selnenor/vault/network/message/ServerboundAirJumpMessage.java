/*
 * Lets a client ask the server for a mid-air jump. The message has no payload, so one shared
 * INSTANCE is both sent and returned by decode. On the main thread, handle checks that the sender
 * has a usable MultiJumpTrinket or an active MultiJumpPrestigePower before acting and telling
 * tracking clients.
 */
package selnenor.vault.network.message;

import selnenor.vault.gear.trinket.TrinketHelper;
import selnenor.vault.gear.trinket.effects.MultiJumpTrinket;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.skill.prestige.MultiJumpPrestigePower;
import selnenor.vault.skill.prestige.helper.PrestigeHelper;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class ServerboundAirJumpMessage {
   public static final ServerboundAirJumpMessage INSTANCE = new ServerboundAirJumpMessage();
   private static final float EXHAUSTION_PER_AIR_JUMP = 0.2F;

   private ServerboundAirJumpMessage() {
   }

   /**
    * Writes nothing, matching decode, which reads nothing.
    */
   public static void encode(ServerboundAirJumpMessage message, FriendlyByteBuf buffer) {
   }

   public static ServerboundAirJumpMessage decode(FriendlyByteBuf buffer) {
      return INSTANCE;
   }

   public static void handle(ServerboundAirJumpMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
      NetworkEvent.Context context = contextSupplier.get();
      context.enqueueWork(() -> {
         ServerPlayer player = context.getSender();
         if (player != null && mayAirJump(player)) {
            player.m_183634_();
            // The 0.2F here is the same value as EXHAUSTION_PER_AIR_JUMP.
            player.m_36399_(0.2F);
            // The ClientboundAirJumpMessage carries the player's position and goes to clients
            // tracking this player.
            ModNetwork.sendTracking(new ClientboundAirJumpMessage(player.m_20182_(), ClientboundAirJumpMessage.Kind.AIR_JUMP), player);
         }
      });
      context.setPacketHandled(true);
   }

   private static boolean mayAirJump(ServerPlayer player) {
      // True when at least one MultiJumpTrinket is usable; an empty trinket list gives false.
      boolean hasTrinket = !TrinketHelper.getTrinkets(player, MultiJumpTrinket.class).stream().noneMatch(trinket -> trinket.isUsable(player));
      return hasTrinket || PrestigeHelper.getPrestige(player).hasActive(MultiJumpPrestigePower.class);
   }
}
