package selnenor.vault.core.world.loot;

public class LootPool {
}
