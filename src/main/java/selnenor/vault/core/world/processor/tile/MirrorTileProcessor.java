/*
 * Reflects a tile's position and, when its state is whole, the state itself for one Mirror
 * setting. The transform depends only on the position and the four fields set at construction.
 * process never drops a tile.
 */
package selnenor.vault.core.world.processor.tile;

import selnenor.vault.core.world.data.tile.PartialBlockState;
import selnenor.vault.core.world.data.tile.PartialTile;
import selnenor.vault.core.world.processor.ProcessorContext;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Mirror;

/**
 * Mirrors every tile across a vertical plane through the pivot: LEFT_RIGHT flips z, FRONT_BACK
 * flips x. Centered mirrors about the middle of the pivot block, otherwise about its lower edge.
 */
public class MirrorTileProcessor extends TileProcessor {

    private final Mirror mirror;
    private final int pivotX;
    private final int pivotZ;
    private final boolean centered;

    public MirrorTileProcessor(Mirror mirror, int pivotX, int pivotZ, boolean centered) {
        this.mirror = mirror;
        this.pivotX = pivotX;
        this.pivotZ = pivotZ;
        this.centered = centered;
    }

    public BlockPos transform(BlockPos pos) {
        // With pivot 5 centered, z 7 maps to 3 and 5 stays at 5; uncentered, the extra -1 swaps 4
        // and 5, so 7 maps to 2.
        int shift = this.centered ? 0 : 1;

        return switch (this.mirror) {
            case LEFT_RIGHT -> new BlockPos(pos.m_123341_(), pos.m_123342_(), 2 * this.pivotZ - pos.m_123343_() - shift);
            case FRONT_BACK -> new BlockPos(2 * this.pivotX - pos.m_123341_() - shift, pos.m_123342_(), pos.m_123343_());
            // NONE leaves the position as it is.
            default -> pos;
        };
    }

    @Override
    public PartialTile process(PartialTile tile, ProcessorContext context) {
        // A tile with no position keeps it as null but still has its state mirrored.
        if (tile.getPos() != null) {
            tile.setPos(this.transform(tile.getPos()));
        }

        // Only a whole state is mirrored; a tile whose state asWhole yields nothing keeps its
        // state.
        tile.getState().asWhole().ifPresent(state -> tile.setState(PartialBlockState.of(state.m_60715_(this.mirror))));
        return tile;
    }
}
