/*
 * Carries one Taxman event from server to client and hands it unchanged to
 * GreedTaxmanHud.onMessage. One record holds the fields for every event kind. Each static factory
 * fills only the fields its event uses and leaves the rest at 0, false or NO_ENTITY. Only hunting
 * carries an entity id and room bounds. The room is sent as four whole-number horizontal bounds,
 * and roomBounds rebuilds it with a vertical span the caller chooses.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.gui.overlay.GreedTaxmanHud;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public record GreedTaxmanMessage(
	Event event,
	int hunterEntityId,
	int roomMinX, int roomMinZ, int roomMaxX, int roomMaxZ,
	int barTarget, int bounty, int taken,
	int warningTicks, boolean rewarded
)
{
	public enum Event
	{
		WARNING,
		SYNC,
		ARRIVED,
		STOLE,
		SLAIN,
		ESCAPED,
		ENDED
	}

	/**
	 * Entity id for events that carry no hunter; -1 is sent like any other id.
	 */
	private static final int NO_ENTITY = -1;

	/**
	 * Only warningTicks carries meaning here.
	 */
	public static GreedTaxmanMessage warning(int warningTicks)
	{
		return new GreedTaxmanMessage(Event.WARNING, NO_ENTITY, 0, 0, 0, 0, 0, 0, 0, warningTicks, false);
	}

	/**
	 * The event argument is taken as given, so one factory serves any event that needs the hunter
	 * and the room. The first two bounds are floored and the other two ceiled, which widens the
	 * room to whole numbers: 10.5 to 20.2 becomes 10 to 21.
	 */
	public static GreedTaxmanMessage hunting(Event event, int hunterEntityId, AABB roomBounds, int barTarget, int bounty, int taken)
	{
		return new GreedTaxmanMessage(event, hunterEntityId,
			(int) Math.floor(roomBounds.f_82288_), (int) Math.floor(roomBounds.f_82290_),
			(int) Math.ceil(roomBounds.f_82291_), (int) Math.ceil(roomBounds.f_82293_),
			barTarget, bounty, taken, 0, false);
	}

	/**
	 * rewarded is set only here; every other factory sends false.
	 */
	public static GreedTaxmanMessage slain(int barTarget, int bounty, int taken, boolean rewarded)
	{
		return new GreedTaxmanMessage(Event.SLAIN, NO_ENTITY, 0, 0, 0, 0, barTarget, bounty, taken, 0, rewarded);
	}

	/**
	 * An escape sends bounty as 0.
	 */
	public static GreedTaxmanMessage escaped(int barTarget, int taken)
	{
		return new GreedTaxmanMessage(Event.ESCAPED, NO_ENTITY, 0, 0, 0, 0, barTarget, 0, taken, 0, false);
	}

	public static GreedTaxmanMessage ended()
	{
		return new GreedTaxmanMessage(Event.ENDED, NO_ENTITY, 0, 0, 0, 0, 0, 0, 0, 0, false);
	}

	/** The horizontal room bounds, extended over the given vertical range. */
	public AABB roomBounds(double minY, double maxY)
	{
		// Y is not sent, so the caller supplies the span; X and Z are the widened whole numbers
		// from hunting.
		return new AABB(roomMinX, minY, roomMinZ, roomMaxX, maxY, roomMaxZ);
	}

	public static void encode(GreedTaxmanMessage message, FriendlyByteBuf buffer)
	{
		// Eleven values in a fixed order; decode reads the same sequence, with the four room
		// bounds as plain ints.
		buffer.m_130068_(message.event);
		buffer.m_130130_(message.hunterEntityId);
		buffer.writeInt(message.roomMinX);
		buffer.writeInt(message.roomMinZ);
		buffer.writeInt(message.roomMaxX);
		buffer.writeInt(message.roomMaxZ);
		buffer.m_130130_(message.barTarget);
		buffer.m_130130_(message.bounty);
		buffer.m_130130_(message.taken);
		buffer.m_130130_(message.warningTicks);
		buffer.writeBoolean(message.rewarded);
	}

	public static GreedTaxmanMessage decode(FriendlyByteBuf buffer)
	{
		return new GreedTaxmanMessage(
			buffer.m_130066_(Event.class), buffer.m_130242_(),
			buffer.readInt(), buffer.readInt(), buffer.readInt(), buffer.readInt(),
			buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(),
			buffer.m_130242_(), buffer.readBoolean()
		);
	}

	public static void handle(GreedTaxmanMessage message, Supplier<NetworkEvent.Context> contextSupplier)
	{
		NetworkEvent.Context context = contextSupplier.get();
		// Runs on the context's work queue; showOnClient is client-only and simply forwards the
		// record.
		context.enqueueWork(() -> showOnClient(message));
		context.setPacketHandled(true);
	}

	@OnlyIn(Dist.CLIENT)
	private static void showOnClient(GreedTaxmanMessage message)
	{
		GreedTaxmanHud.onMessage(message);
	}
}
