// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.chunk.ChunkAccess (only what the mod uses).
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.blending.BlendingData;

import net.minecraft.nbt.CompoundTag;

import javax.annotation.Nullable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos f_187604_;
    protected final LevelHeightAccessor f_187611_;
    private boolean unsaved;
    protected final Map<BlockPos, CompoundTag> f_187609_ = new HashMap<>();
    protected final Map<BlockPos, BlockEntity> f_187610_ = new HashMap<>();

    public ChunkAccess(ChunkPos pos, UpgradeData upgradeData, LevelHeightAccessor heightAccessor, Registry<Biome> biomes, long inhabitedTime,
                       @Nullable LevelChunkSection[] sections, @Nullable BlendingData blendingData) {
        // The upgrade data, biomes, inhabited time, sections and blending data are ignored, unlike
        // Minecraft, which keeps its own section array and fills any missing section.
        this.f_187604_ = pos;
        this.f_187611_ = heightAccessor;
    }

    public ChunkPos m_7697_() {
        return this.f_187604_;
    }

    /** The sections from the lowest build height up, as views over this chunk's storage. */
    public LevelChunkSection[] m_7103_() {
        LevelChunkSection[] sections = new LevelChunkSection[this.m_151559_()];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = this.m_183278_(i);
        }
        return sections;
    }

    public LevelChunkSection m_183278_(int index) {
        // A new section view is made on every call, unlike Minecraft, which returns the same
        // stored section object.
        return new LevelChunkSection(this, (this.m_151560_() + index) << 4);
    }

    public int m_151564_(int y) {
        return (y >> 4) - this.m_151560_();
    }

    /** A plain write of one state (no updates, no block entities); returns the state that was there. */
    protected abstract BlockState setStateRaw(BlockPos pos, BlockState state);

    @Nullable
    public abstract BlockState m_6978_(BlockPos pos, BlockState state, boolean isMoving);

    public abstract void m_142169_(BlockEntity blockEntity);

    public abstract void m_8114_(BlockPos pos);

    public abstract Set<BlockPos> m_5928_();

    public abstract ChunkStatus m_6415_();

    public int m_151559_() {
        return this.m_151561_() - this.m_151560_();
    }

    /** Keeps block-entity NBT for a position (from its x, y, z) until a block entity is made from it. */
    public void m_5604_(CompoundTag tag) {
        this.f_187609_.put(new BlockPos(tag.m_128451_("x"), tag.m_128451_("y"), tag.m_128451_("z")), tag);
    }

    @Nullable
    public CompoundTag m_8049_(BlockPos pos) {
        return this.f_187609_.get(pos);
    }

    public void m_8092_(boolean unsaved) {
        this.unsaved = unsaved;
    }

    public boolean m_6344_() {
        return this.unsaved;
    }

    @Override
    public int m_141937_() {
        return this.f_187611_.m_141937_();
    }

    @Override
    public int m_141928_() {
        return this.f_187611_.m_141928_();
    }

    protected boolean contains(BlockPos pos) {
        return pos.m_123341_() >> 4 == this.f_187604_.f_45578_ && pos.m_123343_() >> 4 == this.f_187604_.f_45579_;
    }
}
