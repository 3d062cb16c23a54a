/*
 * Carries a list of spectatable player tags from server to client and opens the spectator
 * selection screen with it. encode wraps the ListTag in a compound under the key "list", decode
 * reads it back as a list of compound tags, and handle defers opening the screen to the enqueued
 * work.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.gui.screen.SpectatorSelectionScreen;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public class OpenSpectatorScreenMessage {
    private final ListTag players;

    public OpenSpectatorScreenMessage(ListTag players) {
        this.players = players;
    }

    public static void encode(OpenSpectatorScreenMessage msg, FriendlyByteBuf buffer) {
        CompoundTag tag = new CompoundTag();
        // The key here must match the "list" key read in decode.
        tag.m_128365_("list", msg.players);
        buffer.m_130079_(tag);
    }

    public static OpenSpectatorScreenMessage decode(FriendlyByteBuf buffer) {
        // 10 = compound tag type
        return new OpenSpectatorScreenMessage(buffer.m_130260_().m_128437_("list", 10));
    }

    public static void handle(OpenSpectatorScreenMessage msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> OpenSpectatorScreenMessage.open(msg.players));
        ctx.setPacketHandled(true);
    }

    /**
     * Kept in its own client-only method so the screen class is reached only through this call.
     */
    @OnlyIn(Dist.CLIENT)
    private static void open(ListTag list) {
        SpectatorSelectionScreen.open(list);
    }
}
