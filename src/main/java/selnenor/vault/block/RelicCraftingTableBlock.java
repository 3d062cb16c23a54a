/*
 * Defines a faced crafting block whose inventory goes with it when the block is removed and placed
 * again, through the InventoryRetainerBlock hooks. Using it on the server opens the
 * RelicCraftingTableTileEntity's GUI for a ServerPlayer. The removal handler calls the destroy
 * hook and the placement handler passes the item stack to the place hook. The item tooltip is
 * produced by ForgeRecipeTileEntity's formatter.
 */
package selnenor.vault.block;

import selnenor.vault.block.base.FacedBlock;
import selnenor.vault.block.base.InventoryRetainerBlock;
import selnenor.vault.block.entity.RelicCraftingTableTileEntity;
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
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

public class RelicCraftingTableBlock extends FacedBlock implements EntityBlock, InventoryRetainerBlock<RelicCraftingTableTileEntity> {

	public RelicCraftingTableBlock() {
		// The strength values are 0.5 and 3600000.0, and m_60955_ is applied after them.
		super(BlockBehaviour.Properties
				.m_60939_(Material.f_76278_)
				.m_60913_(0.5F, 3600000.0F)
				.m_60955_());
	}

	@Override
	public void m_5871_(ItemStack stack, @Nullable BlockGetter level, List<Component> tooltip, TooltipFlag flag) {
		// The interface method reads the stack, and ForgeRecipeTileEntity::addInventoryTooltip
		// formats the lines it appends to tooltip.
		addInventoryTooltip(stack, tooltip, ForgeRecipeTileEntity::addInventoryTooltip);
	}

	@Nonnull
	@Override
	public InteractionResult m_6227_(@Nonnull BlockState blockState, Level world, @Nonnull BlockPos blockPos, @Nonnull Player player, InteractionHand hand, BlockHitResult result) {
		// Every branch returns SUCCESS, so only the side effect differs: the GUI opens only on the
		// server, for a ServerPlayer, at a RelicCraftingTableTileEntity.
		if (world.f_46443_) {
			return InteractionResult.SUCCESS;
		}
		else if (player instanceof ServerPlayer sPlayer) {
			BlockEntity tile = world.m_7702_(blockPos);

			if (tile instanceof RelicCraftingTableTileEntity relicCraftingTableTileEntity) {
				// The buffer writer puts blockPos into the extra open data Forge sends to the
				// client, so the client-side menu can find the same block.
				NetworkHooks.openGui(sPlayer, relicCraftingTableTileEntity, buffer -> buffer.m_130064_(blockPos));
				return InteractionResult.SUCCESS;
			} else {
				return InteractionResult.SUCCESS;
			}
		} else {
			return InteractionResult.SUCCESS;
		}
	}

	@Override
	public boolean m_7357_(BlockState pState, BlockGetter pLevel, BlockPos pPos, PathComputationType pType) {
		// This returns false for every PathComputationType.
		return false;
	}

	@Override
	public void m_6810_(BlockState blockState, Level world, BlockPos blockPos, BlockState newState, boolean moved) {
		// The hook runs before the superclass handler, so it sees the world as it was before
		// anything that handler removes.
		onInventoryBlockDestroy(world, blockPos, blockState, newState);
		super.m_6810_(blockState, world, blockPos, newState, moved);
	}

	@Override
	public void m_6402_(Level world, BlockPos blockPos, BlockState blockState, @Nullable LivingEntity entity, ItemStack stack) {
		// The placed stack goes to the interface hook, which is how a retained inventory reaches
		// the new block entity.
		onInventoryBlockPlace(world, blockPos, stack);
	}

	@Nullable
	@Override
	public BlockEntity m_142194_(@Nonnull BlockPos pos, @Nonnull BlockState state) {
		// Creates a block entity of the registered relic crafting table type; the GUI and the
		// inventory hooks rely on this entity.
		return ModBlocks.RELIC_CRAFTING_TABLE_TILE_ENTITY.m_155264_(pos, state);
	}
}
