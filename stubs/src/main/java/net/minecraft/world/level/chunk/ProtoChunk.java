// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.chunk.ProtoChunk (only what the mod uses).
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

import javax.annotation.Nullable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A chunk being generated: holds its own block states and block entities. */
public class ProtoChunk extends ChunkAccess {
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private ChunkStatus status = ChunkStatus.f_62314_;
    private final List<BlockPos> lights = new ArrayList<>();

    public ProtoChunk(ChunkPos pos, LevelHeightAccessor heightAccessor) {
        super(pos, new UpgradeData(), heightAccessor, null, 0L, null, null);
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        BlockState state = this.blocks.get(pos);
        // Unset positions give air even above or below the build height, unlike Minecraft, which
        // gives void air there.
        return state == null ? Blocks.f_50016_.m_49966_() : state;
    }

    @Override
    public FluidState m_6425_(BlockPos pos) {
        return this.m_8055_(pos).m_60819_();
    }

    @Nullable
    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return this.f_187610_.get(pos);
    }

    @Nullable
    @Override
    public BlockState m_6978_(BlockPos pos, BlockState state, boolean isMoving) {
        // No build-height check here, unlike Minecraft, which writes nothing and returns void air
        // for a y outside it.
        BlockPos at = pos.m_7949_();
        BlockState old = this.m_8055_(at);
        if (state.m_60795_()) {
            this.blocks.remove(at);
        } else {
            this.blocks.put(at, state);
        }
        if (old.m_155947_() && old.m_60734_() != state.m_60734_()) {
            this.f_187610_.remove(at);
        }
        this.m_8092_(true);
        return old;
    }

    @Override
    protected BlockState setStateRaw(BlockPos pos, BlockState state) {
        BlockPos at = pos.m_7949_();
        BlockState old = this.m_8055_(at);
        if (state.m_60795_()) {
            this.blocks.remove(at);
        } else {
            this.blocks.put(at, state);
        }
        this.m_8092_(true);
        return old;
    }

    @Override
    public void m_142169_(BlockEntity blockEntity) {
        this.f_187610_.put(blockEntity.m_58899_(), blockEntity);
    }

    @Override
    public void m_8114_(BlockPos pos) {
        this.f_187610_.remove(pos);
    }

    @Override
    public Set<BlockPos> m_5928_() {
        Set<BlockPos> positions = new HashSet<>(this.f_187609_.keySet());
        positions.addAll(this.f_187610_.keySet());
        return positions;
    }

    @Override
    public ChunkStatus m_6415_() {
        return this.status;
    }

    public void m_7150_(ChunkStatus status) {
        this.status = status;
    }
}
