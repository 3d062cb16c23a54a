package selnenor.vault.core.world.loot.entry;

public class ItemLootEntry {
}
