package selnenor.vault.integration.jei.lootinfo;

import selnenor.vault.core.world.loot.LootSources;

import java.util.List;

import net.minecraft.world.item.Item;

// One page in the drop-source category: an item and the sources listed for it on this page.
public record LootWherePage(Item item, List<LootSources.Source> sources) {
}
