package selnenor.vault.core.world.processor.tile;

public class BernoulliWeightedTileProcessor extends TargetTileProcessor<BernoulliWeightedTileProcessor> {
}
