/*
 * Builds a two-block structure from one block type and tells the halves apart by HALF. Placement
 * is refused when the space above cannot be replaced. Otherwise the lower half is placed and the
 * upper half is written straight above it from the same state. On removal each half removes its
 * partner, and the loot list is always empty; subclasses supply the properties and the block
 * entity.
 */
package selnenor.vault.block;

import java.util.List;

import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.storage.loot.LootContext;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * A two-block-tall objective obelisk. Placing it puts the upper half above; removing either half
 * removes the other. FILLED marks an obelisk whose objective is met. It drops nothing.
 */
public abstract class ObeliskBlock extends Block implements EntityBlock {
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.f_61401_;
    public static final BooleanProperty FILLED = BooleanProperty.m_61465_("filled");

    protected ObeliskBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Every fresh state is the lower half and unfilled; the upper half is only ever made by
        // copying a placed state.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(HALF, DoubleBlockHalf.LOWER).m_61124_(FILLED, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(HALF, FILLED);
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        BlockPos above = context.m_8083_().m_7494_();
        // Returning null cancels placement, e.g. when a solid block sits above the clicked
        // position.
        return context.m_43725_().m_8055_(above).m_60767_().m_76336_() ? this.m_49966_() : null;
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // Copies the placed state, so FILLED matches the lower half; flag 3 updates neighbours and
        // clients.
        level.m_7731_(pos.m_7494_(), state.m_61124_(HALF, DoubleBlockHalf.UPPER), 3);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        super.m_6810_(state, level, pos, newState, isMoving);
        // A change that keeps the same block, such as setting FILLED, must not tear down the pair,
        // so it returns early.
        if (state.m_60713_(newState.m_60734_())) {
            return;
        }
        BlockPos other = state.m_61143_(HALF) == DoubleBlockHalf.UPPER ? pos.m_7495_() : pos.m_7494_();
        // The block check also ends the chain: when the partner's own removal runs, this half is
        // already gone, so nothing more is removed.
        if (level.m_8055_(other).m_60713_(this)) {
            level.m_7471_(other, isMoving);
        }
    }

    @Override
    public List<ItemStack> m_7381_(BlockState state, LootContext.Builder builder) {
        // Neither half drops anything.
        return List.of();
    }
}
