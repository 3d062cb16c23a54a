/*
 * A suppressor-zone block entity for the dehammerizer; its static check asks whether such an
 * entity is active near a given entity's position, passing along the block's DEACTIVATED property.
 */
package selnenor.vault.block.entity;

import selnenor.vault.block.DehammerizerBlock;
import selnenor.vault.init.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

public class DehammerizerTileEntity extends SuppressorZoneBlockEntity {
    public DehammerizerTileEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.DEHAMMERIZER_TILE_ENTITY, pos, state);
    }

    public static boolean hasDehammerizerAround(Entity entity) {
        return isActiveAround(entity.m_183503_(), entity.m_142538_(),
                ModBlocks.DEHAMMERIZER_TILE_ENTITY, DehammerizerBlock.DEACTIVATED);
    }
}
