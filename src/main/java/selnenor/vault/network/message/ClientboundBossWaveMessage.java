package selnenor.vault.network.message;

import selnenor.vault.client.render.boss.floor.BossFloorClient;
import selnenor.vault.entity.boss.floor.FloorWave;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * A shock wave spreading over a boss floor. The wave's start tick is not sent: the client
 * restarts it on its own floor clock when it arrives.
 */
public record ClientboundBossWaveMessage(FloorWave wave) {

    public static void encode(ClientboundBossWaveMessage message, FriendlyByteBuf buffer) {
        message.wave.write(buffer);
    }

    public static ClientboundBossWaveMessage decode(FriendlyByteBuf buffer) {
        // The start tick is replaced by BossFloorClient.onWave, so 0 stands in here.
        return new ClientboundBossWaveMessage(FloorWave.read(buffer, 0));
    }

    public static void handle(ClientboundBossWaveMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(ClientboundBossWaveMessage message) {
        BossFloorClient.onWave(message.wave);
    }
}
