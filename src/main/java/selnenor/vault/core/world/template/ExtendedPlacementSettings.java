package selnenor.vault.core.world.template;

import selnenor.vault.core.world.processor.tile.TileProcessor;

/**
 * Allows adding a processor ahead of the others
 */
public interface ExtendedPlacementSettings {
    /**
     * The processor goes ahead of any already added, whatever order those were added in.
     */
    void addProcessorAtBeginning(TileProcessor processor);
}
