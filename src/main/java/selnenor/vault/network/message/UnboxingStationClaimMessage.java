/*
 * Sent by a client to make a claim, with a card number and juice flag, at the unboxing station it
 * has open. The server acts only while the sender's open menu is an UnboxingStationContainer with
 * a tile entity. It then claims and pushes the tile's updates.
 */
package selnenor.vault.network.message;

import selnenor.vault.container.UnboxingStationContainer;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.network.NetworkEvent;

public record UnboxingStationClaimMessage(int card, boolean juice) {

    public static void encode(UnboxingStationClaimMessage msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.card);
        buf.writeBoolean(msg.juice);
    }

    public static UnboxingStationClaimMessage decode(FriendlyByteBuf buf) {
        return new UnboxingStationClaimMessage(buf.readInt(), buf.readBoolean());
    }

    public static void handle(final UnboxingStationClaimMessage message, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();

        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender == null) {
                return;
            }

            AbstractContainerMenu inventory = sender.f_36096_;
            // A claim that arrives after the player closed or switched menus fails this check and
            // does nothing.
            if (inventory instanceof UnboxingStationContainer unboxingStationContainer) {
                if (unboxingStationContainer.getTileEntity() == null) {
                    return;
                }
                // card and juice reach claim unchanged. sendUpdates is called after it, so it sees
                // the claim's result.
                unboxingStationContainer.getTileEntity().claim(message.card, message.juice);
                unboxingStationContainer.getTileEntity().sendUpdates();
            }
        });

        context.setPacketHandled(true);
    }
}
