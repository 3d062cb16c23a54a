package selnenor.vault.core.world.processor.tile;

import selnenor.vault.core.world.data.tile.PartialBlockState;
import selnenor.vault.core.world.data.tile.PartialTile;
import selnenor.vault.core.world.processor.ProcessorContext;
import selnenor.vault.core.world.storage.BlockCuboid;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Rotation;

/**
 * Turns every tile about a vertical axis through the pivot (the middle of the pivot block when
 * centered, its lower corner otherwise), together with the direction its block faces.
 */
public class RotateTileProcessor extends TileProcessor {

    private final Rotation rotation;
    private final BlockPos pivot;
    private final boolean centered;

    public RotateTileProcessor(Rotation rotation, int pivotX, int pivotZ, boolean centered) {
        this.rotation = rotation;
        this.pivot = new BlockPos(pivotX, 0, pivotZ);
        this.centered = centered;
    }

    public BlockPos transform(BlockPos pos) {
        return BlockCuboid.rotate(pos, this.rotation, this.pivot, this.centered);
    }

    @Override
    public PartialTile process(PartialTile tile, ProcessorContext context) {
        if (tile.getPos() != null) {
            tile.setPos(this.transform(tile.getPos()));
        }

        tile.getState().asWhole().ifPresent(state -> tile.setState(PartialBlockState.of(state.m_60717_(this.rotation))));
        return tile;
    }
}
