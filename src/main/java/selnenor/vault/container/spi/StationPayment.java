/*
 * Works out how many times a player can pay a station's crafting costs, and takes that payment.
 * Coins are split out of the costs and compared by total bronze value, while other materials are
 * counted per item. affordableTimes reads a menu's cached stock and affordableTimesNow rescans the
 * inventory, and both hand the counts to timesPayable. When m_7500_ is true the player gets
 * Integer.MAX_VALUE and pay removes nothing.
 */
package selnenor.vault.container.spi;

import selnenor.vault.util.CoinDefinition;
import selnenor.vault.util.InventoryUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Affordability and payment of station crafting costs, with coins counted by bronze value.
 */
public final class StationPayment {

	private StationPayment() {
	}

	/** Crafts the player can pay for according to the menu's stock - coins by bronze VALUE, not stack count. */
	public static int affordableTimes(Player player, CurrencyStockMenu stock, List<ItemStack> costs) {
		if (player.m_7500_()) {
			return Integer.MAX_VALUE;
		}

		List<ItemStack> materials = CoinDefinition.withoutCoins(costs);
		List<Integer> counts = new ArrayList<>(materials.size());
		materials.forEach(material -> counts.add(stock.getStockOf(material)));
		return timesPayable(materials, counts, stock.bronzeValue(), CoinDefinition.bronzeValueOf(costs));
	}

	/** Crafts the player can pay for, recounted from the live inventory. */
	public static int affordableTimesNow(ServerPlayer player, List<ItemStack> costs) {
		if (player.m_7500_()) {
			return Integer.MAX_VALUE;
		}

		List<ItemStack> materials = CoinDefinition.withoutCoins(costs);
		List<InventoryUtil.ItemAccess> carried = InventoryUtil.findAllItems(player);
		List<Integer> counts = InventoryUtil.countCraftingMatches(player, carried, materials);
		return timesPayable(materials, counts, CoinDefinition.totalBronzeValue(carried),
			CoinDefinition.bronzeValueOf(costs));
	}

	/**
	 * Rechecks against the live inventory, so a stale menu stock can't start a partial payment.
	 * Each material is scaled by times, so 2 iron per craft at times 3 takes 6. The list is
	 * consumed with true, then with false, before coins worth the bronze cost times times are
	 * paid.
	 */
	public static boolean pay(ServerPlayer player, List<ItemStack> costs, int times) {
		if (times <= 0 || affordableTimesNow(player, costs) < times) {
			return false;
		}

		if (player.m_7500_()) {
			return true;
		}

		List<ItemStack> scaledMaterials = new ArrayList<>();

		for (ItemStack material : CoinDefinition.withoutCoins(costs)) {
			ItemStack scaled = material.m_41777_();
			scaled.m_41764_(material.m_41613_() * times);
			scaledMaterials.add(scaled);
		}

		return InventoryUtil.consumeInputs(scaledMaterials, player.m_150109_(), true)
			&& InventoryUtil.consumeInputs(scaledMaterials, player.m_150109_(), false)
			&& CoinDefinition.payBronzeValue(player, InventoryUtil.findAllItems(player), CoinDefinition.bronzeValueOf(costs) * times);
	}

	/**
	 * Takes the smallest held/required quotient over materials with a positive size, then the coin
	 * quotient when coins cost anything. For example, 7 held at 2 per craft gives 3, and 50 bronze
	 * at 20 per craft gives 2, so the result is 2. With no positive cost it stays
	 * Integer.MAX_VALUE.
	 */
	private static int timesPayable(List<ItemStack> materials, List<Integer> counts, long bronzeHeld, long bronzeCost) {
		long times = Integer.MAX_VALUE;

		for (int i = 0; i < materials.size(); i++) {
			if (materials.get(i).m_41613_() > 0) {
				times = Math.min(times, counts.get(i) / materials.get(i).m_41613_());
			}
		}

		if (bronzeCost > 0) {
			times = Math.min(times, bronzeHeld / bronzeCost);
		}

		return (int) times;
	}
}
