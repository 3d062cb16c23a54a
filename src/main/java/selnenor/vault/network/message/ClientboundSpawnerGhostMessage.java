/*
 * Tells the client to show or hide the ghost drawn at a spawner position. encode writes the
 * position and then the flag, and decode reads them in that order. handle queues apply, which
 * calls SpawnerGhostRenderer.show or hide depending on the flag.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.render.SpawnerGhostRenderer;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Shows or hides the ghost rendered at a spawner. */
public record ClientboundSpawnerGhostMessage(BlockPos spawner, boolean show) {
    public static void encode(ClientboundSpawnerGhostMessage msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.spawner);
        buf.writeBoolean(msg.show);
    }

    public static ClientboundSpawnerGhostMessage decode(FriendlyByteBuf buf) {
        return new ClientboundSpawnerGhostMessage(buf.m_130135_(), buf.readBoolean());
    }

    public static void handle(ClientboundSpawnerGhostMessage msg, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        // DistExecutor runs apply only on the client dist, so this client-only method is never
        // reached on a dedicated server. The nested supplier lambdas are the form unsafeRunWhenOn
        // takes.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> apply(msg)));
        ctx.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void apply(ClientboundSpawnerGhostMessage msg) {
        if (msg.show) {
            SpawnerGhostRenderer.show(msg.spawner);
        } else {
            SpawnerGhostRenderer.hide(msg.spawner);
        }
    }
}
