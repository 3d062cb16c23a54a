package selnenor.vault.core.world.template;

import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.world.data.tile.PartialTile;
import selnenor.vault.core.world.processor.ProcessorContext;
import selnenor.vault.core.world.processor.decorator.PaletteDecorator;
import selnenor.vault.core.world.processor.tile.TileProcessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * How a template is placed: the tile processors run on every tile in order, the decorators of the
 * palettes in use, the processor context and the block update flags.
 */
public class PlacementSettings implements ExtendedPlacementSettings {

    /**
     * No processors, no vault: templates give their tiles as stored.
     */
    public static final PlacementSettings EMPTY = new PlacementSettings(new ProcessorContext(null, JavaRandom.ofInternal(0L)));

    private final ProcessorContext processorContext;
    private final List<TileProcessor> tileProcessors = new ArrayList<>();
    private final List<PaletteDecorator> decorators = new ArrayList<>();
    private final Set<Object> appliedConfigurators = Collections.newSetFromMap(new IdentityHashMap<>());
    private int flags = 3;
    @Nullable
    private volatile TileProcessor[] tileMapper;

    public PlacementSettings(ProcessorContext processorContext) {
        this.processorContext = processorContext;
    }

    public ProcessorContext getProcessorContext() {
        return this.processorContext;
    }

    public int getFlags() {
        return this.flags;
    }

    public PlacementSettings setFlags(int flags) {
        this.flags = flags;
        return this;
    }

    /**
     * The processors in order; changing the list directly must be followed by resetTileMapper.
     */
    public List<TileProcessor> getTileProcessors() {
        return this.tileProcessors;
    }

    public PlacementSettings addProcessor(TileProcessor processor) {
        this.tileProcessors.add(processor);
        this.resetTileMapper();
        return this;
    }

    /** Adds the palette's tile processors, in order, and its decorators. */
    public PlacementSettings addProcessor(selnenor.vault.core.world.processor.Palette palette) {
        palette.getTileProcessors().forEach(this::addProcessor);
        palette.getDecorators().forEach(this::addDecorator);
        return this;
    }

    @Override
    public void addProcessorAtBeginning(TileProcessor processor) {
        this.tileProcessors.add(0, processor);
        this.resetTileMapper();
    }

    public List<PaletteDecorator> getDecorators() {
        return this.decorators;
    }

    /**
     * Adds a copy of the decorator, bound to these settings.
     */
    public PlacementSettings addDecorator(PaletteDecorator decorator) {
        PaletteDecorator copy = decorator.copy();
        copy.bind(this);
        this.decorators.add(copy);
        return this;
    }

    /**
     * Forgets the processor chain taken from the list, so the next tile sees the list as it is now.
     */
    public void resetTileMapper() {
        this.tileMapper = null;
    }

    /**
     * Runs a copy of the tile through every processor; null once a processor drops it.
     */
    @Nullable
    public PartialTile process(PartialTile tile) {
        TileProcessor[] mapper = this.tileMapper;

        if (mapper == null) {
            synchronized (this) {
                mapper = this.tileMapper;

                if (mapper == null) {
                    mapper = this.tileProcessors.toArray(new TileProcessor[0]);
                    this.tileMapper = mapper;
                }
            }
        }

        PartialTile result = tile.copy();

        for (TileProcessor processor : mapper) {
            result = processor.process(result, this.processorContext);

            if (result == null) {
                return null;
            }
        }

        return result;
    }

    /**
     * Whether a piece's configuration is already in these settings.
     */
    public boolean hasApplied(Object configurator) {
        return this.appliedConfigurators.contains(configurator);
    }

    public void markApplied(Object configurator) {
        this.appliedConfigurators.add(configurator);
    }

    /**
     * The same context and flags with copies of the processor and decorator lists.
     */
    public PlacementSettings copy() {
        PlacementSettings copy = new PlacementSettings(this.processorContext);
        copy.flags = this.flags;
        copy.appliedConfigurators.addAll(this.appliedConfigurators);
        copy.tileProcessors.addAll(this.tileProcessors);
        copy.decorators.addAll(this.decorators);
        return copy;
    }
}
