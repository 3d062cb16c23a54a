/*
 * Tool station block that opens the tool-making menu and keeps its inventory when broken and
 * placed again. Inventory handling comes from InventoryRetainerBlock: the tooltip, removal and
 * placement hooks each delegate to it, with ToolStationRecipeTileEntity::tooltipContents
 * describing what is stored. Its tile is made from TOOL_STATION_TILE_ENTITY, and its shape is the
 * fixed two-box SHAPE.
 */
package selnenor.vault.block;

import selnenor.vault.block.base.FacedBlock;
import selnenor.vault.block.base.InventoryRetainerBlock;
import selnenor.vault.block.entity.ToolStationTileEntity;
import selnenor.vault.block.entity.base.ToolStationRecipeTileEntity;
import selnenor.vault.container.ToolStationTab;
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

public class ToolStationBlock extends FacedBlock implements EntityBlock, InventoryRetainerBlock<ToolStationTileEntity> {
    /**
     * Box coordinates are in sixteenths of a block: a plate 14 wide from y 10 to 13 sits over a
     * 10-wide column from y 0 to 10, so the top stops at 13/16.
     */
    public static VoxelShape SHAPE = Shapes.m_83110_(
            Block.m_49796_(1, 10, 1, 15, 13, 15),
            Block.m_49796_(3, 0, 3, 13, 10, 13)
    );

    public ToolStationBlock() {
        super(BlockBehaviour.Properties.m_60939_(Material.f_76278_)
                .m_60978_(0.5F)
                .m_60955_());
    }

    @Nonnull
    @Override
    public VoxelShape m_5940_(@Nonnull BlockState state, @Nonnull BlockGetter level, @Nonnull BlockPos pos, @Nonnull CollisionContext context) {
        // The same shape is returned for every state and context, whatever the facing.
        return SHAPE;
    }

    @Override
    public void m_5871_(ItemStack stack, @Nullable BlockGetter level, List<Component> tooltip, TooltipFlag flag) {
        addInventoryTooltip(stack, tooltip, ToolStationRecipeTileEntity::tooltipContents);
    }

    @Nonnull
    @Override
    public InteractionResult m_6227_(@Nonnull BlockState state, Level level, @Nonnull BlockPos pos, @Nonnull Player player, InteractionHand hand, BlockHitResult hit) {
        // Nothing is done on that side beyond reporting success.
        if (level.m_5776_()) {
            return InteractionResult.SUCCESS;
        }

        // Opens on the MAKE_A_TOOL tab; a player that is not a ServerPlayer still gets SUCCESS but
        // no menu.
        if (player instanceof ServerPlayer sPlayer) {
            ToolStationMenus.open(sPlayer, pos, ToolStationTab.MAKE_A_TOOL);
            return InteractionResult.SUCCESS;
        } else {
            return InteractionResult.SUCCESS;
        }
    }

    @Override
    public boolean m_7357_(BlockState state, BlockGetter worldIn, BlockPos pos, PathComputationType type) {
        // False for every path computation type.
        return false;
    }

    @Override
    public void m_6810_(BlockState state, Level world, BlockPos pos, BlockState newState, boolean pIsMoving) {
        // Runs before super, while the old tile at pos can still be read.
        onInventoryBlockDestroy(world, pos, state, newState);
        super.m_6810_(state, world, pos, newState, pIsMoving);
    }

    @Override
    public void m_6402_(Level world, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // Loads any retained inventory from the placed stack; the superclass placement logic is
        // not called.
        onInventoryBlockPlace(world, pos, stack);
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(@Nonnull BlockPos pos, @Nonnull BlockState state) {
        return ModBlocks.TOOL_STATION_TILE_ENTITY.m_155264_(pos, state);
    }
}
