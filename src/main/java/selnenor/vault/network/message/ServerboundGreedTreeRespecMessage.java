/*
 * Client-to-server respec request with no payload. respec is the sending entry point and uses the
 * one shared instance, and decode hands back that same instance. On the server thread the handler
 * passes the sender to PlayerGreedTreeData.respec.
 */
package selnenor.vault.network.message;

import selnenor.vault.init.ModNetwork;
import selnenor.vault.world.data.PlayerGreedTreeData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Asks the server to respec the sender's Greed tree. It carries nothing; the server checks the
 * cost and refunds the nodes.
 */
public class ServerboundGreedTreeRespecMessage {
    /**
     * The message has no state, so this one object serves every send and every decode.
     */
    private static final ServerboundGreedTreeRespecMessage INSTANCE = new ServerboundGreedTreeRespecMessage();

    /**
     * Private, so INSTANCE is the only object of this type.
     */
    private ServerboundGreedTreeRespecMessage() {
    }

    public static void respec() {
        ModNetwork.sendToServer(INSTANCE);
    }

    public static void encode(ServerboundGreedTreeRespecMessage message, FriendlyByteBuf buffer) {
    }

    public static ServerboundGreedTreeRespecMessage decode(FriendlyByteBuf buffer) {
        return INSTANCE;
    }

    public static void handle(ServerboundGreedTreeRespecMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            // With no sending player nothing is respecced, and the packet is still marked handled.
            if (sender != null) {
                PlayerGreedTreeData.get(sender.m_183503_()).respec(sender);
            }
        });
        context.setPacketHandled(true);
    }
}
