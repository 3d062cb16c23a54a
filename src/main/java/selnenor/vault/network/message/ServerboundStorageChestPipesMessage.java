/*
 * Carries one boolean from client to server that decides whether pipes may take items out of a
 * vault storage chest. The client calls setPipesCanTakeOut, which builds the message and hands it
 * to ModNetwork; encode and decode write and read that single boolean. On the server, handle
 * applies the flag to the container the sender has open.
 */
package selnenor.vault.network.message;

import selnenor.vault.container.VaultStorageChestContainer;
import selnenor.vault.init.ModNetwork;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.network.NetworkEvent;

public class ServerboundStorageChestPipesMessage {
    private final boolean pipesCanTakeOut;

    private ServerboundStorageChestPipesMessage(boolean pipesCanTakeOut) {
        this.pipesCanTakeOut = pipesCanTakeOut;
    }

    public static void setPipesCanTakeOut(boolean pipesCanTakeOut) {
        ModNetwork.sendToServer(new ServerboundStorageChestPipesMessage(pipesCanTakeOut));
    }

    public static void encode(ServerboundStorageChestPipesMessage message, FriendlyByteBuf buffer) {
        buffer.writeBoolean(message.pipesCanTakeOut);
    }

    public static ServerboundStorageChestPipesMessage decode(FriendlyByteBuf buffer) {
        return new ServerboundStorageChestPipesMessage(buffer.readBoolean());
    }

    public static void handle(ServerboundStorageChestPipesMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The work is queued through the context rather than run inline, so the menu is read and
        // changed on the main server thread instead of the network thread.
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender == null) {
                return;
            }

            AbstractContainerMenu containerMenu = sender.f_36096_;

            // If the sender has closed the chest or has a different menu open, the request is
            // dropped with no reply.
            if (containerMenu instanceof VaultStorageChestContainer container) {
                container.setPipesCanTakeOut(sender, message.pipesCanTakeOut);
            }
        });
        context.setPacketHandled(true);
    }
}
