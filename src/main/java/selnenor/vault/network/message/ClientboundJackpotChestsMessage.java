/*
 * Tells the client where a jackpot's chests land so it can animate them. The payload is the
 * origin, the chest block id and a list of landings, each made of a spot and a facing. handle
 * queues JackpotChestFlights.start with the whole decoded message on the client main thread.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.render.brazier.JackpotChestFlights;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkEvent;

public record ClientboundJackpotChestsMessage(BlockPos origin, ResourceLocation chestBlockId,
                                              List<Landing> landings) {

    /** A landed chest: where it sits and which way it faces. */
    public record Landing(BlockPos spot, Direction facing) {}

    public static void encode(ClientboundJackpotChestsMessage msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.origin);
        buf.m_130085_(msg.chestBlockId);
        // Each landing writes its spot before its facing, and the decode lambda reads them in the
        // same order.
        buf.m_178352_(msg.landings, (b, landing) -> {
            b.m_130064_(landing.spot());
            b.m_130068_(landing.facing());
        });
    }

    public static ClientboundJackpotChestsMessage decode(FriendlyByteBuf buf) {
        return new ClientboundJackpotChestsMessage(
            buf.m_130135_(),
            buf.m_130281_(),
            buf.m_178366_(b -> new Landing(b.m_130135_(), b.m_130066_(Direction.class)))
        );
    }

    public static void handle(ClientboundJackpotChestsMessage msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> JackpotChestFlights.start(msg));
        context.setPacketHandled(true);
    }
}
