/*
 * Carries a position and radius to a client and turns them into a burst of shocked particles
 * there. encode writes x, y, z and then the radius, and decode reads them back in that same order,
 * so the two must change together. handle defers to the main thread, and spawnParticles then
 * scatters 40 particles around a point half a block above the position, each drifting outward from
 * the centre.
 */
package selnenor.vault.network.message;

import selnenor.vault.init.ModParticles;

import java.util.Random;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public class ShockingCollisionParticleMessage {

    private final Vec3 position;
    private final float radius;

    public ShockingCollisionParticleMessage(Vec3 position, float radius) {
        this.position = position;
        this.radius = radius;
    }

    public static void encode(ShockingCollisionParticleMessage message, FriendlyByteBuf buffer) {
        buffer.writeDouble(message.position.f_82479_);
        buffer.writeDouble(message.position.f_82480_);
        buffer.writeDouble(message.position.f_82481_);
        buffer.writeFloat(message.radius);
    }

    public static ShockingCollisionParticleMessage decode(FriendlyByteBuf buffer) {
        return new ShockingCollisionParticleMessage(
            new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
            buffer.readFloat()
        );
    }

    public static void handle(ShockingCollisionParticleMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            // The level is checked here and again in spawnParticles; if none is loaded when the
            // queued task runs, the message is dropped without effect.
            if (Minecraft.m_91087_().f_91073_ != null) {
                spawnParticles(message.position, message.radius);
            }
        });
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    public static void spawnParticles(Vec3 pos, float radius) {
        Level level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;

        Random random = new Random();
        // Spawn particles in a small area around the given position
        for (int i = 0; i < 40; i++) {
            // Calculate position within the radius using spherical coordinates
            float theta = random.nextFloat() * 360.0f; // Random horizontal angle (0-360)
            float phi = (random.nextFloat() - 0.5f) * 180.0f; // Random vertical angle (-90 to 90)
            // Example: radius 10 gives r in [0, 3); radius 0 makes every offset zero, so all 40
            // particles start at one point and only the upward bias moves them.
            float r = radius * 0.3f * random.nextFloat(); // Random distance from center, up to 30% of radius
            // Turns the two angles into an offset of length r; theta 0, phi 0 and r 2 give offset
            // (2, 0, 0).
            double offsetX = r * Math.cos(Math.toRadians(phi)) * Math.cos(Math.toRadians(theta));
            double offsetY = r * Math.sin(Math.toRadians(phi));
            double offsetZ = r * Math.cos(Math.toRadians(phi)) * Math.sin(Math.toRadians(theta));


            // Velocity proportional to offset for outward motion
            double velocityX = offsetX * 0.15;
            // For offset (2, 0, 0) the velocity is (0.3, a value in [0, 0.02), 0), so particles
            // farther out move away faster.
            double velocityY = offsetY * 0.15 + random.nextDouble() * 0.02; // Upward bias
            double velocityZ = offsetZ * 0.15;

            // Emits one SHOCKED particle per iteration at the centre plus offset, with the boolean
            // argument passed as true.
            level.m_6493_(
                (ParticleOptions) ModParticles.SHOCKED.get(),
                true,
                pos.f_82479_ + offsetX,
                pos.f_82480_ + 0.5 + offsetY, // Offset up slightly
                pos.f_82481_ + offsetZ,
                velocityX, velocityY, velocityZ
            );
        }
    }
}
