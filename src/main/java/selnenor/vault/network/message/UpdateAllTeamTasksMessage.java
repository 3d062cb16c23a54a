/*
 * Carries one compound tag to the client, where the queued handler passes it to
 * ClientTeamTaskData.receiveAll. The tag is written and read with one buffer call each. A null
 * decoded tag is skipped, leaving the client's task data as it was.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.data.ClientTeamTaskData;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * Every team task and each team's progress on it, as the saved NBT of the server's copy; it
 * replaces the client's copy.
 */
public class UpdateAllTeamTasksMessage {
    private final CompoundTag data;

    public UpdateAllTeamTasksMessage(CompoundTag data) {
        this.data = data;
    }

    public static void encode(UpdateAllTeamTasksMessage message, FriendlyByteBuf buffer) {
        buffer.m_130079_(message.data);
    }

    public static UpdateAllTeamTasksMessage decode(FriendlyByteBuf buffer) {
        return new UpdateAllTeamTasksMessage(buffer.m_130260_());
    }

    public static void handle(UpdateAllTeamTasksMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Queued so that the client's task data changes only on the game thread.
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(UpdateAllTeamTasksMessage message) {
        // A null tag is not passed to receiveAll, so the client keeps its previous team task data.
        if (message.data != null) {
            ClientTeamTaskData.receiveAll(message.data);
        }
    }
}
