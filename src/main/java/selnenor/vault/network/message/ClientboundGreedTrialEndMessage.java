/*
 * Carries the end-of-trial report as one NBT compound to the client, which hands it to
 * GreedTrialEndClient.startEndSequence on the game thread. encode writes the compound as it is.
 * decode replaces a null read with a new empty compound, so the end sequence always receives a
 * non-null report.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.GreedTrialEndClient;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * The end of a Greed trial: the vessel report as NBT, which starts the result sequence on each
 * runner's screen.
 */
public class ClientboundGreedTrialEndMessage {
    private final CompoundTag report;

    public ClientboundGreedTrialEndMessage(CompoundTag report) {
        this.report = report;
    }

    public static void encode(ClientboundGreedTrialEndMessage message, FriendlyByteBuf buffer) {
        buffer.m_130079_(message.report);
    }

    public static ClientboundGreedTrialEndMessage decode(FriendlyByteBuf buffer) {
        CompoundTag report = buffer.m_130260_();
        // Because of this replacement, a missing report still starts the end sequence, only with
        // no entries in it.
        return new ClientboundGreedTrialEndMessage(report != null ? report : new CompoundTag());
    }

    public static void handle(ClientboundGreedTrialEndMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(ClientboundGreedTrialEndMessage message) {
        GreedTrialEndClient.startEndSequence(message.report);
    }
}
