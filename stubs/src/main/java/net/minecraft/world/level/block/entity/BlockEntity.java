// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.block.entity.BlockEntity (only what the mod uses).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.capabilities.CapabilityProvider;
import net.minecraftforge.registries.ForgeRegistries;

import javax.annotation.Nullable;

public abstract class BlockEntity extends CapabilityProvider<BlockEntity> {
    /** Forge: a render box that is never culled. */
    public static final AABB INFINITE_EXTENT_AABB = new AABB(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);

    private final BlockEntityType<?> type;
    @Nullable
    protected Level f_58857_;
    protected final BlockPos f_58858_;
    protected boolean f_58859_;
    private BlockState blockState;
    private CompoundTag persistentData;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(BlockEntity.class);
        this.type = type;
        this.f_58858_ = pos.m_7949_();
        this.blockState = state;
        this.gatherCapabilities();
    }

    @Nullable
    public Level m_58904_() {
        return this.f_58857_;
    }

    public void m_142339_(Level level) {
        this.f_58857_ = level;
    }

    public boolean m_58898_() {
        return this.f_58857_ != null;
    }

    public BlockPos m_58899_() {
        return this.f_58858_;
    }

    public BlockState m_58900_() {
        return this.blockState;
    }

    @Deprecated
    public void m_155250_(BlockState state) {
        this.blockState = state;
    }

    public BlockEntityType<?> m_58903_() {
        return this.type;
    }

    public void m_142466_(CompoundTag tag) {
        if (tag.m_128441_("ForgeData")) {
            this.persistentData = tag.m_128469_("ForgeData");
        }
        if (tag.m_128441_("ForgeCaps")) {
            this.deserializeCaps(tag.m_128469_("ForgeCaps"));
        }
    }

    protected void m_183515_(CompoundTag tag) {
        if (this.persistentData != null) {
            tag.m_128365_("ForgeData", this.persistentData.m_6426_());
        }
        CompoundTag caps = this.serializeCaps();
        if (caps != null) {
            tag.m_128365_("ForgeCaps", caps);
        }
    }

    public final CompoundTag m_187480_() {
        CompoundTag tag = new CompoundTag();
        this.m_183515_(tag);
        return tag;
    }

    public final CompoundTag m_187481_() {
        CompoundTag tag = this.m_187480_();
        this.saveId(tag);
        return tag;
    }

    public final CompoundTag m_187482_() {
        CompoundTag tag = this.m_187480_();
        this.saveId(tag);
        tag.m_128405_("x", this.f_58858_.m_123341_());
        tag.m_128405_("y", this.f_58858_.m_123342_());
        tag.m_128405_("z", this.f_58858_.m_123343_());
        return tag;
    }

    private void saveId(CompoundTag tag) {
        ResourceLocation id = BlockEntityType.m_58954_(this.type);
        if (id == null) {
            throw new RuntimeException(this.getClass() + " is missing a mapping! This is a bug!");
        }
        tag.m_128359_("id", id.toString());
    }

    /**
     * Here exceptions thrown while creating or loading the block entity propagate to the caller.
     * The game catches them, logs the failure and returns null, and it also logs a warning before
     * skipping an unknown id.
     */
    @Nullable
    public static BlockEntity m_155241_(BlockPos pos, BlockState state, CompoundTag tag) {
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("id"));
        BlockEntityType<?> type = id == null ? null : ForgeRegistries.BLOCK_ENTITIES.getValue(id);
        if (type == null) {
            return null;
        }
        BlockEntity blockEntity = type.m_155264_(pos, state);
        if (blockEntity != null) {
            blockEntity.m_142466_(tag);
        }
        return blockEntity;
    }

    public void m_6596_() {
        if (this.f_58857_ != null) {
            m_155232_(this.f_58857_, this.f_58858_, this.blockState);
        }
    }

    protected static void m_155232_(Level level, BlockPos pos, BlockState state) {
        level.m_151543_(pos);
        if (!state.m_60795_()) {
            level.m_46717_(pos, state.m_60734_());
        }
    }

    public void m_187476_(ItemStack stack) {
        CompoundTag tag = this.m_187480_();
        ResourceLocation id = BlockEntityType.m_58954_(this.type);
        if (id != null) {
            tag.m_128359_("id", id.toString());
        }
        stack.m_41700_("BlockEntityTag", tag);
    }

    public CompoundTag m_5995_() {
        return new CompoundTag();
    }

    @Nullable
    public Packet<ClientGamePacketListener> m_183216_() {
        return null;
    }

    public boolean m_58901_() {
        return this.f_58859_;
    }

    public void m_7651_() {
        this.f_58859_ = true;
        this.invalidateCaps();
    }

    public void m_6339_() {
        this.f_58859_ = false;
        this.reviveCaps();
    }

    public boolean m_7531_(int id, int param) {
        return false;
    }

    public boolean m_6326_() {
        return false;
    }

    // Forge additions (IForgeBlockEntity).

    public CompoundTag getTileData() {
        if (this.persistentData == null) {
            this.persistentData = new CompoundTag();
        }
        return this.persistentData;
    }

    public void onLoad() {
    }

    public void onChunkUnloaded() {
    }

    public void handleUpdateTag(CompoundTag tag) {
        this.m_142466_(tag);
    }

    public void onDataPacket(Connection net, ClientboundBlockEntityDataPacket pkt) {
        CompoundTag tag = pkt.m_131708_();
        if (tag != null) {
            this.m_142466_(tag);
        }
    }

    /**
     * This stub always returns the box from one block below to two blocks above the position on
     * each axis. Forge's default instead derives the box from the block, mostly from its collision
     * shape, and otherwise uses INFINITE_EXTENT_AABB.
     */
    public AABB getRenderBoundingBox() {
        return new AABB(this.f_58858_.m_123341_() - 1, this.f_58858_.m_123342_() - 1, this.f_58858_.m_123343_() - 1,
            this.f_58858_.m_123341_() + 2, this.f_58858_.m_123342_() + 2, this.f_58858_.m_123343_() + 2);
    }

    /**
     * This method is empty here; Forge asks the model data manager to refresh this block entity
     * when its level is client-side.
     */
    public void requestModelDataUpdate() {
    }
}
