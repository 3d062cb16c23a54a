/*
 * Sends a block position and, on the client, draws one vanilla particle type around that block.
 * There is a tall burst above the block's centre and a ring around its base. Only the BlockPos
 * goes over the wire; every offset is worked out on the client. Both calls go through
 * MessageParticles, which draws nothing with no client level.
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
 * A monolith has been lit: a column of flames rising from the block and a ring of sparks around its base.
 */
public class MonolithIgniteMessage {
    private final BlockPos pos;

    public MonolithIgniteMessage(BlockPos pos) {
        this.pos = pos;
    }

    public static void encode(MonolithIgniteMessage message, FriendlyByteBuf buffer) {
        buffer.m_130064_(message.pos);
    }

    public static MonolithIgniteMessage decode(FriendlyByteBuf buffer) {
        return new MonolithIgniteMessage(buffer.m_130135_());
    }

    public static void handle(MonolithIgniteMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> spawnParticles(message.pos));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void spawnParticles(BlockPos pos) {
        // Adding 0.5 on each axis turns the block's corner into the centre of the block.
        Vec3 center = new Vec3(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D);
        // One block above the centre, that is 1.5 above the block's bottom: 60 particles within
        // 0.8 blocks at up to 0.12 per tick.
        MessageParticles.burst((ParticleOptions) ParticleTypes.f_123744_, center.m_82520_(0.0D, 1.0D, 0.0D), 60, 0.8D, 0.12D);
        // 0.4 below the centre, which is 0.1 above the block's floor: 32 points 1.5 blocks out,
        // drifting outwards at 0.05.
        MessageParticles.ring((ParticleOptions) ParticleTypes.f_123744_, center.m_82520_(0.0D, -0.4D, 0.0D), 1.5D, 32, 0.05D);
    }
}
