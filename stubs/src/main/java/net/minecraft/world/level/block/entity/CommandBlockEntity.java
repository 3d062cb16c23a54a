// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.block.entity.CommandBlockEntity (only what the mod uses).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class CommandBlockEntity extends BlockEntity {
    public CommandBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.f_58920_, pos, state);
    }
}
