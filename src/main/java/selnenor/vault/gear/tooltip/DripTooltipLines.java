/*
 * Appends drip lines to a gear tooltip in a fixed order: the level summary, then the worn total,
 * then the Mr Greedy spark chance. The GearTooltipViewer supplies the shift state, the player, the
 * greed tree and whether live client colours apply, so the same code serves client and snapshot
 * tooltips. Every percentage goes through percent, which rounds to a whole number.
 */
package selnenor.vault.gear.tooltip;

import selnenor.vault.client.render.drip.DripNameText;
import selnenor.vault.gear.VaultGearType;
import selnenor.vault.gear.drip.DripLevel;
import selnenor.vault.gear.drip.DripPower;
import selnenor.vault.gear.drip.DripSpark;
import selnenor.vault.greed.GreedTree;
import selnenor.vault.greed.tree.GreedTreeEffects;
import selnenor.vault.init.ModGearAttributes;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Renders the Drip block of the gear tooltip.
 *
 * <p>The drip line is always shown for gear with drip; the worn-total line and the Mr Greedy
 * spark chance are shown only while shift is held.
 */
public final class DripTooltipLines {

	private DripTooltipLines() {
	}

	public static void add(ItemStack stack, List<Component> tooltip, GearTooltipViewer viewer) {
		boolean detailed = viewer.shiftDown();
		VaultGearType gearType = DripPower.dripGearType(stack);
		// Stacks with no drip gear type get no lines at all, not even the spark line.
		if (gearType == null) {
			return;
		}

		int dripLevel = DripLevel.get(stack);
		boolean held = DripPower.isHeldType(gearType);
		if (dripLevel > 0) {
			// Held gear states its damage bonus at this level; worn gear states its own damage
			// reduction.
			String summary = held
					? percent(DripPower.heldDamageBonus(dripLevel)) + " more damage while held"
					: percent(DripPower.wornDamageReduction(dripLevel)) + " less damage taken while worn";
			// Outside the live client view the level colour falls back to a fixed gold.
			int dripRgb = viewer.liveClientView() ? DripNameText.levelRgb(dripLevel) : 0xFCBA03;
			tooltip.add(new TextComponent("Drip +" + dripLevel).m_6270_(Style.f_131099_.m_178520_(dripRgb))
					.m_7220_(new TextComponent(": " + summary).m_130940_(ChatFormatting.GRAY)));
		}

		// Held gear never gets the worn-total line, and neither does worn gear at level zero.
		if (detailed && dripLevel > 0 && !held) {
			addWornTotalLine(tooltip, viewer.player());
		}

		// The spark line can show at level zero, but it needs a greed tree with a tier above zero.
		// At level zero the wording has no -1 fallback.
		if (detailed && DripSpark.canTakeSpark(stack) && hasGreedTier(viewer.greedTree())) {
			float learnedChance = learnedDripChance(viewer.greedTree());
			MutableComponent line = new TextComponent("Next spark at Mr Greedy: "
					+ percent(DripSpark.successChance(dripLevel, learnedChance))
					+ (dripLevel > 0 ? " to rise, else -1" : " to rise"));
			// A learned chance of zero, as with a null tree, leaves out the bonus suffix.
			if (learnedChance > 0.0F) {
				line.m_130946_(" (Drip Chance +" + percent(learnedChance) + ")");
			}
			tooltip.add(line.m_130940_(ChatFormatting.DARK_GRAY));
		}
	}

	/** Sums the drip levels of everything the player wears and shows the combined reduction. */
	private static void addWornTotalLine(List<Component> tooltip, @Nullable Player player) {
		if (player == null) {
			return;
		}
		int totalWornLevels = DripPower.wornLevelTotal(player.m_6168_());
		if (totalWornLevels <= 0) {
			return;
		}
		tooltip.add(new TextComponent("All worn Drip +" + totalWornLevels + ": "
				+ percent(DripPower.wornDamageReduction(totalWornLevels)) + " less damage taken")
				.m_130940_(ChatFormatting.DARK_GRAY));
	}

	private static boolean hasGreedTier(@Nullable GreedTree greedTree) {
		return greedTree != null && greedTree.getGreedTier() > 0;
	}

	private static float learnedDripChance(@Nullable GreedTree greedTree) {
		return greedTree == null ? 0.0F : GreedTreeEffects.sumLearnedFloat(greedTree, ModGearAttributes.GREED_DRIP_CHANCE);
	}

	/**
	 * Rounds to a whole percent; for example, 0.125 gives 12.5, which rounds to 13%.
	 */
	private static String percent(float share) {
		return Math.round(share * 100.0F) + "%";
	}
}
