/*
 * Client-to-server signal with no payload, so the packet's arrival alone is the request. On the
 * server's main thread, the handler calls PotionDrinking.tryDrink for the sender with
 * DrinkSource.KEY.
 */
package selnenor.vault.network.message.potion;

import selnenor.vault.item.bottle.DrinkSource;
import selnenor.vault.item.bottle.PotionDrinking;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * The drink key was pressed: the server drinks the sender's active potion if it can, and says why
 * not otherwise.
 */
public class ServerboundPotionDrinkMessage {

    public static void encode(ServerboundPotionDrinkMessage message, FriendlyByteBuf buffer) {
    }

    public static ServerboundPotionDrinkMessage decode(FriendlyByteBuf buffer) {
        return new ServerboundPotionDrinkMessage();
    }

    public static void handle(ServerboundPotionDrinkMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                // KEY is the only source this handler passes; a null sender skips the call
                // entirely.
                PotionDrinking.tryDrink(player, DrinkSource.KEY);
            }
        });
        context.setPacketHandled(true);
    }
}
