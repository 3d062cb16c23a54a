// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.chunk.LevelChunk (only what the mod uses).
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

import javax.annotation.Nullable;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** A 16-wide column of a Level: reads and writes go to the level's own block and block-entity storage. */
public class LevelChunk extends ChunkAccess {
    final Level f_62776_;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, new UpgradeData(), level, null, 0L, null, null);
        this.f_62776_ = level;
    }

    public Level m_62953_() {
        return this.f_62776_;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        // A position outside this chunk's x and z gives air, unlike Minecraft, which masks x and z
        // to the chunk's own columns.
        return this.contains(pos) ? this.f_62776_.m_8055_(pos) : Blocks.f_50016_.m_49966_();
    }

    @Override
    public FluidState m_6425_(BlockPos pos) {
        return this.m_8055_(pos).m_60819_();
    }

    @Nullable
    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return this.contains(pos) ? this.f_62776_.m_7702_(pos) : null;
    }

    @Nullable
    @Override
    public BlockState m_6978_(BlockPos pos, BlockState state, boolean isMoving) {
        BlockState old = this.f_62776_.m_8055_(pos);
        if (old == state) {
            return null;
        }
        // Writes go through the level's setBlock with flags 16, or 64 | 16 when moving, unlike
        // Minecraft, where the chunk writes its own sections.
        this.f_62776_.m_7731_(pos, state, isMoving ? 64 | 16 : 16);
        this.m_8092_(true);
        return old;
    }

    @Override
    protected BlockState setStateRaw(BlockPos pos, BlockState state) {
        this.m_8092_(true);
        return this.f_62776_.setBlockStateInChunk(pos, state);
    }

    @Override
    public void m_142169_(BlockEntity blockEntity) {
        this.f_62776_.m_151523_(blockEntity);
    }

    @Override
    public void m_8114_(BlockPos pos) {
        this.f_62776_.m_46747_(pos);
    }

    @Override
    public Set<BlockPos> m_5928_() {
        return new HashSet<>(this.m_62954_().keySet());
    }

    public Map<BlockPos, BlockEntity> m_62954_() {
        Map<BlockPos, BlockEntity> map = new LinkedHashMap<>();
        for (BlockEntity blockEntity : this.f_62776_.blockEntities()) {
            if (this.contains(blockEntity.m_58899_())) {
                map.put(blockEntity.m_58899_(), blockEntity);
            }
        }
        return map;
    }

    /** updateBlockEntityTicker: the level keeps the tickers of its block entities */
    private <T extends BlockEntity> void updateBlockEntityTicker(T blockEntity) {
        this.f_62776_.updateTicker(blockEntity);
    }

    /** isInLevel: the stand-in's chunks are loaded in their level from the start */
    private boolean isInLevel() {
        return true;
    }

    @Override
    public ChunkStatus m_6415_() {
        return ChunkStatus.f_62326_;
    }
}
