package selnenor.vault.container.spi;

import selnenor.vault.init.ModBlocks;
import selnenor.vault.item.modification.ReforgeTagModificationFocus;
import selnenor.vault.stash.StashCatalogue;
import selnenor.vault.util.CoinDefinition;
import selnenor.vault.util.InventoryUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * A menu holding a stock of how many of each crafting material the player holds, keyed by
 * {@link #stockKey(ItemStack)}, plus the bronze-denominated value of the player's coins.
 */
public interface CurrencyStockMenu {

	void receiveStock(Map<String, Integer> stock);

	Map<String, Integer> getStock();

	default int getStockOf(Item material) {
		return this.getStock().getOrDefault(stockKey(material), 0);
	}

	default int getStockOf(ItemStack material) {
		return this.getStock().getOrDefault(stockKey(material), 0);
	}

	/** The bronze-denominated value of the player's coins. */
	default long bronzeValue() {
		// The bronze value is stored in the same map as material counts, under the bronze key, and
		// is 0 when absent.
		return this.getStock().getOrDefault(bronzeValueKey(), 0);
	}

	/** How many of this cost the stock covers - coins at the bronze unit. */
	default long countForCost(ItemStack cost) {
		Optional<CoinDefinition> coin = CoinDefinition.getCoinDefinition(cost.m_41720_());

		if (coin.isPresent()) {
			// Math.max keeps a zero coin value from dividing by zero. For example, 450 bronze
			// against a coin worth 100 covers 4, and the remainder is dropped.
			return this.bronzeValue() / Math.max(1, coin.get().coinValue);
		}

		// Non-coin costs use the stack-aware key, so a modification focus is counted under its
		// facet key.
		return this.getStockOf(cost);
	}

	static String bronzeValueKey() {
		return stockKey(ModBlocks.VAULT_BRONZE);
	}

	static void putBronzeValue(Map<String, Integer> stock, List<InventoryUtil.ItemAccess> carried) {
		// Capped because the stock map holds ints while the bronze total is a long.
		stock.put(bronzeValueKey(), (int) Math.min(Integer.MAX_VALUE, CoinDefinition.totalBronzeValue(carried)));
	}

	/** The stock key of a material: its registry name. */
	static String stockKey(Item material) {
		// An unregistered item throws here rather than yielding a "null" key.
		return Objects.requireNonNull(material.getRegistryName()).toString();
	}

	/**
	 * The stock key of a material stack - {@link #stockKey(Item)} for plain items, the catalogue's
	 * facet key for a modification focus carrying a "modTag".
	 */
	static String stockKey(ItemStack material) {
		if (material.m_41720_() instanceof ReforgeTagModificationFocus) {
			CompoundTag tag = material.m_41783_();
			// A missing tag or "modTag" reads as empty and falls back to the plain item key.
			String modTag = tag == null ? "" : tag.m_128461_("modTag");

			if (!modTag.isEmpty()) {
				return StashCatalogue.get().facetKey(modTag);
			}
		}

		return stockKey(material.m_41720_());
	}

	/** Counts the player's stock of the given materials from a fresh inventory scan. */
	static Map<String, Integer> countStock(ServerPlayer player, List<ItemStack> materials) {
		return countStock(player, InventoryUtil.findAllItems(player), materials);
	}

	/** Counts the player's stock of the given materials from an existing inventory scan. */
	static Map<String, Integer> countStock(ServerPlayer player, List<InventoryUtil.ItemAccess> carried, List<ItemStack> materials) {
		// counts is read by index, so it must line up with materials.
		List<Integer> counts = InventoryUtil.countCraftingMatches(player, carried, materials);
		Map<String, Integer> stock = new HashMap<>();

		for (int i = 0; i < materials.size(); i++) {
			// Materials that share a key have their counts summed rather than overwritten.
			stock.merge(stockKey(materials.get(i)), counts.get(i), Integer::sum);
		}

		return stock;
	}
}
