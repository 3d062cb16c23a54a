/*
 * Copies a soul shard count into the local player's HORDERUSH_DATA capability on the client. The
 * count travels as one int. The handler routes through DistExecutor, so handleClient is reached
 * only on the client dist.
 */
package selnenor.vault.network.message;

import selnenor.vault.init.ModCapabilities;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class SyncHorderushShardsMessage {
    private final int shards;

    public SyncHorderushShardsMessage(int shards) {
        this.shards = shards;
    }

    public static void encode(SyncHorderushShardsMessage message, FriendlyByteBuf buf) {
        buf.writeInt(message.shards);
    }

    public static SyncHorderushShardsMessage decode(FriendlyByteBuf buf) {
        return new SyncHorderushShardsMessage(buf.readInt());
    }

    public static void handle(SyncHorderushShardsMessage message, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // The nested supplier defers the handleClient call, so its client-only Minecraft use
            // runs only when the dist is the client.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> handleClient(message));
        });
        ctx.get().setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    public static void handleClient(SyncHorderushShardsMessage message) {
        Player player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return;
        }

        // If the player lacks the capability, the update is dropped. Otherwise the value is set as
        // received, zero or negative included.
        player.getCapability(ModCapabilities.HORDERUSH_DATA)
                .ifPresent(data -> data.setSoulShards(message.shards));
    }
}
