package selnenor.vault.core.world.loot.generator;

public class TieredLootTableGenerator extends LootTableGenerator {
}
