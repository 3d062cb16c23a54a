package selnenor.vault.core.world.loot.generator;

public class LootTableGenerator {
}
