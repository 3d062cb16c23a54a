/*
 * Moves one boolean from server to client and stores it through ClientVaultModePick.setPending.
 * encode and decode each touch only that field, and handle defers the store to the client's work
 * queue.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.data.ClientVaultModePick;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> client. Tells the local player whether a vault mode pick is currently
 * waiting for them.
 */
public class ClientboundVaultModePickMessage {

    private final boolean pickPending;

    public ClientboundVaultModePickMessage(boolean pickPending) {
        this.pickPending = pickPending;
    }

    public static void encode(ClientboundVaultModePickMessage msg, FriendlyByteBuf buffer) {
        buffer.writeBoolean(msg.pickPending);
    }

    public static ClientboundVaultModePickMessage decode(FriendlyByteBuf buffer) {
        return new ClientboundVaultModePickMessage(buffer.readBoolean());
    }

    /**
     * The store call lives in applyOnClient, which is marked client-only, so this method has no
     * direct reference to the client class. The packet is marked handled without waiting for the
     * queued task.
     */
    public static void handle(ClientboundVaultModePickMessage msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> applyOnClient(msg));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void applyOnClient(ClientboundVaultModePickMessage msg) {
        ClientVaultModePick.setPending(msg.pickPending);
    }
}
