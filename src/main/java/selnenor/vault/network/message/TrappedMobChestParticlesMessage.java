/*
 * Sends a chest's block position to the client, where handle queues a burst of 30 particles from
 * the centre of that block.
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
 * A trapped mob chest sprang: smoke bursting out of the chest.
 */
public class TrappedMobChestParticlesMessage {
    private final BlockPos pos;

    public TrappedMobChestParticlesMessage(BlockPos pos) {
        this.pos = pos;
    }

    public static void encode(TrappedMobChestParticlesMessage message, FriendlyByteBuf buffer) {
        // The position is written with one buffer call and read back with its matching call in
        // decode, so both must change together.
        buffer.m_130064_(message.pos);
    }

    public static TrappedMobChestParticlesMessage decode(FriendlyByteBuf buffer) {
        return new TrappedMobChestParticlesMessage(buffer.m_130135_());
    }

    public static void handle(TrappedMobChestParticlesMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Spawning is queued so it runs on the client's game thread.
        context.enqueueWork(() -> spawnParticles(message.pos));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void spawnParticles(BlockPos pos) {
        // Block coordinates name a block's corner, so 0.5 is added on every axis. For example,
        // block (10, 64, -3) gives the centre (10.5, 64.5, -2.5).
        Vec3 center = new Vec3(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D);
        MessageParticles.burst((ParticleOptions) ParticleTypes.f_123762_, center, 30, 0.6D, 0.08D);
    }
}
