/*
 * Sends the player's chosen AltarExoticPreference to the server, with a flag for whether it was
 * sent at login. On the main thread, handle finds the PlayerVaultAltarData for the sender's level.
 * It passes login messages to settleExoticPreferenceAtLogin and all others to setExoticPreference,
 * both keyed by the same player value.
 */
package selnenor.vault.network.message;

import selnenor.vault.altar.AltarExoticPreference;
import selnenor.vault.world.data.PlayerVaultAltarData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record ServerboundAltarExoticPreferenceMessage(AltarExoticPreference preference, boolean atLogin) {
   public static void encode(ServerboundAltarExoticPreferenceMessage message, FriendlyByteBuf buffer) {
      // The preference is written before the flag, and decode reads them in that order.
      buffer.m_130068_(message.preference());
      buffer.writeBoolean(message.atLogin());
   }

   public static ServerboundAltarExoticPreferenceMessage decode(FriendlyByteBuf buffer) {
      return new ServerboundAltarExoticPreferenceMessage(
         buffer.m_130066_(AltarExoticPreference.class), buffer.readBoolean()
      );
   }

   public static void handle(ServerboundAltarExoticPreferenceMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
      NetworkEvent.Context context = contextSupplier.get();
      context.enqueueWork(() -> {
         ServerPlayer player = context.getSender();
         if (player != null) {
            PlayerVaultAltarData data = PlayerVaultAltarData.get(player.m_183503_());
            // The flag picks the method only; both store under the same key, so how the login path
            // differs is up to PlayerVaultAltarData.
            if (message.atLogin()) {
               data.settleExoticPreferenceAtLogin(player.m_142081_(), message.preference());
            } else {
               data.setExoticPreference(player.m_142081_(), message.preference());
            }
         }
      });
      context.setPacketHandled(true);
   }
}
