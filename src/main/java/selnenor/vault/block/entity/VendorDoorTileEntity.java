package selnenor.vault.block.entity;

import selnenor.vault.init.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The vendor room's door; it keeps the treasure door's record of the room behind it.
 */
public class VendorDoorTileEntity extends TreasureDoorTileEntity {
    public VendorDoorTileEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.VENDOR_DOOR_TILE_ENTITY, pos, state);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, VendorDoorTileEntity tile) {
        TreasureDoorTileEntity.tick(level, pos, state, tile);
    }
}
