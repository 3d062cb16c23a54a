package selnenor.vault.core.world.processor.tile;

import selnenor.vault.core.util.WeightedList;
import selnenor.vault.core.world.data.tile.PartialTile;
import selnenor.vault.core.world.processor.ProcessorContext;

/**
 * Fills each targeted tile with one output tile drawn by weight (the output's block replaces the
 * tile's, its properties and NBT are laid over the tile's).
 */
public class WeightedTileProcessor extends TargetTileProcessor<WeightedTileProcessor> {

    protected final WeightedList<PartialTile> output = new WeightedList<>();

    public WeightedList<PartialTile> getOutput() {
        return this.output;
    }

    public WeightedTileProcessor into(PartialTile tile, double weight) {
        this.output.add(tile, weight);
        return this;
    }

    @Override
    public PartialTile process(PartialTile tile, ProcessorContext context) {
        if (this.predicate.test(tile)) {
            this.output.getRandom(context.getRandom(tile.getPos())).ifPresent(result -> result.fillInto(tile));
        }

        return tile;
    }
}
