/*
 * Client-to-server signal with no payload that sets crafting to true on the sender's
 * VaultSealerContainer. Because there is nothing to encode, one shared INSTANCE stands for every
 * message and decode returns it. The handler does nothing if there is no sender or if the sender's
 * f_36096_ holds another menu type.
 */
package selnenor.vault.network.message;

import selnenor.vault.container.VaultSealerContainer;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.network.NetworkEvent;

public class ServerboundSealerStartCraftingMessage {
    public static final ServerboundSealerStartCraftingMessage INSTANCE = new ServerboundSealerStartCraftingMessage();

    /**
     * Private, so INSTANCE is the only object of this class.
     */
    private ServerboundSealerStartCraftingMessage() {}

    public static void encode(ServerboundSealerStartCraftingMessage message, FriendlyByteBuf buffer) {

    }

    public static ServerboundSealerStartCraftingMessage decode(FriendlyByteBuf buffer) {
        return ServerboundSealerStartCraftingMessage.INSTANCE;
    }

    public static void handle(ServerboundSealerStartCraftingMessage message, Supplier<NetworkEvent.Context> runnable) {
        NetworkEvent.Context context = runnable.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if(player == null)
                return;
            AbstractContainerMenu menu = player.f_36096_;
            if(menu instanceof VaultSealerContainer) {
                ((VaultSealerContainer) menu).setCrafting(true);
            }
        });
        // The packet is marked handled at once, while the queued work runs later on the server
        // thread.
        context.setPacketHandled(true);
    }
}
