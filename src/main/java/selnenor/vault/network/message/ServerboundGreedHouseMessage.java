/*
 * Forwards a Greed House action and its integer argument from the client to GreedHouse.act on the
 * server, together with the sending player.
 */
package selnenor.vault.network.message;

import selnenor.vault.greed.house.GreedHouse;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * A client -> server Greed House action with an integer argument, applied on the server.
 */
public record ServerboundGreedHouseMessage(GreedHouse.Action action, int argument) {

    /**
     * The action is written first and the argument second, and decode reads them in that order.
     */
    public static void encode(ServerboundGreedHouseMessage message, FriendlyByteBuf buffer) {
        buffer.m_130068_(message.action);
        buffer.m_130130_(message.argument);
    }

    public static ServerboundGreedHouseMessage decode(FriendlyByteBuf buffer) {
        return new ServerboundGreedHouseMessage(buffer.m_130066_(GreedHouse.Action.class), buffer.m_130242_());
    }

    public static void handle(ServerboundGreedHouseMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The call runs inside enqueueWork and is skipped when there is no sender; either way the
        // packet is marked handled.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                GreedHouse.act(player, message.action, message.argument);
            }
        });
        context.setPacketHandled(true);
    }
}
