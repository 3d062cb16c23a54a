/*
 * Joins the currency-stock and stash-station menu contracts for a card-upgrade station. It adds
 * two helpers that total card juice, one from a carried-item scan and one from the player's
 * inventory slots, and a queue that returns received upgrade results in arrival order.
 */
package selnenor.vault.container.spi;

import selnenor.vault.core.card.CardUpgradeResult;
import selnenor.vault.init.ModItems;
import selnenor.vault.util.InventoryUtil;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.entity.player.Player;

/**
 * A currency-stock menu of a card-upgrade station that buffers the upgrade results it receives.
 */
public interface CardUpgradeMenu extends CurrencyStockMenu, StashStationMenu {

	int STOCK_REFRESH_TICKS = 10;

	Results getUpgradeResults();

	/**
	 * Sums the stack sizes of each scanned entry whose item is card juice, in a long so large
	 * totals don't wrap before the cap.
	 */
	static int countCarriedJuice(List<InventoryUtil.ItemAccess> carried) {
		long count = 0;

		for (InventoryUtil.ItemAccess access : carried) {
			if (access.getItem() == ModItems.CARD_JUICE) {
				count += access.getStack().m_41613_();
			}
		}

		return (int) Math.min(Integer.MAX_VALUE, count);
	}

	/**
	 * Counts the card juice in the player's inventory slots only, capped at {@link Integer#MAX_VALUE}.
	 */
	static int countInventoryJuice(Player player) {
		long count = 0;

		for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
			if (player.m_150109_().m_8020_(slot).m_150930_(ModItems.CARD_JUICE)) {
				count += player.m_150109_().m_8020_(slot).m_41613_();
			}
		}

		return (int) Math.min(Integer.MAX_VALUE, count);
	}

	/**
	 * Results come out first in, first out; poll returns null once the queue is empty.
	 */
	final class Results {
		private final Deque<CardUpgradeResult> received = new ArrayDeque<>();

		public void add(CardUpgradeResult result) {
			this.received.add(result);
		}

		@Nullable
		public CardUpgradeResult poll() {
			return this.received.poll();
		}
	}
}
