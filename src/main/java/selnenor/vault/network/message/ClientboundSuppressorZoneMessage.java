/*
 * Tells the client to draw a suppressor zone at a block position: either the normal zone,
 * optionally marked angel, or a cube of a given size. The public constructors always set cubeSize
 * to 0, and only the cube factory sets a size, always with isAngel false. encode writes position,
 * flag and size, decode reads them in that order, and handle picks the renderer call from
 * cubeSize.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.render.SuppressorZoneRenderer;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class ClientboundSuppressorZoneMessage {
    private final BlockPos pos;
    private final boolean isAngel;
    // When > 0, a cube of this size around pos is shown instead of the zone.
    private final int cubeSize;

    /**
     * Plain zone with isAngel false and cubeSize 0.
     */
    public ClientboundSuppressorZoneMessage(BlockPos pos) {
        this(pos, false);
    }

    public ClientboundSuppressorZoneMessage(BlockPos pos, boolean isAngel) {
        this(pos, isAngel, 0);
    }

    /**
     * Private, so a non-zero cubeSize comes only from cube or from decode.
     */
    private ClientboundSuppressorZoneMessage(BlockPos pos, boolean isAngel, int cubeSize) {
        this.pos = pos;
        this.isAngel = isAngel;
        this.cubeSize = cubeSize;
    }

    /** A cube-shaped zone of the given size, centred on pos. */
    public static ClientboundSuppressorZoneMessage cube(BlockPos pos, int cubeSize) {
        return new ClientboundSuppressorZoneMessage(pos, false, cubeSize);
    }

    public static void encode(ClientboundSuppressorZoneMessage msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.pos);
        buf.writeBoolean(msg.isAngel);
        buf.m_130130_(msg.cubeSize);
    }

    public static ClientboundSuppressorZoneMessage decode(FriendlyByteBuf buf) {
        return new ClientboundSuppressorZoneMessage(buf.m_130135_(), buf.readBoolean(), buf.m_130242_());
    }

    public static void handle(ClientboundSuppressorZoneMessage msg, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        ctx.enqueueWork(() -> {
            // Only a positive size selects the cube. For example, cube(pos, 0) or a negative size
            // falls through to showZone with isAngel false.
            if (msg.cubeSize > 0) {
                SuppressorZoneRenderer.showCube(msg.pos, msg.cubeSize);
            } else {
                SuppressorZoneRenderer.showZone(msg.pos, msg.isAngel);
            }
        });
        ctx.setPacketHandled(true);
    }
}
