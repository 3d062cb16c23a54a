/*
 * A single block position goes over the wire, written by encode and read back by decode. handle
 * queues handleClient on the client's main thread, which reads the block state at that position
 * and passes it to m_7260_ as both its old and its new state. The block itself therefore stays the
 * same.
 */
package selnenor.vault.network.message;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * A cryo chamber was emptied on the server; the client redraws the block so the stored eternal
 * disappears from it.
 */
public class ClientboundResetCryoChamberMessage {
    private final BlockPos pos;

    public ClientboundResetCryoChamberMessage(BlockPos pos) {
        this.pos = pos;
    }

    public static void encode(ClientboundResetCryoChamberMessage message, FriendlyByteBuf buffer) {
        buffer.m_130064_(message.pos);
    }

    public static ClientboundResetCryoChamberMessage decode(FriendlyByteBuf buffer) {
        return new ClientboundResetCryoChamberMessage(buffer.m_130135_());
    }

    public static void handle(ClientboundResetCryoChamberMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Level access is only done on the main client thread, hence the queued work.
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(ClientboundResetCryoChamberMessage message) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // With no client level loaded, the message is dropped.
        if (level != null) {
            BlockState state = level.m_8055_(message.pos);
            // One state read fills both state arguments, so nothing about the block changes; 8 is
            // passed as the flag value as it stands.
            level.m_7260_(message.pos, state, state, 8);
        }
    }
}
