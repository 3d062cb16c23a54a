/*
 * Sends where a fireball went off and the size of the blast, for the client to draw with
 * FireballLook.spawnBlast. The wire order is x, y, z as doubles, then the radius as a float.
 * decode reads in that order because Java evaluates constructor arguments left to right.
 * handleClient runs on the game thread through enqueueWork and draws nothing when
 * MessageParticles.level gives null.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.particles.FireballLook;

import java.util.function.Supplier;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * A fireball exploded: the fire blast over the radius around the impact point.
 */
public class ClientboundFireballExplosionMessage {
    private final Vec3 pos;
    /**
     * Passed straight to spawnBlast, and carried as a float on the wire.
     */
    private final float radius;

    public ClientboundFireballExplosionMessage(Vec3 pos, float radius) {
        this.pos = pos;
        this.radius = radius;
    }

    /**
     * Three doubles in x, y, z order; readVec depends on it.
     */
    private static void writeVec(FriendlyByteBuf buffer, Vec3 vec) {
        buffer.writeDouble(vec.f_82479_);
        buffer.writeDouble(vec.f_82480_);
        buffer.writeDouble(vec.f_82481_);
    }

    private static Vec3 readVec(FriendlyByteBuf buffer) {
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    public static void encode(ClientboundFireballExplosionMessage message, FriendlyByteBuf buffer) {
        writeVec(buffer, message.pos);
        buffer.writeFloat(message.radius);
    }

    public static ClientboundFireballExplosionMessage decode(FriendlyByteBuf buffer) {
        return new ClientboundFireballExplosionMessage(readVec(buffer), buffer.readFloat());
    }

    public static void handle(ClientboundFireballExplosionMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(ClientboundFireballExplosionMessage message) {
        ClientLevel level = MessageParticles.level();
        if (level != null) {
            // Both flags are false here. The Wendarr blast message makes the same call with the
            // last flag true, so the two effects differ only in that flag.
            FireballLook.spawnBlast(level, message.pos, message.radius, false, false);
        }
    }
}
