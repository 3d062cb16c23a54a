/*
 * Tells the client that a companion egg spawned at a block position. The position is written and
 * read as a single BlockPos. Once received, the overlay is shown at that position on the main
 * thread.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.gui.overlay.CompanionEggSpawnedOverlay;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class ClientboundCompanionEggSpawnedMessage {

    private final BlockPos spawnPos;

    public ClientboundCompanionEggSpawnedMessage(BlockPos spawnPos) {
        this.spawnPos = spawnPos;
    }

    public static void encode(ClientboundCompanionEggSpawnedMessage pkt, FriendlyByteBuf buf) {
        buf.m_130064_(pkt.spawnPos);
    }

    public static ClientboundCompanionEggSpawnedMessage decode(FriendlyByteBuf buf) {
        return new ClientboundCompanionEggSpawnedMessage(buf.m_130135_());
    }

    public static void handle(ClientboundCompanionEggSpawnedMessage pkt, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // DistExecutor runs showOverlay only on the client dist, so the overlay class is never
        // loaded elsewhere.
        context.enqueueWork(() -> {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> showOverlay(pkt.spawnPos));
        });
        context.setPacketHandled(true);
    }

    /**
     * Shows the overlay through its shared INSTANCE at the position that was received.
     */
    @OnlyIn(Dist.CLIENT)
    private static void showOverlay(BlockPos spawnPos) {
        CompanionEggSpawnedOverlay.INSTANCE.show(spawnPos);
    }
}
