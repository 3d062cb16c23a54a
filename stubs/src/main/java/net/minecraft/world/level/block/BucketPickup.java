// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.block.BucketPickup (only what the mod uses).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public interface BucketPickup {
    ItemStack m_142598_(LevelAccessor level, BlockPos pos, BlockState state);
}
