/*
 * Appends nothing when GearSealDeals.describe returns no deals. Otherwise it adds the header, then
 * one line per deal, indented two spaces and coloured LINE_RGB, in the order describe returns
 * them.
 */
package selnenor.vault.gear.tooltip;

import selnenor.vault.gear.modification.GearSealDeals;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.item.ItemStack;

/**
 * Renders an item's seal deals under a "Bribed by Mr Greedy" header.
 */
public final class SealDealTooltipLines {

	/**
	 * Shared colour for every deal line; the header uses its own literal colour.
	 */
	private static final int LINE_RGB = 0xFFE58A;

	private SealDealTooltipLines() {
	}

	public static void add(ItemStack stack, List<Component> tooltip) {
		List<String> deals = GearSealDeals.describe(stack);
		if (deals.isEmpty()) {
			return;
		}

		tooltip.add(new TextComponent("Bribed by Mr Greedy").m_6270_(Style.f_131099_.m_178520_(0xFCBA03)));
		for (String deal : deals) {
			tooltip.add(new TextComponent("  " + deal).m_6270_(Style.f_131099_.m_178520_(LINE_RGB)));
		}
	}
}
