/*
 * Carries a spawn point and orb settings to the client, where handle queues handleClient to pass
 * them to ElixirOrbParticle.spawn in the current client level. Eight fields travel in a fixed
 * order: three doubles, four ints and a long. decode must read them in that same order. The seed
 * is passed through unchanged, so every receiving client hands the same value to the spawn call.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.particles.ElixirOrbParticle;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * Elixir orbs burst out at a point: how many, how strong they show, how long they last, and the
 * seed that fixes their throw pattern so every client sees the same one.
 */
public class SummonElixirOrbMessage {
    private final double x;
    private final double y;
    private final double z;
    private final int amplifier;
    private final int displayAmount;
    private final int lifetime;
    private final int count;
    private final long seed;

    public SummonElixirOrbMessage(double x, double y, double z, int amplifier, int displayAmount, int lifetime, int count, long seed) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.amplifier = amplifier;
        this.displayAmount = displayAmount;
        this.lifetime = lifetime;
        this.count = count;
        this.seed = seed;
    }

    public static void encode(SummonElixirOrbMessage message, FriendlyByteBuf buffer) {
        buffer.writeDouble(message.x);
        buffer.writeDouble(message.y);
        buffer.writeDouble(message.z);
        // All four settings are ints written with the same buffer method. Swapping any two here or
        // in decode would silently mix up amplifier, display amount, lifetime and count, with no
        // error raised.
        buffer.m_130130_(message.amplifier);
        buffer.m_130130_(message.displayAmount);
        buffer.m_130130_(message.lifetime);
        buffer.m_130130_(message.count);
        buffer.writeLong(message.seed);
    }

    public static SummonElixirOrbMessage decode(FriendlyByteBuf buffer) {
        // Java evaluates these arguments left to right, so the reads follow the write order
        // exactly: coordinates, then the four ints, then the seed.
        return new SummonElixirOrbMessage(buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(), buffer.readLong());
    }

    public static void handle(SummonElixirOrbMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The spawn touches the client level, so it is queued onto the game thread rather than run
        // on arrival.
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(SummonElixirOrbMessage message) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // With no client level loaded, the orbs are skipped and the message has no effect.
        if (level != null) {
            ElixirOrbParticle.spawn(level, message.x, message.y, message.z, message.amplifier, message.displayAmount,
                    message.lifetime, message.count, message.seed);
        }
    }
}
