/*
 * Tells clients to show the floating-item motes at an altar, sending only the block position; each
 * client works out the spawn point and spawns the particles on its main thread.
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
 * The item floating over an altar: a small cloud of floating-altar-item motes around it.
 */
public class FloatingAltarItemParticleMessage {
    private final BlockPos pos;

    public FloatingAltarItemParticleMessage(BlockPos pos) {
        this.pos = pos;
    }

    public static void encode(FloatingAltarItemParticleMessage message, FriendlyByteBuf buffer) {
        buffer.m_130064_(message.pos);
    }

    public static FloatingAltarItemParticleMessage decode(FriendlyByteBuf buffer) {
        return new FloatingAltarItemParticleMessage(buffer.m_130135_());
    }

    public static void handle(FloatingAltarItemParticleMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> spawnParticles(message.pos));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void spawnParticles(BlockPos pos) {
        // Half a block on each axis puts the point at the block's center; pos (0, 70, 5) gives
        // (0.5, 70.5, 5.5), and the motes spawn one block above that at (0.5, 71.5, 5.5).
        Vec3 center = new Vec3(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D);
        // This is the same point as in DivineAltarConsumeMessage, but the call passes 12, 0.4 and
        // 0.02 where that message passes 40, 0.5 and 0.1.
        MessageParticles.burst((ParticleOptions) ModParticles.FLOATING_ALTAR_ITEM.get(), center.m_82520_(0.0D, 1.0D, 0.0D), 12, 0.4D, 0.02D);
    }
}
