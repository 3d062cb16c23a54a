/*
 * Block whose tile entity remembers another block state together with an owner, an attack damage
 * and a surge ratio. setData fills the tile, the tile's static tick runs it, and m_5940_ borrows
 * the remembered state's shape. It renders as ENTITYBLOCK_ANIMATED and returns Shapes.m_83040_()
 * from m_7952_.
 */
package selnenor.vault.block;

import selnenor.vault.block.entity.SurgeBlockTileEntity;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.util.BlockHelper;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class SurgeBlock extends Block implements EntityBlock {
    public SurgeBlock() {
        super(BlockBehaviour.Properties.m_60939_(Material.f_76278_).m_60913_(-1.0f, 3600000.0f).m_60993_());
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos blockPos, BlockState blockState) {
        return new SurgeBlockTileEntity(blockPos, blockState);
    }

    /**
     * Writes only into a surge tile that already exists at pos; the state argument is what that
     * tile remembers. A state that is itself a SURGE_BLOCK is rejected, so a surge block never
     * remembers another surge block. If pos holds no surge tile, the call does nothing.
     */
    public static void setData(BlockGetter level, BlockPos pos, UUID ownerId, BlockState state, float attackDamage, float surgeRatio) {
        if (state.m_60734_() == ModBlocks.SURGE_BLOCK) {
            return;
        }
        level.m_141902_(pos, ModBlocks.SURGE_BLOCK_TILE_ENTITY).ifPresent(blockEntity -> {
            blockEntity.setData(ownerId, state, attackDamage, surgeRatio);
        });
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Ticks only through SurgeBlockTileEntity.tick, wired to the SURGE_BLOCK_TILE_ENTITY type.
        return BlockHelper.getTicker(type, ModBlocks.SURGE_BLOCK_TILE_ENTITY, (level1, pos, state1, blockEntity) ->
                SurgeBlockTileEntity.tick(level1, pos, state1, blockEntity));
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter worldIn, BlockPos pos, CollisionContext context) {
        // Uses the remembered state's shape at this position, so the block keeps the shape of what
        // it replaced. It falls back to Shapes.m_83144_() when there is no surge tile, nothing is
        // stored yet, or the stored state is a surge block.
        return worldIn.m_141902_(pos, ModBlocks.SURGE_BLOCK_TILE_ENTITY).map(te -> {
            BlockState storedBlockState = te.getStoredBlockState();
            if (storedBlockState != null && storedBlockState.m_60734_() != ModBlocks.SURGE_BLOCK) {
                return storedBlockState.m_60651_(worldIn, pos, context);
            } else {
                return Shapes.m_83144_();
            }
        }).orElse(Shapes.m_83144_());
    }

    @Override
    public VoxelShape m_7952_(BlockState state, BlockGetter worldIn, BlockPos pos) {
        return Shapes.m_83040_();
    }
}
