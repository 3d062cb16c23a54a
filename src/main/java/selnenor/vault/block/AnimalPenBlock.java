/*
 * Defines a full-width, waterloggable animal pen whose state and interactions are delegated to an
 * AnimalPenTileEntity. Clicks and left-click attacks go to the tile first, falling back to default
 * block behaviour when the tile does not handle them. Placement and removal go through the
 * InventoryRetainerBlock hooks, so the tile's inventory is carried by the item and shown in its
 * tooltip. The facing and waterlogged properties are kept together in the block state, and a
 * ticker runs the tile's static tick on both client and server.
 */
package selnenor.vault.block;

import selnenor.vault.block.base.InventoryRetainerBlock;
import selnenor.vault.block.entity.AnimalPenTileEntity;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.util.BlockHelper;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AnimalPenBlock extends HorizontalDirectionalBlock implements EntityBlock, SimpleWaterloggedBlock, InventoryRetainerBlock<AnimalPenTileEntity> {
    /**
     * Full-width outline of 16 by 16, ten sixteenths tall.
     */
    public static final VoxelShape SHAPE = Block.m_49796_(0, 0, 0, 16, 10, 16);

    public AnimalPenBlock() {
        super(BlockBehaviour.Properties.m_60926_(Blocks.f_50705_)
                .m_60978_(1F)
                .m_60955_());
        // Starts facing north and dry; placement sets both properties from context.
        this.m_49959_(this.m_49965_().m_61090_()
                .m_61124_(f_54117_, Direction.NORTH)
                .m_61124_(BlockStateProperties.f_61362_, false));
    }

    @Override
    public VoxelShape m_5940_(BlockState pState, BlockGetter pLevel, BlockPos pPos, CollisionContext pContext) {
        // The outline is the same for every state, so facing does not change the hitbox.
        return SHAPE;
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rot) {
        // Rotates only the facing; waterlogging is unchanged by rotation.
        return state.m_61124_(f_54117_, rot.m_55954_(state.m_61143_(f_54117_)));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> pBuilder) {
        // Both facing and waterlogged must be declared here, or the state set in the constructor
        // and at placement would fail.
        pBuilder.m_61104_(f_54117_, BlockStateProperties.f_61362_);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Reads the fluid already at the target position, so placing into water produces a
        // waterlogged pen.
        FluidState fluidState = context.m_43725_().m_6425_(context.m_8083_());
        boolean flag = fluidState.m_76152_() == Fluids.f_76193_;
        // Builds on the superclass placement state, then faces the pen opposite the placer's
        // horizontal direction, towards them.
        return super.m_5573_(context).m_61124_(f_54117_, context.m_8125_().m_122424_()).m_61124_(BlockStateProperties.f_61362_, flag);
    }

    @Override
    @NotNull
    public BlockState m_7417_(BlockState pState, Direction pDirection, BlockState pNeighborState, LevelAccessor pLevel, BlockPos pCurrentPos, BlockPos pNeighborPos) {
        // If the pen can no longer survive at its position after a neighbour change, it turns into
        // air.
        if (!pState.m_60710_(pLevel, pCurrentPos)) {
            return Blocks.f_50016_.m_49966_();
        } else {
            if (pState.m_61143_(BlockStateProperties.f_61362_)) {
                // A waterlogged pen schedules a water tick with the fluid's own delay, so the
                // water keeps flowing into neighbouring space.
                pLevel.m_186469_(pCurrentPos, Fluids.f_76193_, Fluids.f_76193_.m_6718_(pLevel));
            }

            return super.m_7417_(pState, pDirection, pNeighborState, pLevel, pCurrentPos, pNeighborPos);
        }
    }

    @Override
    @NotNull
    public FluidState m_5888_(BlockState pState) {
        // A waterlogged pen reports a water source fluid, non-falling; otherwise the superclass
        // fluid is used.
        return pState.m_61143_(BlockStateProperties.f_61362_) ? Fluids.f_76193_.m_76068_(false) : super.m_5888_(pState);
    }

    @Override
    public void m_5871_(ItemStack stack, @Nullable BlockGetter level, List<Component> tooltip, TooltipFlag flag) {
        // The tooltip is built from the inventory stored on the item stack, formatted by the
        // tile's static tooltip method.
        this.addInventoryTooltip(stack, tooltip, AnimalPenTileEntity::addInventoryTooltip);
    }

    @Override
    public @NotNull InteractionResult m_6227_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos, @NotNull Player player, @NotNull InteractionHand hand, @NotNull BlockHitResult hit) {
        if (level.m_7702_(pos) instanceof AnimalPenTileEntity animalPenTileEntity) {
            // The tile decides whether the click did something; a handled click returns SUCCESS,
            // anything else CONSUME, so no click on a pen falls through to the held item.
            if (animalPenTileEntity.interact(state, level, player, hand, hit)) {
                return InteractionResult.SUCCESS;
            }

            return InteractionResult.CONSUME;
        }

        // SUCCESS is also returned when no pen tile is present.
        return InteractionResult.SUCCESS;
    }

    @Override
    public void m_6256_(BlockState pState, Level pLevel, BlockPos pPos, Player pPlayer) {
        if (pLevel.m_7702_(pPos) instanceof AnimalPenTileEntity animalPenTileEntity) {
            // A true result from the tile's attack handler stops the default left-click behaviour;
            // otherwise the superclass runs as usual.
            if (animalPenTileEntity.attack(pState, pLevel, pPlayer)) {
                return;
            }
        }

        super.m_6256_(pState, pLevel, pPos, pPlayer);
    }

    @Override
    public void m_6810_(BlockState pState, Level pLevel, BlockPos pPos, BlockState pNewState, boolean pIsMoving) {
        // The retainer hook runs before the superclass removal, while the tile is still in the
        // level to read from.
        this.onInventoryBlockDestroy(pLevel, pPos, pState, pNewState);
        super.m_6810_(pState, pLevel, pPos, pNewState, pIsMoving);
    }

    @Override
    public void m_6402_(Level pLevel, BlockPos pPos, BlockState pState, @Nullable LivingEntity pPlacer, ItemStack pStack) {
        // The item's stored inventory is loaded before the superclass placement logic runs.
        this.onInventoryBlockPlace(pLevel, pPos, pStack);
        super.m_6402_(pLevel, pPos, pState, pPlacer, pStack);
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Creates the pen tile through its registered block entity type.
        return ModBlocks.ANIMAL_PEN_ENTITY.m_155264_(pos, state);
    }

    @Nullable
    @Override
    public <A extends BlockEntity> BlockEntityTicker<A> m_142354_(Level world, BlockState state, BlockEntityType<A> type) {
        // No side check here, so the same static tick runs on both client and server whenever the
        // type matches.
        return BlockHelper.getTicker(type, ModBlocks.ANIMAL_PEN_ENTITY, (level1, pos, state1, tile) -> {
            AnimalPenTileEntity.tick(level1, pos, state1, tile);
        });
    }

    @Override
    public boolean m_7357_(BlockState pState, BlockGetter pLevel, BlockPos pPos, PathComputationType pType) {
        // Mobs never treat the pen as passable when computing paths.
        return false;
    }
}
