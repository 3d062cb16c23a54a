/*
 * encode writes the altar's position and then the index, and decode reads them in the same order.
 * On the client's main thread the index is applied through setDisplayIndex, but only if the block
 * entity at that position is a VaultAltarTileEntity.
 */
package selnenor.vault.network.message;

import selnenor.vault.block.entity.VaultAltarTileEntity;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * Which of the vault altar's recipe lines the client should show as current.
 */
public class ClientboundUpdateAltarIndexMessage {
    private final BlockPos pos;
    /**
     * Carried unchanged from the sender to setDisplayIndex.
     */
    private final int index;

    public ClientboundUpdateAltarIndexMessage(BlockPos pos, int index) {
        this.pos = pos;
        this.index = index;
    }

    public static void encode(ClientboundUpdateAltarIndexMessage message, FriendlyByteBuf buffer) {
        buffer.m_130064_(message.pos);
        buffer.m_130130_(message.index);
    }

    public static ClientboundUpdateAltarIndexMessage decode(FriendlyByteBuf buffer) {
        return new ClientboundUpdateAltarIndexMessage(buffer.m_130135_(), buffer.m_130242_());
    }

    public static void handle(ClientboundUpdateAltarIndexMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Block entities are read on the client's main thread, so the update is queued.
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(ClientboundUpdateAltarIndexMessage message) {
        // A null level, a position with no block entity or a block entity of another type all
        // leave the message without effect.
        if (Minecraft.m_91087_().f_91073_ != null && Minecraft.m_91087_().f_91073_.m_7702_(message.pos) instanceof VaultAltarTileEntity altar) {
            altar.setDisplayIndex(message.index);
        }
    }
}
