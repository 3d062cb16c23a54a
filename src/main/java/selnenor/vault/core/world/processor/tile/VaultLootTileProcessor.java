package selnenor.vault.core.world.processor.tile;

public class VaultLootTileProcessor extends TargetTileProcessor<VaultLootTileProcessor> {
}
