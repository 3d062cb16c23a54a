/*
 * Defines a lodestone block with a block entity that ticks through BlockHelper.getTicker. The
 * entity comes from the lodestone type registered in ModBlocks. The block is rendered as a model,
 * and its outline rises higher than a full block. Its strength is set with a negative first value,
 * as for the other unbreakable blocks here.
 */
package selnenor.vault.block;

import selnenor.vault.block.entity.LodestoneTileEntity;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.util.BlockHelper;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class LodestoneBlock extends Block implements EntityBlock {
    /**
     * Outline 2 to 14 across and 0 to 18 high, so it reaches two units above the block space.
     */
    private static final VoxelShape SHAPE = Block.m_49796_(2, 0.0D, 2, 14, 18, 14);

    public LodestoneBlock() {
        super(BlockBehaviour.Properties.m_60939_(Material.f_76278_)
                .m_60918_(SoundType.f_56743_)
                .m_60913_(-1.0F, 3600000.0F)
                .m_60993_());

        // Sets the default state from the block's state definition in the constructor, before any
        // state is placed.
        m_49959_(this.f_49792_.m_61090_());
    }

    @Nonnull
    @Override
    public VoxelShape m_5940_(@Nonnull BlockState state, @Nonnull BlockGetter world, @Nonnull BlockPos pos, @Nonnull CollisionContext context) {
        // One shape for every state.
        return SHAPE;
    }
   
    @Nonnull
    @Override
    public RenderShape m_7514_(@Nonnull BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity m_142194_(@Nonnull BlockPos pos, @Nonnull BlockState state) {
        return ModBlocks.LODESTONE_TILE_ENTITY.m_155264_(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(@Nonnull Level world, @Nonnull BlockState state, @Nonnull BlockEntityType<T> type) {
        // BlockHelper.getTicker gets both the requested type and the lodestone type, so only a
        // matching entity is ticked.
        return BlockHelper.getTicker(type, ModBlocks.LODESTONE_TILE_ENTITY, LodestoneTileEntity::tick);
    }
}
