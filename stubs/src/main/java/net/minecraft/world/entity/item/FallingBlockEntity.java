// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.item.FallingBlockEntity (only what the mod uses).
package net.minecraft.world.entity.item;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class FallingBlockEntity extends Entity {
    private BlockState blockState = Blocks.f_49992_.m_49966_();
    public int f_31942_;
    public boolean f_31943_ = true;
    @Nullable
    public CompoundTag f_31944_;

    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) {
        super(type, level);
    }

    private FallingBlockEntity(Level level, double x, double y, double z, BlockState state) {
        this(EntityType.f_20450_, level);
        this.blockState = state;
        this.m_6034_(x, y, z);
        this.m_20256_(new Vec3(0.0D, 0.0D, 0.0D));
        this.f_19854_ = x;
        this.f_19855_ = y;
        this.f_19856_ = z;
    }

    public static FallingBlockEntity m_201971_(Level level, BlockPos pos, BlockState state) {
        FallingBlockEntity entity = new FallingBlockEntity(level, pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, state);
        level.m_7731_(pos, state.m_60819_().m_76188_(), 3);
        level.m_7967_(entity);
        return entity;
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        ++this.f_31942_;
        if (!this.m_20068_()) {
            this.m_20256_(this.m_20184_().m_82520_(0.0D, -0.04D, 0.0D));
        }
        Vec3 motion = this.m_20184_();
        // Moves by setting the position with no collision, unlike the game's move call.
        this.m_6034_(this.m_20185_() + motion.f_82479_, this.m_20186_() + motion.f_82480_, this.m_20189_() + motion.f_82481_);
        if (this.f_19853_ != null && !this.f_19853_.f_46443_) {
            BlockPos pos = this.m_142538_();
            // Lands on non-air below or at minimum height and places only into air; unlike the
            // game it never drops an item or applies block-entity data.
            if (!this.f_19853_.m_8055_(pos.m_7495_()).m_60795_() || pos.m_123342_() <= this.f_19853_.m_141937_()) {
                if (this.f_19853_.m_8055_(pos).m_60795_()) {
                    this.f_19853_.m_7731_(pos, this.blockState, 3);
                }
                this.m_146870_();
            } else if (this.f_31942_ > 600) {
                this.m_146870_();
            }
        }
    }

    public BlockState m_31980_() {
        return this.blockState;
    }

    /**
     * Saves only the block name under Block, dropping state properties, where the game saves the
     * full state under BlockState.
     */
    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128359_("Block", String.valueOf(net.minecraftforge.registries.ForgeRegistries.BLOCKS.getKey(this.blockState.m_60734_())));
        tag.m_128405_("Time", this.f_31942_);
        tag.m_128379_("DropItem", this.f_31943_);
        if (this.f_31944_ != null) {
            tag.m_128365_("TileEntityData", this.f_31944_);
        }
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        net.minecraft.world.level.block.Block block = net.minecraftforge.registries.ForgeRegistries.BLOCKS.getValue(new net.minecraft.resources.ResourceLocation(tag.m_128461_("Block")));
        if (block != null) {
            this.blockState = block.m_49966_();
        }
        this.f_31942_ = tag.m_128451_("Time");
        if (tag.m_128425_("DropItem", 99)) {
            this.f_31943_ = tag.m_128471_("DropItem");
        }
        if (tag.m_128425_("TileEntityData", 10)) {
            this.f_31944_ = tag.m_128469_("TileEntityData");
        }
    }

    @Override
    public Packet<?> m_5654_() {
        return null;
    }
}
