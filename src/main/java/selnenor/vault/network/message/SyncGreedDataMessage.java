/*
 * Pushes two completion flags to a client. The queued handler passes them to
 * ClientGreedData.receiveUpdate, with no other processing.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.data.ClientGreedData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class SyncGreedDataMessage {
    protected final boolean completedArtifacts;
    protected final boolean completedHerald;

    public SyncGreedDataMessage(boolean completedArtifacts, boolean completedHerald) {
        this.completedArtifacts = completedArtifacts;
        this.completedHerald = completedHerald;
    }

    public static void encode(SyncGreedDataMessage message, FriendlyByteBuf buffer) {
        buffer.writeBoolean(message.completedArtifacts);
        buffer.writeBoolean(message.completedHerald);
    }

    public static SyncGreedDataMessage decode(FriendlyByteBuf buffer) {
        // Java evaluates arguments left to right, so the first boolean read becomes
        // completedArtifacts and the second completedHerald, matching the write order in encode.
        return new SyncGreedDataMessage(buffer.readBoolean(), buffer.readBoolean());
    }

    public static void handle(SyncGreedDataMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> ClientGreedData.receiveUpdate(message.completedArtifacts, message.completedHerald));
        context.setPacketHandled(true);
    }
}
