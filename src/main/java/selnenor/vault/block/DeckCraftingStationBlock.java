/*
 * Defines a facing crafting-station block whose block entity comes from the registered
 * DECK_CRAFTING_TILE_ENTITY type. Using the block on the server opens the screen supplied by a
 * DeckCraftingTileEntity at that spot and writes the block position into the extra data sent with
 * the open request. Placement and removal pass through the inventory-retainer hooks, which receive
 * the item stack or the old and new states. The item tooltip lists the stored inventory through
 * ForgeRecipeTileEntity's formatter.
 */
package selnenor.vault.block;

import selnenor.vault.block.base.FacedBlock;
import selnenor.vault.block.base.InventoryRetainerBlock;
import selnenor.vault.block.entity.DeckCraftingTileEntity;
import selnenor.vault.block.entity.JewelCraftingTableTileEntity;
import selnenor.vault.block.entity.base.ForgeRecipeTileEntity;
import selnenor.vault.init.ModBlocks;

import java.util.List;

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
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

public class DeckCraftingStationBlock extends FacedBlock implements EntityBlock, InventoryRetainerBlock<JewelCraftingTableTileEntity> {

    public DeckCraftingStationBlock() {
        super(Properties.m_60939_(Material.f_76278_).m_60978_(0.5f).m_60955_());
    }

    @Override
    public void m_5871_(ItemStack stack, @Nullable BlockGetter level, List<Component> tooltip, TooltipFlag flag) {
        // The stack's stored contents are listed by handing each entry to ForgeRecipeTileEntity's
        // tooltip helper; the level may be null here and is not read.
        addInventoryTooltip(stack, tooltip, ForgeRecipeTileEntity::addInventoryTooltip);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // On the client the use reports SUCCESS at once and opens nothing; the screen is only
        // opened from the server branch below.
        if (level.m_5776_()) return InteractionResult.SUCCESS;

        if (player instanceof ServerPlayer sPlayer) {
            BlockEntity tile = level.m_7702_(pos);
            if (tile instanceof DeckCraftingTileEntity jewelCraftingTile) {
                // Opens the menu provided by the block entity and writes pos into the extra buffer
                // that travels with the open request.
                NetworkHooks.openGui(sPlayer, jewelCraftingTile, buffer -> buffer.m_130064_(pos));
                return InteractionResult.SUCCESS;
            }

            // A missing block entity, or one of another type, still returns SUCCESS, so the click
            // counts as handled even though no screen opens.
            return InteractionResult.SUCCESS;
        }

        return InteractionResult.SUCCESS;
    }

    @Override
    public boolean m_7357_(BlockState pState, BlockGetter pLevel, BlockPos pPos, PathComputationType pType) {
        // Returns false for every path type, so pathfinding never treats this block as passable.
        return false;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // The inventory hook runs before the superclass call, so it sees the block before that
        // removal logic runs.
        this.onInventoryBlockDestroy(level, pos, state, newState);
        super.m_6810_(state, level, pos, newState, isMoving);
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // Only the inventory hook runs on placement; the superclass placement method is not
        // called.
        this.onInventoryBlockPlace(level, pos, stack);
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // The block entity is built through the registered type, not through a direct constructor.
        return ModBlocks.DECK_CRAFTING_TILE_ENTITY.m_155264_(pos, state);
    }
}
