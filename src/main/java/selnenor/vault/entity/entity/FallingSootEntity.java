package selnenor.vault.entity.entity;

import selnenor.vault.block.SootLayerBlock;
import selnenor.vault.init.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A falling stack layer of soot. When it lands on soot that is not full, its layers pile onto
 * that soot (up to 8 per block, the rest forming a new layer block above); otherwise it settles as
 * its own soot block in the first free spot.
 */
public class FallingSootEntity extends FallingBlockEntity {

    private static final int MAX_LAYERS = 8;

    private BlockState sootState = Blocks.f_50016_.m_49966_();

    public FallingSootEntity(EntityType<? extends FallingSootEntity> type, Level level) {
        super(type, level);
    }

    /** Free space for soot to fall into: the same test a falling block uses. */
    public static boolean isSpaceBelow(BlockState below) {
        return FallingBlock.m_53241_(below);
    }

    /** Lifts the soot block at pos out of the world as a falling entity, already spawned. */
    public static FallingSootEntity fall(Level level, BlockPos pos, BlockState state) {
        FallingSootEntity entity = new FallingSootEntity(ModEntities.FALLING_SOOT, level);
        entity.sootState = state;
        entity.m_6034_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D);
        entity.m_20256_(Vec3.f_82478_);
        entity.f_19854_ = entity.m_20185_();
        entity.f_19855_ = entity.m_20186_();
        entity.f_19856_ = entity.m_20189_();
        level.m_7731_(pos, state.m_60819_().m_76188_(), 3);
        level.m_7967_(entity);
        return entity;
    }

    @Override
    public BlockState m_31980_() {
        return this.sootState;
    }

    @Override
    public void m_8119_() {
        this.m_6075_();
        this.f_31942_++;
        if (!this.m_20068_()) {
            this.m_20256_(this.m_20184_().m_82520_(0.0D, -0.04D, 0.0D));
        }
        this.m_6478_(MoverType.SELF, this.m_20184_());
        this.m_20256_(this.m_20184_().m_82490_(0.98D));
        if (this.f_19853_.f_46443_) {
            return;
        }
        BlockPos pos = this.m_142538_();
        BlockState below = this.f_19853_.m_8055_(pos.m_7495_());
        if (isSpaceBelow(below) && pos.m_123342_() > this.f_19853_.m_141937_()) {
            if (this.f_31942_ > 600) {
                this.m_146870_();
            }
            return;
        }
        this.land(pos, below);
        this.m_146870_();
    }

    private void land(BlockPos pos, BlockState below) {
        int layers = this.layersOf(this.sootState);
        if (below.m_60713_(this.sootState.m_60734_())) {
            int existing = below.m_61143_(SootLayerBlock.LAYERS);
            int merged = Math.min(MAX_LAYERS, existing + layers);
            this.f_19853_.m_7731_(pos.m_7495_(), below.m_61124_(SootLayerBlock.LAYERS, merged), 3);
            layers -= merged - existing;
        }
        if (layers <= 0) {
            return;
        }
        BlockState here = this.f_19853_.m_8055_(pos);
        if (here.m_60795_() || isSpaceBelow(here)) {
            this.f_19853_.m_7731_(pos, this.sootState.m_61124_(SootLayerBlock.LAYERS, layers), 3);
        }
    }

    private int layersOf(BlockState state) {
        return state.m_61138_(SootLayerBlock.LAYERS) ? state.m_61143_(SootLayerBlock.LAYERS) : 1;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128365_("SootState", NbtUtils.m_129202_(this.sootState));
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128425_("SootState", 10)) {
            this.sootState = NbtUtils.m_129241_(tag.m_128469_("SootState"));
        }
    }
}
