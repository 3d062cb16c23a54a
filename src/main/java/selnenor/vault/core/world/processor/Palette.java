package selnenor.vault.core.world.processor;

import selnenor.vault.core.world.data.tile.PartialTile;
import selnenor.vault.core.world.processor.decorator.PaletteDecorator;
import selnenor.vault.core.world.processor.tile.TileProcessor;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A named list of tile processors applied in order (and decorators bound to the placement that
 * uses the palette).
 */
public class Palette {

    private final List<TileProcessor> tileProcessors = new ArrayList<>();
    private final List<PaletteDecorator> decorators = new ArrayList<>();

    public List<TileProcessor> getTileProcessors() {
        return this.tileProcessors;
    }

    public List<PaletteDecorator> getDecorators() {
        return this.decorators;
    }

    public Palette addProcessor(TileProcessor processor) {
        this.tileProcessors.add(processor);
        return this;
    }

    public Palette addDecorator(PaletteDecorator decorator) {
        this.decorators.add(decorator);
        return this;
    }

    /**
     * Runs the tile through every processor; null once a processor drops it.
     */
    @Nullable
    public PartialTile process(PartialTile tile, ProcessorContext context) {
        for (TileProcessor processor : this.tileProcessors) {
            if (tile == null) {
                return null;
            }

            tile = processor.process(tile, context);
        }

        return tile;
    }
}
