package selnenor.vault.integration.jei.lootinfo;

import selnenor.vault.core.world.loot.LootSources;

import java.util.List;

import net.minecraft.world.item.Item;

// One page in a loot-info category: a loot source and a slice of the items it can give.
public record LootInfoPage(LootSources.Source source, List<Item> items) {
}
