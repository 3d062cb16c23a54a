/*
 * Moves a snapshot of the eternals from server to client as a single compound tag, and gives it to
 * ClientEternalData on the client's main thread.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.data.ClientEternalData;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * The player's eternals (names, levels, equipment), as the saved NBT of the server's copy; it
 * replaces the client's copy.
 */
public class EternalSyncMessage {
    private final CompoundTag data;

    public EternalSyncMessage(CompoundTag data) {
        this.data = data;
    }

    public static void encode(EternalSyncMessage message, FriendlyByteBuf buffer) {
        buffer.m_130079_(message.data);
    }

    public static EternalSyncMessage decode(FriendlyByteBuf buffer) {
        return new EternalSyncMessage(buffer.m_130260_());
    }

    public static void handle(EternalSyncMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    /**
     * Client-only because it touches ClientEternalData; a dedicated server strips this method.
     */
    @OnlyIn(Dist.CLIENT)
    private static void handleClient(EternalSyncMessage message) {
        // A null tag from decode is ignored, so the client keeps whatever eternal data it already
        // had instead of having it cleared.
        if (message.data != null) {
            ClientEternalData.receive(message.data);
        }
    }
}
