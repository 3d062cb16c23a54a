/*
 * Defines a table block whose use on the server opens the crystal workbench menu for the table's
 * position. The block also keeps its table's inventory across breaking and placing. Its block
 * entity comes from the inscription table type registered in ModBlocks. Breaking the block calls
 * onInventoryBlockDestroy before the superclass removal runs. Placing the block calls
 * onInventoryBlockPlace with the placed stack. Its tooltip lists the inventory held on the item,
 * formatted by ForgeRecipeTileEntity.
 */
package selnenor.vault.block;

import selnenor.vault.block.base.FacedBlock;
import selnenor.vault.block.base.InventoryRetainerBlock;
import selnenor.vault.block.entity.InscriptionTableTileEntity;
import selnenor.vault.block.entity.base.ForgeRecipeTileEntity;
import selnenor.vault.init.ModBlocks;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class InscriptionTableBlock extends FacedBlock implements EntityBlock, InventoryRetainerBlock<InscriptionTableTileEntity> {
    /**
     * Shared outline for every state and facing: a wide top box (1 to 15 across, 11 to 13 high)
     * joined to a narrower stand (3 to 13 across, 0 to 11 high).
     */
    public static VoxelShape SHAPE = Shapes.m_83110_(
            Block.m_49796_(1, 11, 1, 15, 13, 15),
            Block.m_49796_(3, 0, 3, 13, 11, 13)
    );

    /**
     * Every state gets the fixed value 13 through the lambda, which ignores the state it is given.
     */
    public InscriptionTableBlock() {
        super(BlockBehaviour.Properties.m_60939_(Material.f_76278_)
                .m_60913_(0.5F, 3600000.0F)
                .m_60953_(state -> 13)
                .m_60955_());
    }

    @Nonnull
    @Override
    public VoxelShape m_5940_(@Nonnull BlockState pState, @Nonnull BlockGetter pLevel, @Nonnull BlockPos pPos, @Nonnull CollisionContext pContext) {
        // The same static shape is returned whatever the facing, so rotating the block does not
        // change its outline.
        return SHAPE;
    }

    @Override
    public void m_5871_(ItemStack stack, @Nullable BlockGetter level, List<Component> tooltip, TooltipFlag flag) {
        // Reads the inventory kept on the item stack and lets
        // ForgeRecipeTileEntity.addInventoryTooltip format the lines.
        addInventoryTooltip(stack, tooltip, ForgeRecipeTileEntity::addInventoryTooltip);
    }

    /**
     * Every branch returns SUCCESS, so the click is always taken as handled, even when no menu
     * opens.
     */
    @Override
    @Nonnull
    public InteractionResult m_6227_(@Nonnull BlockState state, Level level, @Nonnull BlockPos pos, @Nonnull Player player, InteractionHand handIn, BlockHitResult hit) {
        // Menus are opened only on the server; the client simply reports success.
        if (!level.m_5776_()) {
            if(player instanceof ServerPlayer sPlayer) {
                BlockEntity tile = level.m_7702_(pos);
                // The menu is opened only when the position really holds this table's block
                // entity; otherwise nothing happens.
                if (tile instanceof InscriptionTableTileEntity toolStationTileEntity) {
                    // Inscriptions are crafted on the crystal workbench: the table opens it on its
                    // Inscriptions tab and hands over what it held.
                    CrystalWorkbenchMenus.open(sPlayer, pos);
                    return InteractionResult.SUCCESS;
                }
                return InteractionResult.SUCCESS;
            }
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Always false, so pathfinding of every computation type treats the table as not passable.
     */
    @Override
    public boolean m_7357_(BlockState pState, BlockGetter pLevel, BlockPos pPos, PathComputationType pType) {
        return false;
    }

    @Override
    public void m_6810_(BlockState state, Level world, BlockPos blockPos, BlockState blockState2, boolean b) {
        // Runs before the superclass removal, while the block entity is still present to have its
        // inventory handled.
        onInventoryBlockDestroy(world, blockPos, state, blockState2);
        super.m_6810_(state, world, blockPos, blockState2, b);
    }

    @Override
    public void m_6402_(Level world, @Nonnull BlockPos pos, BlockState state, @Nullable LivingEntity entity, ItemStack itemStack) {
        // Copies inventory data carried by the placed stack back into the new block entity.
        onInventoryBlockPlace(world, pos, itemStack);
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(@Nonnull BlockPos pos, @Nonnull BlockState state) {
        return ModBlocks.INSCRIPTION_TABLE_TILE_ENTITY.m_155264_(pos, state);
    }
}
