package selnenor.vault.core.world.processor.tile;

public class WeightedTileProcessor extends TargetTileProcessor<WeightedTileProcessor> {
}
