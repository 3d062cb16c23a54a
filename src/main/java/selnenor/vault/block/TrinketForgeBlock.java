/*
 * Block for a trinket forge whose interaction opens the shared VaultForgeContainer on its TRINKETS
 * tab, backed by the TrinketForgeTileEntity at the position. Inventory handling across removal and
 * placement is left to the InventoryRetainerBlock helpers. m_6810_ calls onInventoryBlockDestroy
 * before super, and m_6402_ passes the placing stack to onInventoryBlockPlace. m_5871_ builds the
 * item tooltip through ForgeRecipeTileEntity.addInventoryTooltip.
 */
package selnenor.vault.block;

import selnenor.vault.block.base.FacedBlock;
import selnenor.vault.block.base.InventoryRetainerBlock;
import selnenor.vault.block.entity.JewelCraftingTableTileEntity;
import selnenor.vault.block.entity.TrinketForgeTileEntity;
import selnenor.vault.block.entity.base.ForgeRecipeTileEntity;
import selnenor.vault.container.VaultForgeContainer;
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

public class TrinketForgeBlock extends FacedBlock implements EntityBlock, InventoryRetainerBlock<JewelCraftingTableTileEntity> {

    public TrinketForgeBlock() {
        super(Properties.m_60939_(Material.f_76278_).m_60978_(0.5f).m_60955_());
    }

    @Override
    public void m_5871_(ItemStack stack, @Nullable BlockGetter level, List<Component> tooltip, TooltipFlag flag) {
        addInventoryTooltip(stack, tooltip, ForgeRecipeTileEntity::addInventoryTooltip);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Every path returns SUCCESS. The menu opens only when m_5776_ is false, the player is a
        // ServerPlayer and the tile matches.
        if (level.m_5776_()) {
            return InteractionResult.SUCCESS;
        }

        if (!(player instanceof ServerPlayer sPlayer)) {
            return InteractionResult.SUCCESS;
        }

        BlockEntity tile = level.m_7702_(pos);

        // Any other tile at pos, or none, still yields SUCCESS but opens nothing.
        if (!(tile instanceof TrinketForgeTileEntity jewelCraftingTile)) {
            return InteractionResult.SUCCESS;
        }

        // The TRINKETS tab is chosen here, so this block shares VaultForgeContainer with other
        // forge tabs.
        VaultForgeContainer.open(sPlayer, jewelCraftingTile, VaultForgeContainer.Tab.TRINKETS);

        return InteractionResult.SUCCESS;
    }

    @Override
    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) {
        // False for every PathComputationType, whatever the state or position.
        return false;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // The helper runs with both the old and the new state before super handles the removal.
        onInventoryBlockDestroy(level, pos, state, newState);
        super.m_6810_(state, level, pos, newState, isMoving);
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // The placing stack goes straight to the helper, and super is not called.
        onInventoryBlockPlace(level, pos, stack);
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Each placed forge gets its own tile, built from the ModBlocks type.
        return ModBlocks.TRINKET_FORGE_TILE_ENTITY.m_155264_(pos, state);
    }
}
