// Stand-in for Forge 1.18.2: net.minecraftforge.common.util.BlockSnapshot (the block state at a position, taken
// before a change).
package net.minecraftforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public class BlockSnapshot {
    private final ResourceKey<Level> dim;
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState block;
    private final int flags;

    private BlockSnapshot(ResourceKey<Level> dim, LevelAccessor world, BlockPos pos, BlockState state, int flags) {
        this.dim = dim;
        this.level = world;
        this.pos = pos.m_7949_();
        this.block = state;
        this.flags = flags;
    }

    public static BlockSnapshot create(ResourceKey<Level> dim, LevelAccessor world, BlockPos pos) {
        return create(dim, world, pos, 3);
    }

    /**
     * Only the block state is taken here; Forge also saves the block entity's NBT with the
     * snapshot.
     */
    public static BlockSnapshot create(ResourceKey<Level> dim, LevelAccessor world, BlockPos pos, int flag) {
        return new BlockSnapshot(dim, world, pos, world.m_8055_(pos), flag);
    }

    public BlockState getCurrentBlock() {
        return this.level.m_8055_(this.pos);
    }

    public LevelAccessor getWorld() {
        return this.level;
    }

    public BlockState getReplacedBlock() {
        return this.block;
    }

    public ResourceKey<Level> getDimension() {
        return this.dim;
    }

    public BlockPos getPos() {
        return this.pos;
    }

    public int getFlag() {
        return this.flags;
    }
}
