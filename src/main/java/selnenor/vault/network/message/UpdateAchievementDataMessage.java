/*
 * Carries one compound tag to the client, where the queued handler passes it to
 * ClientAchievementData.receive. The tag is written and read with one buffer call each. When the
 * decoded tag is null the handler skips the update, so the client keeps the data it already had.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.data.ClientAchievementData;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * The player's achievement progress, as the saved NBT of the server's copy; it replaces the
 * client's copy.
 */
public class UpdateAchievementDataMessage {
    private final CompoundTag data;

    public UpdateAchievementDataMessage(CompoundTag data) {
        this.data = data;
    }

    public static void encode(UpdateAchievementDataMessage message, FriendlyByteBuf buffer) {
        buffer.m_130079_(message.data);
    }

    public static UpdateAchievementDataMessage decode(FriendlyByteBuf buffer) {
        return new UpdateAchievementDataMessage(buffer.m_130260_());
    }

    public static void handle(UpdateAchievementDataMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The client data is updated on the game thread via the queue, not on the network thread.
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(UpdateAchievementDataMessage message) {
        // A null tag is never handed on; the previous achievement data simply stays in place.
        if (message.data != null) {
            ClientAchievementData.receive(message.data);
        }
    }
}
