package selnenor.vault.core.world.processor.tile;

import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.core.world.data.tile.PartialTile;
import selnenor.vault.core.world.processor.ProcessorContext;

/**
 * Each targeted tile succeeds with the given probability and is filled with a tile drawn from the
 * success outputs, or else from the failure outputs.
 */
public class BernoulliWeightedTileProcessor extends TargetTileProcessor<BernoulliWeightedTileProcessor> {

    public double probability;
    public final WeightedList<PartialTile> success = new WeightedList<>();
    public final WeightedList<PartialTile> failure = new WeightedList<>();

    @Override
    public PartialTile process(PartialTile tile, ProcessorContext context) {
        if (this.predicate.test(tile)) {
            RandomSource random = context.getRandom(tile.getPos());
            WeightedList<PartialTile> outputs = random.nextDouble() < this.probability ? this.success : this.failure;
            outputs.getRandom(random).ifPresent(result -> result.fillInto(tile));
        }

        return tile;
    }
}
