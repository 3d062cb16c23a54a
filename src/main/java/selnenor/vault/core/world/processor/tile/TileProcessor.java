/*
 * Base of the tile processors, plus static factories. of adapts a function into a processor, and
 * the others build translate, rotate and mirror processors from a BlockPos or from raw
 * coordinates.
 */
package selnenor.vault.core.world.processor.tile;

import selnenor.vault.core.world.data.tile.PartialTile;
import selnenor.vault.core.world.processor.Processor;
import selnenor.vault.core.world.processor.ProcessorContext;

import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

/**
 * Changes a tile on its way into the world; returning null drops the tile.
 */
public abstract class TileProcessor implements Processor<PartialTile> {

    @Override
    public abstract PartialTile process(PartialTile tile, ProcessorContext context);

    /**
     * The function's result is returned as is, so a function that returns null drops the tile.
     */
    public static TileProcessor of(BiFunction<PartialTile, ProcessorContext, PartialTile> function) {
        return new TileProcessor() {
            @Override
            public PartialTile process(PartialTile tile, ProcessorContext context) {
                return function.apply(tile, context);
            }
        };
    }

    public static TranslateTileProcessor translate(BlockPos offset) {
        return new TranslateTileProcessor(offset.m_123341_(), offset.m_123342_(), offset.m_123343_());
    }

    public static TranslateTileProcessor translate(int x, int y, int z) {
        return new TranslateTileProcessor(x, y, z);
    }

    /**
     * Only the pivot's x and z reach the processor; its y is ignored because the turn is about a
     * vertical axis.
     */
    public static RotateTileProcessor rotate(Rotation rotation, BlockPos pivot, boolean centered) {
        return new RotateTileProcessor(rotation, pivot.m_123341_(), pivot.m_123343_(), centered);
    }

    /**
     * As with rotate, the pivot's y is dropped.
     */
    public static MirrorTileProcessor mirror(Mirror mirror, BlockPos pivot, boolean centered) {
        return new MirrorTileProcessor(mirror, pivot.m_123341_(), pivot.m_123343_(), centered);
    }
}
