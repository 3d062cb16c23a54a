/*
 * Carries one compound tag to the client, where the queued handler passes it to
 * ClientParadoxData.receive. The tag is written and read with one buffer call each. A null decoded
 * tag skips the update, leaving the client's paradox data untouched.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.data.ClientParadoxData;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * The player's paradox crystal data, as the saved NBT of the server's copy; it replaces the
 * client's copy.
 */
public class UpdateParadoxDataMessage {
    private final CompoundTag data;

    public UpdateParadoxDataMessage(CompoundTag data) {
        this.data = data;
    }

    public static void encode(UpdateParadoxDataMessage message, FriendlyByteBuf buffer) {
        buffer.m_130079_(message.data);
    }

    public static UpdateParadoxDataMessage decode(FriendlyByteBuf buffer) {
        return new UpdateParadoxDataMessage(buffer.m_130260_());
    }

    public static void handle(UpdateParadoxDataMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Queued so the paradox data is replaced on the client's game thread.
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(UpdateParadoxDataMessage message) {
        // A null tag never reaches receive; the client keeps its prior data.
        if (message.data != null) {
            ClientParadoxData.receive(message.data);
        }
    }
}
