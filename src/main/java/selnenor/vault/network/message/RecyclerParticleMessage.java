/*
 * Sends a block position from server to client, which spawns two particle bursts above that block.
 * The position is the only payload. The client works out the block's centre, raises it, and passes
 * each particle type with a count and two spread values to MessageParticles.burst.
 */
package selnenor.vault.network.message;

import net.minecraft.core.particles.ParticleTypes;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * Gear went through a recycler: smoke and crit sparks puffing out of the block's top.
 */
public class RecyclerParticleMessage {
    private final BlockPos pos;

    public RecyclerParticleMessage(BlockPos pos) {
        this.pos = pos;
    }

    public static void encode(RecyclerParticleMessage message, FriendlyByteBuf buffer) {
        buffer.m_130064_(message.pos);
    }

    public static RecyclerParticleMessage decode(FriendlyByteBuf buffer) {
        return new RecyclerParticleMessage(buffer.m_130135_());
    }

    public static void handle(RecyclerParticleMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> spawnParticles(message.pos));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void spawnParticles(BlockPos pos) {
        // Adding 0.5 to each block coordinate moves from the block's corner to its centre; for
        // example, block (10, 64, -3) gives (10.5, 64.5, -2.5).
        Vec3 center = new Vec3(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D);
        // Both bursts start 0.6 above the centre, which is 1.1 above the block's base: for the
        // example, y = 65.1. This first burst spawns 16 particles.
        MessageParticles.burst((ParticleOptions) ParticleTypes.f_123762_, center.m_82520_(0.0D, 0.6D, 0.0D), 16, 0.3D, 0.05D);
        // The second burst spawns 12 particles, at the same point and horizontal spread, with a
        // larger last value than the first burst's 0.05.
        MessageParticles.burst((ParticleOptions) ParticleTypes.f_123797_, center.m_82520_(0.0D, 0.6D, 0.0D), 12, 0.3D, 0.15D);
    }
}
