/*
 * Sends an ordered list of points to the client, which draws particles along the straight link
 * between each pair of consecutive points. encode writes the count, then each point as three
 * doubles; decode reads the count first and sizes its list from it. handle moves spawn onto the
 * game thread. spawn does nothing when no client level is loaded, and a list of fewer than two
 * points draws nothing because there is no link to draw.
 */
package selnenor.vault.network.message;

import selnenor.vault.init.ModParticles;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * Draws a chain of sparks through a list of points, each link running from one point to the
 * next (a hit jumping from one mob to another).
 */
public class ChainingParticleMessage {
    /**
     * Particle density per unit of m_82553_ of a segment, so longer links get more sparks.
     */
    private static final double SPARKS_PER_BLOCK = 4.0D;
    /**
     * Offset passed as the y argument when each point is shifted before drawing, so the chain is
     * drawn at that height from the given points rather than at them.
     */
    private static final double CHAIN_HEIGHT = 1.0D;

    private final List<Vec3> points;

    public ChainingParticleMessage(List<Vec3> points) {
        this.points = points;
    }

    public static void encode(ChainingParticleMessage message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.points.size());
        for (Vec3 point : message.points) {
            buffer.writeDouble(point.f_82479_);
            buffer.writeDouble(point.f_82480_);
            buffer.writeDouble(point.f_82481_);
        }
    }

    public static ChainingParticleMessage decode(FriendlyByteBuf buffer) {
        int count = buffer.m_130242_();
        List<Vec3> points = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            points.add(new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()));
        }
        return new ChainingParticleMessage(points);
    }

    public static void handle(ChainingParticleMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> spawn(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void spawn(ChainingParticleMessage message) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }
        // The test i + 1 < size stops one short so that each pass has a next point, so n points
        // give n - 1 links.
        for (int i = 0; i + 1 < message.points.size(); i++) {
            Vec3 start = message.points.get(i).m_82520_(0.0D, CHAIN_HEIGHT, 0.0D);
            Vec3 end = message.points.get(i + 1).m_82520_(0.0D, CHAIN_HEIGHT, 0.0D);
            Vec3 segment = end.m_82546_(start);
            // Example: a segment whose m_82553_ is 2.3 gives ceil(9.2) = 10. Math.max keeps the
            // count at least 1, so a zero-length link never divides by zero in the loop below.
            int sparks = Math.max(1, (int) Math.ceil(segment.m_82553_() * SPARKS_PER_BLOCK));
            // The loop is inclusive, so it places sparks + 1 particles at fractions 0, 1/sparks,
            // up to 1 of the segment. With 10 that is 11 particles. Both ends are drawn, so a
            // point shared by two links gets one particle from each link.
            for (int s = 0; s <= sparks; s++) {
                Vec3 at = start.m_82549_(segment.m_82490_((double) s / sparks));
                level.m_7106_((ParticleOptions) ModParticles.CHAINING.get(), at.f_82479_, at.f_82480_, at.f_82481_, 0.0D, 0.0D, 0.0D);
            }
        }
    }
}
