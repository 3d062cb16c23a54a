/*
 * Gives totem blocks their shared behaviour. The WATERLOGGED state is set from the fluid at the
 * placing spot, and while waterlogged the block reports water and schedules water ticks. It uses
 * one fixed pole shape and drops nothing. The class is abstract and does not create a block entity
 * itself, so each subclass supplies its tile.
 */
package selnenor.vault.block;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A totem an ability puts down. It can stand in water, has a slim pole shape, cannot be broken by
 * hand and drops nothing; its tile applies the aura and removes it when its time is up.
 */
public abstract class TotemBlock extends Block implements EntityBlock, SimpleWaterloggedBlock {
    /**
     * This is the vanilla waterlogged property, which the default liquid pickup and placing in
     * SimpleWaterloggedBlock also use.
     */
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.f_61362_;

    /**
     * In sixteenths of a block, x and z run from 5 to 11, making a pole 6 wide centred in the
     * block, and y runs the full height from 0 to 16.
     */
    private static final VoxelShape SHAPE = Block.m_49796_(5.0D, 0.0D, 5.0D, 11.0D, 16.0D, 11.0D);

    protected TotemBlock() {
        super(BlockBehaviour.Properties.m_60939_(Material.f_76278_).m_60918_(SoundType.f_56742_).m_60913_(-1.0F, 3600000.0F).m_60955_());
        // The block starts dry, and placement decides the real value.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(WATERLOGGED, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(WATERLOGGED);
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Only that exact fluid type matches, so a spot of flowing water, whose fluid type
        // differs, places the totem dry.
        boolean water = context.m_43725_().m_6425_(context.m_8083_()).m_76152_() == Fluids.f_76193_;
        return this.m_49966_().m_61124_(WATERLOGGED, water);
    }

    @Override
    public FluidState m_5888_(BlockState state) {
        // A waterlogged totem reports a still source, not a falling one, and a dry totem reports
        // whatever the base block does.
        return state.m_61143_(WATERLOGGED) ? Fluids.f_76193_.m_76068_(false) : super.m_5888_(state);
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        if (state.m_61143_(WATERLOGGED)) {
            // Scheduling a water tick after each neighbour change, with the fluid's own tick
            // delay, lets the held water flow into newly opened space.
            level.m_186469_(pos, Fluids.f_76193_, Fluids.f_76193_.m_6718_(level));
        }
        return super.m_7417_(state, direction, neighborState, level, pos, neighborPos);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The same shape is returned for every context, so the outline and the default collision
        // both follow the pole.
        return SHAPE;
    }

    @Override
    public List<ItemStack> m_7381_(BlockState state, LootContext.Builder builder) {
        // Returning an empty list means no loot table is consulted and nothing drops.
        return List.of();
    }
}
