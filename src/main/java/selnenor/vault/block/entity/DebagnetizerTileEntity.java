package selnenor.vault.block.entity;

import selnenor.vault.init.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Marks a debagnetizer's zone; DebagnetizerBlock.isInRange finds the loaded ones through
 * SuppressorZoneBlockEntity.
 */
public class DebagnetizerTileEntity extends SuppressorZoneBlockEntity {
    public DebagnetizerTileEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.DEBAGNETIZER_TILE_ENTITY, pos, state);
    }
}
