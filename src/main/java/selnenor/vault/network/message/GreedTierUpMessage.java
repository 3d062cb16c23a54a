/*
 * Tells the client that a tier was reached. It carries the tier, a time reward in ticks and
 * whether this is the first tier-up. Once queued on the client, it passes all three unchanged to
 * GreedBannerOverlay.showTierUp.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.gui.overlay.GreedBannerOverlay;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public class GreedTierUpMessage
{
	private final int tier;
	private final int timeRewardTicks;
	private final boolean firstTierUp;

	public GreedTierUpMessage(int tier, int timeRewardTicks, boolean firstTierUp)
	{
		this.tier = tier;
		this.timeRewardTicks = timeRewardTicks;
		this.firstTierUp = firstTierUp;
	}

	public static void encode(GreedTierUpMessage message, FriendlyByteBuf buffer)
	{
		// Order must match decode's constructor arguments. tier and timeRewardTicks share a type,
		// so swapping them would go unnoticed.
		buffer.m_130130_(message.tier);
		buffer.m_130130_(message.timeRewardTicks);
		buffer.writeBoolean(message.firstTierUp);
	}

	public static GreedTierUpMessage decode(FriendlyByteBuf buffer)
	{
		return new GreedTierUpMessage(buffer.m_130242_(), buffer.m_130242_(), buffer.readBoolean());
	}

	public static void handle(GreedTierUpMessage message, Supplier<NetworkEvent.Context> contextSupplier)
	{
		NetworkEvent.Context context = contextSupplier.get();
		// Display is queued on the context's work queue, and the packet is marked handled at once.
		context.enqueueWork(() -> showOverlay(message));
		context.setPacketHandled(true);
	}

	@OnlyIn(Dist.CLIENT)
	private static void showOverlay(GreedTierUpMessage message)
	{
		GreedBannerOverlay.showTierUp(message.tier, message.timeRewardTicks, message.firstTierUp);
	}
}
