/*
 * Only the block position travels. On the client's main thread, it becomes the centre of that
 * block, and a ring of the mod's arcane particles is drawn there through MessageParticles.ring.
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
 * A diffuser has been upgraded: a ring of arcane sparks around the block.
 */
public class DiffuserUpgradedParticleMessage {
    private final BlockPos pos;

    public DiffuserUpgradedParticleMessage(BlockPos pos) {
        this.pos = pos;
    }

    public static void encode(DiffuserUpgradedParticleMessage message, FriendlyByteBuf buffer) {
        buffer.m_130064_(message.pos);
    }

    public static DiffuserUpgradedParticleMessage decode(FriendlyByteBuf buffer) {
        return new DiffuserUpgradedParticleMessage(buffer.m_130135_());
    }

    public static void handle(DiffuserUpgradedParticleMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The particles belong to the client world, so they are spawned on the main thread.
        context.enqueueWork(() -> spawnParticles(message.pos));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void spawnParticles(BlockPos pos) {
        // Example: position (-2, 40, 7) becomes (-1.5, 40.5, 7.5), the middle of that block.
        Vec3 center = new Vec3(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D);
        // This is the same ring call as the safe point effect, apart from the particle type and
        // the last value, which is 0.05 here against 0.03 there.
        MessageParticles.ring((ParticleOptions) ModParticles.ARCANE.get(), center, 1.0D, 24, 0.05D);
    }
}
