/*
 * Tells the client to add one earthquake shock ring to EarthquakeRippleRenderer. The message
 * carries the origin, radius, shock index, direction, duration, look and several flags. encode
 * writes them in one fixed order and decode reads them back in that order. handle forwards every
 * field unchanged to addShock on the main thread.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.render.EarthquakeRippleRenderer;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

/**
 * Tells a client to spawn one earthquake ring at the given origin.
 */
public class ClientboundEarthquakeRippleMessage {
	private final Vec3 origin;

	private final float radius;

	/**
	 * The index of this shock, sent as a full int.
	 */
	private final int shockIndex;

	/** Inward-collapse shock ({@code false} for outward rings). */
	private final boolean inward;

	/** How many ticks the ring runs over. */
	private final int durationTicks;

	private final boolean heavy;

	/** Visual style of the shock. */
	private final ShockLook look;

	private final boolean lightweight;

	public static final int RIPPLE_TICKS = 16;

	public enum ShockLook {
		BASE,
		TREMOR,
		SINGULARITY;
	}

	/** A shock in the base look, not lightweight. */
	public ClientboundEarthquakeRippleMessage(Vec3 origin, float radius, int shockIndex, boolean inward, int durationTicks, boolean heavy) {
		this(origin, radius, shockIndex, inward, durationTicks, heavy, ShockLook.BASE, false);
	}

	public ClientboundEarthquakeRippleMessage(Vec3 origin, float radius, int shockIndex, boolean inward, int durationTicks, boolean heavy, ShockLook look, boolean lightweight) {
		this.origin = origin;
		this.radius = radius;
		this.shockIndex = shockIndex;
		this.inward = inward;
		this.durationTicks = durationTicks;
		this.heavy = heavy;
		this.look = look;
		this.lightweight = lightweight;
	}

	/**
	 * Field order here defines the wire format. durationTicks uses the paired m_130130_ and
	 * m_130242_ calls, and look uses m_130068_ and m_130066_.
	 */
	public static void encode(ClientboundEarthquakeRippleMessage msg, FriendlyByteBuf buf) {
		buf.writeDouble(msg.origin.f_82479_);
		buf.writeDouble(msg.origin.f_82480_);
		buf.writeDouble(msg.origin.f_82481_);
		buf.writeFloat(msg.radius);
		buf.writeInt(msg.shockIndex);
		buf.writeBoolean(msg.inward);
		buf.m_130130_(msg.durationTicks);
		buf.writeBoolean(msg.heavy);
		buf.m_130068_(msg.look);
		buf.writeBoolean(msg.lightweight);
	}

	/**
	 * Arguments are evaluated left to right, so the constructor's parameter order has to match the
	 * write order in encode.
	 */
	public static ClientboundEarthquakeRippleMessage decode(FriendlyByteBuf buf) {
		return new ClientboundEarthquakeRippleMessage(
				new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
				buf.readFloat(), buf.readInt(), buf.readBoolean(), buf.m_130242_(), buf.readBoolean(),
				buf.m_130066_(ShockLook.class), buf.readBoolean()
		);
	}

	public static void handle(ClientboundEarthquakeRippleMessage message, Supplier<NetworkEvent.Context> ctx) {
		NetworkEvent.Context context = ctx.get();
		// Every field goes straight to EarthquakeRippleRenderer.addShock, and the message keeps no
		// state afterwards.
		context.enqueueWork(() -> EarthquakeRippleRenderer.addShock(
				message.origin, message.radius, message.shockIndex,
				message.inward, message.durationTicks, message.heavy,
				message.look, message.lightweight));
		context.setPacketHandled(true);
	}
}
