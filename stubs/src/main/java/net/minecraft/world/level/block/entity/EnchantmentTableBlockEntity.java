// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.block.entity.EnchantmentTableBlockEntity (only what the mod uses).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class EnchantmentTableBlockEntity extends BlockEntity {
    public int f_58957_;

    /**
     * The game's public constructor takes only position and state and sets the type itself; this
     * stub takes the type from the caller.
     */
    protected EnchantmentTableBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
