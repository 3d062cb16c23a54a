/*
 * Holds an ACTIVE boolean in its block state, false by default, and creates a greed matrix tile
 * that ticks on both sides through GreedMatrixTileEntity.tick. The block itself never changes
 * ACTIVE, so any change comes from outside this class.
 */
package selnenor.vault.block;

import selnenor.vault.block.entity.GreedMatrixTileEntity;

import selnenor.vault.init.ModBlocks;
import selnenor.vault.util.BlockHelper;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.Material;

/**
 * The greed matrix where players claim their bars; ACTIVE shows whether anything is claimable (the
 * tile keeps it up to date).
 */
public class GreedMatrixBlock extends Block implements EntityBlock {
    public static final BooleanProperty ACTIVE = BooleanProperty.m_61465_("active");

    public GreedMatrixBlock() {
        // Unbreakable, blast-proof and non-occluding.
        super(BlockBehaviour.Properties.m_60939_(Material.f_76278_).m_60913_(-1.0F, 3600000.0F).m_60955_());
        // A freshly placed matrix starts with ACTIVE false until something sets it.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(ACTIVE, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(ACTIVE);
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return ModBlocks.GREED_MATRIX_TILE_ENTITY.m_155264_(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Both sides tick; the lambda just forwards level, position, state and tile to the static
        // tick.
        return BlockHelper.getTicker(type, ModBlocks.GREED_MATRIX_TILE_ENTITY, (tickLevel, tickPos, tickState, tile) -> GreedMatrixTileEntity.tick(tickLevel, tickPos, tickState, tile));
    }
}
