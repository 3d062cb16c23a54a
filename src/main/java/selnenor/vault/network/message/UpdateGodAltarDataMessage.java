/*
 * Carries one compound tag to the client, where the queued handler passes it to
 * ClientGodAltarData.receive. The tag is written and read with one buffer call each. A null
 * decoded tag skips the update, so the client keeps its earlier altar data.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.data.ClientGodAltarData;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * The player's god altar tasks, as the saved NBT of the server's copy; it replaces the client's
 * copy.
 */
public class UpdateGodAltarDataMessage {
    private final CompoundTag data;

    public UpdateGodAltarDataMessage(CompoundTag data) {
        this.data = data;
    }

    public static void encode(UpdateGodAltarDataMessage message, FriendlyByteBuf buffer) {
        buffer.m_130079_(message.data);
    }

    public static UpdateGodAltarDataMessage decode(FriendlyByteBuf buffer) {
        return new UpdateGodAltarDataMessage(buffer.m_130260_());
    }

    public static void handle(UpdateGodAltarDataMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Queued so the altar data changes only on the client's game thread.
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(UpdateGodAltarDataMessage message) {
        // A null tag is not handed on; the previous altar data stays.
        if (message.data != null) {
            ClientGodAltarData.receive(message.data);
        }
    }
}
