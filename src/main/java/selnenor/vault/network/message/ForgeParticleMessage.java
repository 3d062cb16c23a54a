/*
 * Announces a finished craft at a block position; receiving clients spawn two vanilla particle
 * bursts there on their main thread, with no data sent beyond the position.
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
 * A craft finished at a forge-like station: sparks and a small flash above the block.
 */
public class ForgeParticleMessage {
    private final BlockPos pos;

    public ForgeParticleMessage(BlockPos pos) {
        this.pos = pos;
    }

    public static void encode(ForgeParticleMessage message, FriendlyByteBuf buffer) {
        buffer.m_130064_(message.pos);
    }

    public static ForgeParticleMessage decode(FriendlyByteBuf buffer) {
        return new ForgeParticleMessage(buffer.m_130135_());
    }

    public static void handle(ForgeParticleMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> spawnParticles(message.pos));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void spawnParticles(BlockPos pos) {
        // The center is the block position plus 0.5 on each axis, and both bursts are offset a
        // further 0.6 upward; pos (3, 60, 3) gives (3.5, 61.1, 3.5).
        Vec3 center = new Vec3(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D);
        MessageParticles.burst((ParticleOptions) ParticleTypes.f_123744_, center.m_82520_(0.0D, 0.6D, 0.0D), 20, 0.4D, 0.06D);
        // Both calls share the same point and the same count of 20 and differ only in particle
        // type and the last two values, so the two effects overlap.
        MessageParticles.burst((ParticleOptions) ParticleTypes.f_123797_, center.m_82520_(0.0D, 0.6D, 0.0D), 20, 0.3D, 0.2D);
    }
}
