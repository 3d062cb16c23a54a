/*
 * Lets players hide tooltips on this mod's screens by holding Ctrl. hideTooltipWhileHeld cancels
 * the tooltip render event when the open screen's class sits under VaultMod's package and isHeld
 * reports the key. withHint wraps a tooltip supplier so its lines end with a grey hint pointing to
 * that key.
 */
package selnenor.vault.client.gui.tooltip;

import com.mojang.blaze3d.platform.InputConstants;

import selnenor.vault.VaultMod;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderTooltipEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Hides tooltips on the mod's screens while Ctrl is held.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class TooltipHideKey {

	/** Prefix matching classes in the package of `VaultMod` and its subpackages. */
	private static final String VAULT_SCREEN_PACKAGE_PREFIX = VaultMod.class.getPackageName() + ".";

	/**
	 * One shared line instance is appended to every hinted tooltip.
	 */
	private static final Component HINT_LINE = new TextComponent("Hold Ctrl to hide tooltip")
			.m_130940_(ChatFormatting.DARK_GRAY);

	private TooltipHideKey() {
	}

	/**
	 * @return Whether the tooltip key is currently held.
	 */
	public static boolean isHeld() {
		// The keys are polled from the window handle on every call rather than tracked through
		// events.
		long window = Minecraft.m_91087_().m_91268_().m_85439_();
		// 341 and 345 are the left and right control keys
		return InputConstants.m_84830_(window, 341)
				|| InputConstants.m_84830_(window, 345)
				|| Screen.m_96637_();
	}

	/**
	 * Appends the dim "Hold Ctrl to hide tooltip" hint line to the tooltip, so the key hiding it
	 * through `hideTooltipWhileHeld` is discoverable.
	 *
	 * @return A lazily built copy of the given tooltip with the hint line appended, or `null` when
	 *         the given provider is `null`.
	 */
	@Nullable
	public static Supplier<List<Component>> withHint(@Nullable Supplier<List<Component>> tooltip) {
		if (tooltip == null) {
			return null;
		}
		return () -> {
			// The wrapped list is copied on each call, so the hint never lands in the list the
			// original supplier returns and repeated calls never stack hints.
			List<Component> lines = new ArrayList<>(tooltip.get());
			lines.add(HINT_LINE);
			return lines;
		};
	}

	/**
	 * Cancels every tooltip rendered while one of the mod's screens is open and the key is held.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void hideTooltipWhileHeld(RenderTooltipEvent.Pre event) {
		// HIGHEST priority lets this cancel the event before lower priority listeners handle the
		// tooltip.
		if (isVaultScreenOpen() && isHeld()) {
			event.setCanceled(true);
		}
	}

	private static boolean isVaultScreenOpen() {
		Screen screen = Minecraft.m_91087_().f_91080_;
		// Only the class name is compared. The trailing dot in the prefix stops a package whose
		// name merely starts with the same letters from matching.
		return screen != null && screen.getClass().getName().startsWith(VAULT_SCREEN_PACKAGE_PREFIX);
	}

}
