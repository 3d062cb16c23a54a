/*
 * Carries one compound tag to the client, where the queued handler passes it to
 * ClientChallengeData.receive. The tag is written and read with one buffer call each. If decoding
 * yields null, no update happens and the current challenge data stays in place.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.data.ClientChallengeData;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * The player's challenge progress, as the saved NBT of the server's copy; it replaces the client's
 * copy.
 */
public class UpdateChallengeDataMessage {
    private final CompoundTag data;

    public UpdateChallengeDataMessage(CompoundTag data) {
        this.data = data;
    }

    public static void encode(UpdateChallengeDataMessage message, FriendlyByteBuf buffer) {
        buffer.m_130079_(message.data);
    }

    public static UpdateChallengeDataMessage decode(FriendlyByteBuf buffer) {
        return new UpdateChallengeDataMessage(buffer.m_130260_());
    }

    public static void handle(UpdateChallengeDataMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The receive call is queued so it runs on the client's game thread.
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(UpdateChallengeDataMessage message) {
        // A null tag is not passed on, so the client keeps its previous challenge data.
        if (message.data != null) {
            ClientChallengeData.receive(message.data);
        }
    }
}
