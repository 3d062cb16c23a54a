/*
 * Reports to the client how many items the magnet voided and the last voided stack; handle passes
 * both to MagnetRubbishFeed.show inside the enqueued work. encode writes the amount and then the
 * stack, and decode reads them in that order.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.MagnetRubbishFeed;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/** Tells the client how many items the magnet voided and which one was last, for the rubbish feed. */
public record ClientboundMagnetRubbishMessage(int amount, ItemStack lastVoided) {
    public static void encode(ClientboundMagnetRubbishMessage msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.amount);
        buf.m_130055_(msg.lastVoided);
    }

    public static ClientboundMagnetRubbishMessage decode(FriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so the amount is read before the stack, matching
        // the order encode wrote them.
        return new ClientboundMagnetRubbishMessage(buf.m_130242_(), buf.m_130267_());
    }

    public static void handle(ClientboundMagnetRubbishMessage msg, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        ctx.enqueueWork(() -> MagnetRubbishFeed.show(msg.amount, msg.lastVoided));
        ctx.setPacketHandled(true);
    }
}
