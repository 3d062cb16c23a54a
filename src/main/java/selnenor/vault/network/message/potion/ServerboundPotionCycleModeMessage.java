/*
 * Client-to-server signal with no payload: encode writes nothing and decode builds an empty
 * message, so the packet's arrival alone is the request. On the server's main thread, handle then
 * calls PotionEquip.cycleDrinkMode for the sender.
 */
package selnenor.vault.network.message.potion;

import selnenor.vault.item.bottle.PotionEquip;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Moves the slotted potion on to its next auto-drink mode.
 */
public class ServerboundPotionCycleModeMessage {

    public static void encode(ServerboundPotionCycleModeMessage message, FriendlyByteBuf buffer) {
    }

    public static ServerboundPotionCycleModeMessage decode(FriendlyByteBuf buffer) {
        return new ServerboundPotionCycleModeMessage();
    }

    public static void handle(ServerboundPotionCycleModeMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // A null sender, as for a packet with no player behind it, is ignored.
            if (player != null) {
                PotionEquip.cycleDrinkMode(player);
            }
        });
        context.setPacketHandled(true);
    }
}
