/*
 * Sends an NBT compound from server to client, where queued work hands it to the client sand event
 * data. The compound is the whole payload and is written and read as a single tag.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.data.ClientSandEventData;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * The state of the sand event (its progress and time left), as the saved NBT of the server's copy;
 * it replaces the client's copy.
 */
public class SandEventUpdateMessage {
    private final CompoundTag data;

    public SandEventUpdateMessage(CompoundTag data) {
        this.data = data;
    }

    public static void encode(SandEventUpdateMessage message, FriendlyByteBuf buffer) {
        buffer.m_130079_(message.data);
    }

    public static SandEventUpdateMessage decode(FriendlyByteBuf buffer) {
        // The tag that is read may be null; handleClient checks for that.
        return new SandEventUpdateMessage(buffer.m_130260_());
    }

    public static void handle(SandEventUpdateMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(SandEventUpdateMessage message) {
        // A null tag is ignored, so the client's current sand event state is left untouched.
        if (message.data != null) {
            ClientSandEventData.receive(message.data);
        }
    }
}
