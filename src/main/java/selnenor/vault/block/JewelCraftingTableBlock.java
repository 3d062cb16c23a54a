/*
 * Defines a jewel crafting table that opens the shared tool station menu on its jewel tab when a
 * server player uses it. The block keeps its inventory across breaking and placing through
 * InventoryRetainerBlock: breaking calls onInventoryBlockDestroy before the superclass removal,
 * and placing calls onInventoryBlockPlace. Its tooltip lists the stored contents through
 * ToolStationRecipeTileEntity. The block entity comes from the jewel table type registered in
 * ModBlocks.
 */
package selnenor.vault.block;

import selnenor.vault.block.base.FacedBlock;
import selnenor.vault.block.base.InventoryRetainerBlock;
import selnenor.vault.block.entity.JewelCraftingTableTileEntity;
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

public class JewelCraftingTableBlock extends FacedBlock implements EntityBlock, InventoryRetainerBlock<JewelCraftingTableTileEntity> {
    /**
     * Outline for every state: a top box 1 to 15 across and 10 to 12 high on a stand 2 to 14
     * across and 0 to 10 high.
     */
    public static VoxelShape SHAPE = Shapes.m_83110_(
            Block.m_49796_(1, 10, 1, 15, 12, 15),
            Block.m_49796_(2, 0, 2, 14, 10, 14)
    );

    public JewelCraftingTableBlock() {
        super(BlockBehaviour.Properties.m_60939_(Material.f_76278_)
                .m_60913_(0.5F, 3600000.0F)
                .m_60955_());
    }

    @Nonnull
    @Override
    public VoxelShape m_5940_(@Nonnull BlockState pState, @Nonnull BlockGetter pLevel, @Nonnull BlockPos pPos, @Nonnull CollisionContext pContext) {
        return SHAPE;
    }

    @Override
    public void m_5871_(ItemStack stack, @Nullable BlockGetter level, List<Component> tooltip, TooltipFlag flag) {
        // The item tooltip is built from the stack's saved inventory, formatted by
        // ToolStationRecipeTileEntity.tooltipContents.
        addInventoryTooltip(stack, tooltip, ToolStationRecipeTileEntity::tooltipContents);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand handIn, BlockHitResult hit) {
        // The client returns at once; only the server goes on to open a menu.
        if (level.m_5776_()) {
            return InteractionResult.SUCCESS;
        } else {
            if (player instanceof ServerPlayer sPlayer) {
                // Opens the menu already on the jewel tab; the position lets the menu find this
                // table.
                ToolStationMenus.open(sPlayer, pos, ToolStationTab.CRAFT_JEWELS);
                return InteractionResult.SUCCESS;
            }
            // Players that are not ServerPlayer get no menu but still a success result.
            return InteractionResult.SUCCESS;
        }
    }

    @Override
    public boolean m_7357_(BlockState pState, BlockGetter pLevel, BlockPos pPos, PathComputationType pType) {
        // Pathfinding never treats the table as passable.
        return false;
    }

    @Override
    public void m_6810_(BlockState state, Level world, BlockPos blockPos, BlockState blockState2, boolean b) {
        // The inventory is handled before the superclass removes the block entity.
        onInventoryBlockDestroy(world, blockPos, state, blockState2);
        super.m_6810_(state, world, blockPos, blockState2, b);
    }

    @Override
    public void m_6402_(Level world, @Nonnull BlockPos pos, BlockState state, @Nullable LivingEntity entity, ItemStack itemStack) {
        // Restores inventory saved on the placed stack into the new block entity.
        onInventoryBlockPlace(world, pos, itemStack);
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pPos, BlockState pState) {
        return ModBlocks.JEWEL_CRAFTING_TABLE_ENTITY.m_155264_(pPos, pState);
    }
}
