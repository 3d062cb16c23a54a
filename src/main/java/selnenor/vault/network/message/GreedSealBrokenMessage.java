/*
 * Carries the seal-break announcement from server to client as two strings, a color and a room
 * count. On the client it builds the two banner lines and passes them to
 * GreedBannerOverlay.showAddedToCache under the title "Seal Broken!".
 */
package selnenor.vault.network.message;

import selnenor.vault.client.gui.overlay.GreedBannerOverlay;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * A player has broken a seal - shows a banner with the theme name in its color and a line
 * naming the breaker and the number of rooms opened.
 */
public class GreedSealBrokenMessage
{
	/**
	 * Same value as the hint color of the chest-opened banner, so both banners draw their hint
	 * line in one color.
	 */
	private static final int HINT_RGB = 0xE8D9A8;

	private final String themeName;
	/**
	 * Packed RGB applied to the theme name; it is written as a full int, so any value comes back
	 * unchanged.
	 */
	private final int themeColor;
	private final String breakerName;
	private final int roomCount;

	public GreedSealBrokenMessage(String themeName, int themeColor, String breakerName, int roomCount)
	{
		this.themeName = themeName;
		this.themeColor = themeColor;
		this.breakerName = breakerName;
		this.roomCount = roomCount;
	}

	public static void encode(GreedSealBrokenMessage message, FriendlyByteBuf buffer)
	{
		// The order string, int, string, count must match decode. Swapping the two string reads
		// would put the breaker name on the theme line.
		buffer.m_130070_(message.themeName);
		buffer.writeInt(message.themeColor);
		buffer.m_130070_(message.breakerName);
		buffer.m_130130_(message.roomCount);
	}

	public static GreedSealBrokenMessage decode(FriendlyByteBuf buffer)
	{
		return new GreedSealBrokenMessage(buffer.m_130277_(), buffer.readInt(),
			buffer.m_130277_(), buffer.m_130242_());
	}

	public static void handle(GreedSealBrokenMessage message, Supplier<NetworkEvent.Context> contextSupplier)
	{
		NetworkEvent.Context context = contextSupplier.get();
		// Banner building is deferred to the work queue, and the packet is marked handled at once.
		context.enqueueWork(() -> showBanner(message));
		context.setPacketHandled(true);
	}

	@OnlyIn(Dist.CLIENT)
	private static void showBanner(GreedSealBrokenMessage message)
	{
		Component themeLine = new TextComponent(message.themeName)
			.m_130938_(style -> style.m_178520_(message.themeColor));
		// With a roomCount of 3, the line reads the breaker's name followed by " opened 3 rooms".
		Component hintLine = new TextComponent(message.breakerName + " opened " + message.roomCount + " rooms")
			.m_130938_(style -> style.m_178520_(HINT_RGB));
		GreedBannerOverlay.showAddedToCache("Seal Broken!", themeLine, hintLine);
	}
}
