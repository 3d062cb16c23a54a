/*
 * Sends a pixel particle effect in one of four shapes to every player within EFFECT_RANGE of its
 * origin, and plays it on their clients. Each public send method fixes the shape and fills the
 * fields that shape uses. They all share one private send that applies the range test and passes
 * the same message object for every player in range. On the client, playBurst scales the pixel
 * count and dispatches on shape to the matching GreedDripParticle spawn method.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.particles.GreedDripParticle;
import selnenor.vault.init.ModNetwork;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class GreedPixelBurstMessage
{
	/**
	 * Compared squared against each player's distance: 48 * 48 = 2304.
	 */
	private static final double EFFECT_RANGE = 48.0;
	/**
	 * Speed for the BURST shape only; the other shapes' spawn calls take no speed.
	 */
	private static final double BURST_SPEED = 0.25;

	/**
	 * encode writes the constant and decode rebuilds it from Shape.class, so sender and receiver
	 * must share the same constants.
	 */
	public enum Shape
	{
		BURST,
		GROUND_PUFF,
		GATHERING_RING,
		DUST_PUFF
	}

	private final Shape shape;
	private final double x;
	private final double y;
	private final double z;
	/**
	 * Selects the acid variant. DUST_PUFF always carries false, and its spawn call does not
	 * receive the flag.
	 */
	private final boolean acid;
	private final int pixelCount;
	/**
	 * Spread for the floor shapes; the plain burst sends 0, and playBurst never reads it for
	 * BURST.
	 */
	private final float radius;

	public GreedPixelBurstMessage(Shape shape, double x, double y, double z, boolean acid, int pixelCount, float radius)
	{
		this.shape = shape;
		this.x = x;
		this.y = y;
		this.z = z;
		this.acid = acid;
		this.pixelCount = pixelCount;
		this.radius = radius;
	}

	/**
	 * Plain burst at origin; radius is sent as 0 because BURST does not use it.
	 */
	public static void sendToNearbyPlayers(ServerLevel level, Vec3 origin, boolean acid, int pixelCount)
	{
		send(level, new GreedPixelBurstMessage(
			Shape.BURST, origin.f_82479_, origin.f_82480_, origin.f_82481_, acid, pixelCount, 0.0f
		));
	}

	/**
	 * acid and radius are passed through unchanged to spawnGroundPuff on the client.
	 */
	public static void sendGroundPuff(ServerLevel level, Vec3 floorCenter, boolean acid, int pixelCount, float radius)
	{
		send(level, new GreedPixelBurstMessage(
			Shape.GROUND_PUFF, floorCenter.f_82479_, floorCenter.f_82480_, floorCenter.f_82481_, acid, pixelCount, radius
		));
	}

	/** Dust puff around the floor center; never acid. */
	public static void sendDustPuff(ServerLevel level, Vec3 floorCenter, int pixelCount, float radius)
	{
		send(level, new GreedPixelBurstMessage(
			Shape.DUST_PUFF, floorCenter.f_82479_, floorCenter.f_82480_, floorCenter.f_82481_, false, pixelCount, radius
		));
	}

	/** Ring of pixels of the given radius around the floor center. */
	public static void sendGatheringRing(ServerLevel level, Vec3 floorCenter, boolean acid, int pixelCount, float radius)
	{
		send(level, new GreedPixelBurstMessage(
			Shape.GATHERING_RING, floorCenter.f_82479_, floorCenter.f_82480_, floorCenter.f_82481_, acid, pixelCount, radius
		));
	}

	/**
	 * One instance is passed for every recipient, since no field differs per player.
	 */
	private static void send(ServerLevel level, GreedPixelBurstMessage message)
	{
		// Range is measured from the message's own coordinates, so the origin or floor center also
		// decides who receives it.
		Vec3 origin = new Vec3(message.x, message.y, message.z);
		for (ServerPlayer player : level.m_6907_())
		{
			// A player at distance 40 (squared 1600) receives it; one at 50 (squared 2500, above
			// 2304) is skipped.
			if (player.m_20238_(origin) > EFFECT_RANGE * EFFECT_RANGE)
			{
				continue;
			}
			ModNetwork.send(message, PacketDistributor.PLAYER.with(() -> player));
		}
	}

	public static void encode(GreedPixelBurstMessage message, FriendlyByteBuf buffer)
	{
		// Shape goes first; decode reads the same seven values in this order.
		buffer.m_130068_(message.shape);
		buffer.writeDouble(message.x);
		buffer.writeDouble(message.y);
		buffer.writeDouble(message.z);
		buffer.writeBoolean(message.acid);
		buffer.m_130130_(message.pixelCount);
		buffer.writeFloat(message.radius);
	}

	public static GreedPixelBurstMessage decode(FriendlyByteBuf buffer)
	{
		return new GreedPixelBurstMessage(
			buffer.m_130066_(Shape.class),
			buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
			buffer.readBoolean(), buffer.m_130242_(), buffer.readFloat()
		);
	}

	public static void handle(GreedPixelBurstMessage message, Supplier<NetworkEvent.Context> contextSupplier)
	{
		NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> playBurst(message));
		context.setPacketHandled(true);
	}

	@OnlyIn(Dist.CLIENT)
	private static void playBurst(GreedPixelBurstMessage message)
	{
		ClientLevel level = Minecraft.m_91087_().f_91073_;
		// Without a client level there is nothing to spawn into.
		if (level == null)
		{
			return;
		}

		// Scaled once before the switch, so every shape gets the setting-adjusted count.
		int pixels = GreedDripParticle.scaleForParticleSetting(message.pixelCount);
		switch (message.shape)
		{
			case GROUND_PUFF -> GreedDripParticle.spawnGroundPuff(level, message.x, message.y, message.z, pixels, message.radius, message.acid);
			case DUST_PUFF -> GreedDripParticle.spawnDustPuff(level, message.x, message.y, message.z, pixels, message.radius);
			case GATHERING_RING -> GreedDripParticle.spawnGatheringRing(level, message.x, message.y, message.z, pixels, message.radius, message.acid);
			// BURST lands here, as does any shape without its own case. acid chooses
			// spawnAcidBurst over spawnBurst, both at BURST_SPEED.
			default ->
			{
				if (message.acid)
				{
					GreedDripParticle.spawnAcidBurst(level, message.x, message.y, message.z, pixels, BURST_SPEED);
				}
				else
				{
					GreedDripParticle.spawnBurst(level, message.x, message.y, message.z, pixels, BURST_SPEED);
				}
			}
		}
	}
}
