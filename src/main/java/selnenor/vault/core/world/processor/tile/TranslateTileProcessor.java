/*
 * Shifts each tile's position by the x, y and z given at construction and leaves its state alone.
 */
package selnenor.vault.core.world.processor.tile;

import selnenor.vault.core.world.data.tile.PartialTile;
import selnenor.vault.core.world.processor.ProcessorContext;

/**
 * Moves every tile by a fixed offset.
 */
public class TranslateTileProcessor extends TileProcessor {

    private final int x, y, z;

    public TranslateTileProcessor(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public PartialTile process(PartialTile tile, ProcessorContext context) {
        // A tile with no position passes through unchanged.
        if (tile.getPos() != null) {
            tile.setPos(tile.getPos().m_142082_(this.x, this.y, this.z));
        }

        return tile;
    }
}
