// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.block.entity.TheEndPortalBlockEntity (only what the mod uses).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class TheEndPortalBlockEntity extends BlockEntity {
    protected TheEndPortalBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public TheEndPortalBlockEntity(BlockPos pos, BlockState state) {
        this(BlockEntityType.f_58926_, pos, state);
    }
}
