/*
 * Server-to-client notice that an altar or pillar took in an item, shown as a particle burst above
 * that block. encode and decode move only the block position. handle defers spawnParticles to the
 * main thread through enqueueWork and marks the packet handled at once.
 */
package selnenor.vault.network.message;

import selnenor.vault.init.ModParticles;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * An altar or pillar has taken in an item: the consume burst of the pillar particles above the block.
 */
public class ScavengerAltarConsumeMessage {
    /**
     * The block the burst is centred on, and the message's only payload.
     */
    private final BlockPos pos;

    public ScavengerAltarConsumeMessage(BlockPos pos) {
        this.pos = pos;
    }

    public static void encode(ScavengerAltarConsumeMessage message, FriendlyByteBuf buffer) {
        buffer.m_130064_(message.pos);
    }

    public static ScavengerAltarConsumeMessage decode(FriendlyByteBuf buffer) {
        return new ScavengerAltarConsumeMessage(buffer.m_130135_());
    }

    public static void handle(ScavengerAltarConsumeMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The particle spawn is queued for the main thread rather than run on the network thread
        // that delivered the packet.
        context.enqueueWork(() -> spawnParticles(message.pos));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void spawnParticles(BlockPos pos) {
        // Each of pos's three values gets 0.5, so a block whose values are 10, 64 and -3 yields
        // the point 10.5, 64.5, -2.5, the middle of that block. That point, passed through
        // m_82520_ with 0, 1, 0, is the burst origin.
        Vec3 center = new Vec3(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D);
        MessageParticles.burst((ParticleOptions) ModParticles.ROYALE_PILLAR_CONSUME.get(), center.m_82520_(0.0D, 1.0D, 0.0D), 40, 0.5D, 0.1D);
    }
}
