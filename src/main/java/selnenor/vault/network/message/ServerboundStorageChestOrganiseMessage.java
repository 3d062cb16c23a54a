/*
 * Asks the server to run one of two organise actions on the open vault storage chest. The client
 * calls send with an Action, which is the only payload. The handler switches on it to call
 * depositAll or sort on the sender's VaultStorageChestContainer.
 */
package selnenor.vault.network.message;

import selnenor.vault.container.VaultStorageChestContainer;
import selnenor.vault.init.ModNetwork;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record ServerboundStorageChestOrganiseMessage(Action action) {
    public enum Action {
        DEPOSIT_ALL, SORT
    }

    public static void send(Action action) {
        ModNetwork.sendToServer(new ServerboundStorageChestOrganiseMessage(action));
    }

    /**
     * The action is written with m_130068_ and read back with m_130066_ against the same enum.
     */
    public static void encode(ServerboundStorageChestOrganiseMessage message, FriendlyByteBuf buffer) {
        buffer.m_130068_(message.action);
    }

    public static ServerboundStorageChestOrganiseMessage decode(FriendlyByteBuf buffer) {
        return new ServerboundStorageChestOrganiseMessage(buffer.m_130066_(Action.class));
    }

    public static void handle(ServerboundStorageChestOrganiseMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context ctx = contextSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sender = ctx.getSender();
            if (sender == null) {
                return;
            }

            // If the sender's open menu is any other type, the request does nothing.
            if (sender.f_36096_ instanceof VaultStorageChestContainer container) {
                // The switch covers both constants. An added constant with no case here would pass
                // through the switch with no effect.
                switch (message.action) {
                    case DEPOSIT_ALL -> container.depositAll(sender);
                    case SORT -> container.sort(sender);
                }
            }
        });
        ctx.setPacketHandled(true);
    }
}
