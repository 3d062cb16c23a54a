/*
 * Asks the client to show a dragon breath effect around a controller block for a given duration.
 * The message holds the controller position, a list of origin offsets and the duration. Encode
 * writes the position, the offset count, each offset, then the duration; decode rebuilds the list
 * from that count. On the client's main thread, handle passes all three values to
 * DragonBreathEffectRenderer.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.render.DragonBreathEffectRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public class ClientboundDragonBreathEffectMessage {
    private final BlockPos controllerPos;
    private final List<BlockPos> originOffsets;
    private final int duration;
    
    public ClientboundDragonBreathEffectMessage(BlockPos controllerPos, List<BlockPos> originOffsets, int duration) {
        this.controllerPos = controllerPos;
        // A null list becomes empty, and any other list is copied, so encode never iterates null
        // and later changes to the caller's list do not alter the message.
        this.originOffsets = originOffsets != null ? new ArrayList<>(originOffsets) : new ArrayList<>();
        this.duration = duration;
    }
    
    public static void encode(ClientboundDragonBreathEffectMessage message, FriendlyByteBuf buffer) {
        buffer.m_130064_(message.controllerPos);
        // The count precedes the offsets so decode knows how many positions to read; with zero
        // offsets, only the controller position, a zero and the duration are sent.
        buffer.m_130130_(message.originOffsets.size());
        for (BlockPos offset : message.originOffsets) {
            buffer.m_130064_(offset);
        }
        buffer.m_130130_(message.duration);
    }
    
    public static ClientboundDragonBreathEffectMessage decode(FriendlyByteBuf buffer) {
        BlockPos controllerPos = buffer.m_130135_();
        int originOffsetCount = buffer.m_130242_();
        List<BlockPos> originOffsets = new ArrayList<>();
        // A count of 0 skips the loop and leaves the list empty, and the duration is still read
        // afterwards.
        for (int i = 0; i < originOffsetCount; i++) {
            originOffsets.add(buffer.m_130135_());
        }
        int duration = buffer.m_130242_();
        return new ClientboundDragonBreathEffectMessage(controllerPos, originOffsets, duration);
    }
    
    public static void handle(ClientboundDragonBreathEffectMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> renderEffect(message));
        context.setPacketHandled(true);
    }
    
    @OnlyIn(Dist.CLIENT)
    private static void renderEffect(ClientboundDragonBreathEffectMessage message) {
        DragonBreathEffectRenderer.addEffect(message.controllerPos, message.originOffsets, message.duration);
    }
}
