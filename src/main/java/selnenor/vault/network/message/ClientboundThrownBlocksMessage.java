/*
 * Starts client-side flights of blocks thrown from an origin to a list of landings. encode writes
 * the origin, the shake flag, the path enum, the stagger in milliseconds and then the landings as
 * a collection. decode reads the same fields in the same order and rebuilds the record. handle
 * queues startClient, which hands the whole message to ThrownBlockFlights.start.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.render.thrown.ThrownBlockFlights;
import selnenor.vault.world.ThrownBlocks;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * Tells the client to start the flights of blocks thrown from {@code origin} to their landings.
 */
public record ClientboundThrownBlocksMessage(BlockPos origin, boolean shakesSource,
        ThrownBlocks.Path path, int staggerMillis, List<ClientboundThrownBlocksMessage.Landing> landings) {

    /** Where one thrown block lands, its facing and the state id used for its flight. */
    public record Landing(BlockPos spot, Direction facing, int flightStateId) {}

    public static void encode(ClientboundThrownBlocksMessage msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.origin);
        buf.writeBoolean(msg.shakesSource);
        buf.m_130068_(msg.path);
        buf.m_130130_(msg.staggerMillis);
        // Each landing writes spot, facing and state id in that order. The reader lambda in decode
        // must read them in the same order, or this landing and every later one are misread.
        buf.m_178352_(msg.landings, (b, landing) -> {
            b.m_130064_(landing.spot());
            b.m_130068_(landing.facing());
            b.m_130130_(landing.flightStateId());
        });
    }

    public static ClientboundThrownBlocksMessage decode(FriendlyByteBuf buf) {
        return new ClientboundThrownBlocksMessage(
                buf.m_130135_(),
                buf.readBoolean(),
                buf.m_130066_(ThrownBlocks.Path.class),
                buf.m_130242_(),
                buf.m_178366_(b -> new Landing(b.m_130135_(),
                        b.m_130066_(Direction.class), b.m_130242_()))
        );
    }

    public static void handle(ClientboundThrownBlocksMessage msg, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        ctx.enqueueWork(() -> startClient(msg));
        ctx.setPacketHandled(true);
    }

    /**
     * Marked client-only; it is reached only through the work queued in handle.
     */
    @OnlyIn(Dist.CLIENT)
    private static void startClient(ClientboundThrownBlocksMessage msg) {
        ThrownBlockFlights.start(msg);
    }
}
