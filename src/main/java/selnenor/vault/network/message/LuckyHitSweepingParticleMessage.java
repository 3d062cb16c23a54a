/*
 * Sends a sweep's centre, its radius and a list of end points, and on the client draws a ring of
 * the vortex particle plus one spark line from the centre to each end. encode writes the centre,
 * the radius, the count and then every end. decode reads them back in that order and uses the
 * count to size the list. The lines and the ring all start from the centre raised by CRACK_HEIGHT,
 * and every end is raised by the same amount, so the lines run level from the ring's height. With
 * an empty list, only the ring is drawn.
 */
package selnenor.vault.network.message;

import selnenor.vault.init.ModParticles;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * A lucky cleave sweep: a ring of sweep particles over the radius around the struck mob, and a
 * crack line from it to each of the nearest mobs the sweep also hit.
 */
public class LuckyHitSweepingParticleMessage {
    /**
     * Vertical lift applied to the centre and to each crack end before drawing.
     */
    private static final double CRACK_HEIGHT = 0.1D;

    private final Vec3 center;
    private final float radius;
    private final List<Vec3> crackEnds;

    public LuckyHitSweepingParticleMessage(Vec3 center, float radius, List<Vec3> crackEnds) {
        this.center = center;
        this.radius = radius;
        this.crackEnds = crackEnds;
    }

    /**
     * Order: centre, radius, then the crack end count and each end.
     */
    public static void encode(LuckyHitSweepingParticleMessage message, FriendlyByteBuf buffer) {
        writeVec(buffer, message.center);
        buffer.writeFloat(message.radius);
        // The count must come before the ends, because decode has no other way to know how many
        // vectors follow.
        buffer.m_130130_(message.crackEnds.size());
        for (Vec3 end : message.crackEnds) {
            writeVec(buffer, end);
        }
    }

    public static LuckyHitSweepingParticleMessage decode(FriendlyByteBuf buffer) {
        Vec3 center = readVec(buffer);
        float radius = buffer.readFloat();
        // The count comes from the stream as written, and it sets both the list's initial capacity
        // and the number of vectors read.
        int count = buffer.m_130242_();
        List<Vec3> ends = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            ends.add(readVec(buffer));
        }
        return new LuckyHitSweepingParticleMessage(center, radius, ends);
    }

    private static void writeVec(FriendlyByteBuf buffer, Vec3 vec) {
        buffer.writeDouble(vec.f_82479_);
        buffer.writeDouble(vec.f_82480_);
        buffer.writeDouble(vec.f_82481_);
    }

    private static Vec3 readVec(FriendlyByteBuf buffer) {
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    public static void handle(LuckyHitSweepingParticleMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> spawnParticles(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void spawnParticles(LuckyHitSweepingParticleMessage message) {
        Vec3 ground = message.center.m_82520_(0.0D, CRACK_HEIGHT, 0.0D);
        // Eight points per block of radius, never fewer than 12. Radius 3 gives 24 points; radius
        // 1 gives max(12, 8) = 12. The positive 0.15 makes the points drift outwards.
        MessageParticles.ring((ParticleOptions) ModParticles.LUCKY_HIT_VORTEX.get(), ground,
                message.radius, Math.max(12, (int) (message.radius * 8.0F)), 0.15D);
        for (Vec3 end : message.crackEnds) {
            // line spaces sparks about 3 to the block, both ends included. An end 4 blocks away
            // gives ceil(12) = 12 steps and 13 sparks.
            MessageParticles.line((ParticleOptions) ParticleTypes.f_123797_, ground, end.m_82520_(0.0D, CRACK_HEIGHT, 0.0D), 3.0D);
        }
    }
}
