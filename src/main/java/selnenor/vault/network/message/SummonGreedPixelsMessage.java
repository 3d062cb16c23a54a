/*
 * Asks a client to play a greed pixel burst from a point toward a target entity in a given
 * dimension. encode writes the fields in a fixed order, and the buffer constructor, which decode
 * calls, reads them back in that order, so each writer and reader call pair must stay matched.
 * spawnParticles runs on the main thread and drops the burst unless the client has a level, that
 * level is the named dimension and the target entity is found. When all three hold, it hands
 * everything to GreedPixelParticle.spawnBurst.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.particles.GreedPixelParticle;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Registry;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public class SummonGreedPixelsMessage {
	private final double x;
	private final double y;
	private final double z;
	private final int targetEntityId;
	private final int pixelCount;
	private final int value;
	private final long seed;
	private final ResourceKey<Level> dimension;

	public SummonGreedPixelsMessage(
			double x,
			double y,
			double z,
			int targetEntityId,
			int pixelCount,
			int value,
			long seed,
			ResourceKey<Level> dimension
	) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.targetEntityId = targetEntityId;
		this.pixelCount = pixelCount;
		this.value = value;
		this.seed = seed;
		this.dimension = dimension;
	}

	public SummonGreedPixelsMessage(FriendlyByteBuf buffer) {
		this.x = buffer.readDouble();
		this.y = buffer.readDouble();
		this.z = buffer.readDouble();
		this.targetEntityId = buffer.m_130242_();
		this.pixelCount = buffer.m_130242_();
		this.value = buffer.m_130242_();
		this.seed = buffer.readLong();
		// Only the location crosses the wire; the key is rebuilt here inside Registry.f_122819_.
		this.dimension = ResourceKey.m_135785_(Registry.f_122819_, buffer.m_130281_());
	}

	public static void encode(SummonGreedPixelsMessage message, FriendlyByteBuf buffer) {
		buffer.writeDouble(message.x);
		buffer.writeDouble(message.y);
		buffer.writeDouble(message.z);
		buffer.m_130130_(message.targetEntityId);
		buffer.m_130130_(message.pixelCount);
		buffer.m_130130_(message.value);
		buffer.writeLong(message.seed);
		buffer.m_130085_(message.dimension.m_135782_());
	}

	public static SummonGreedPixelsMessage decode(FriendlyByteBuf buffer) {
		return new SummonGreedPixelsMessage(buffer);
	}

	public static void handle(SummonGreedPixelsMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> SummonGreedPixelsMessage.spawnParticles(message));
		context.setPacketHandled(true);
	}

	@OnlyIn(Dist.CLIENT)
	private static void spawnParticles(SummonGreedPixelsMessage message) {
		ClientLevel world = Minecraft.m_91087_().f_91073_;
		// A client with no level, or one whose level is another dimension, ignores the burst.
		if (world == null || !world.m_46472_().equals(message.dimension)) {
			return;
		}

		Entity target = world.m_6815_(message.targetEntityId);
		if (target == null) {
			return;
		}
		// Position, count, value and seed are passed on unchanged; the target is the client's own
		// copy of the entity.
		GreedPixelParticle.spawnBurst(world, message.x, message.y, message.z, target, message.pixelCount, message.value, message.seed);
	}
}
