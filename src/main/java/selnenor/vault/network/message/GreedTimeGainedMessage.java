/*
 * Tells the client how many ticks were gained and where. On the client it hands both to
 * GreedBannerOverlay.showTimeGainedAt, which shows the gain at the anchor point.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.gui.overlay.GreedBannerOverlay;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public class GreedTimeGainedMessage
{
	private final int gainedTicks;
	/**
	 * Point where the gain is shown. encode reads its three coordinates, so it must not be null
	 * when sent.
	 */
	private final Vec3 anchor;

	public GreedTimeGainedMessage(int gainedTicks, Vec3 anchor)
	{
		this.gainedTicks = gainedTicks;
		this.anchor = anchor;
	}

	public static void encode(GreedTimeGainedMessage message, FriendlyByteBuf buffer)
	{
		buffer.m_130130_(message.gainedTicks);
		// The anchor is split into three doubles after the tick count. decode reads the count
		// first, then builds a new Vec3 from the doubles in the order written.
		buffer.writeDouble(message.anchor.f_82479_);
		buffer.writeDouble(message.anchor.f_82480_);
		buffer.writeDouble(message.anchor.f_82481_);
	}

	public static GreedTimeGainedMessage decode(FriendlyByteBuf buffer)
	{
		return new GreedTimeGainedMessage(buffer.m_130242_(),
			new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()));
	}

	public static void handle(GreedTimeGainedMessage message, Supplier<NetworkEvent.Context> contextSupplier)
	{
		NetworkEvent.Context context = contextSupplier.get();
		// Display is deferred to the work queue, and the packet is marked handled at once.
		context.enqueueWork(() -> showGain(message));
		context.setPacketHandled(true);
	}

	@OnlyIn(Dist.CLIENT)
	private static void showGain(GreedTimeGainedMessage message)
	{
		GreedBannerOverlay.showTimeGainedAt(message.anchor, message.gainedTicks);
	}
}
