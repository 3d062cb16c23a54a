/*
 * Block with a VaultDiffuserTileEntity that opens the tile's menu on use, or moves its output
 * inventory into a coin pouch when the player is set up for that. Its item keeps the inventory:
 * the InventoryRetainerBlock helpers restore it on placement, handle it on removal and list it in
 * the tooltip. Ticking is delegated to VaultDiffuserTileEntity.tick for the matching block entity
 * type.
 */
package selnenor.vault.block;

import selnenor.vault.block.base.InventoryRetainerBlock;
import selnenor.vault.block.entity.VaultDiffuserTileEntity;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.item.CoinPouchItem;
import selnenor.vault.util.BlockHelper;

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
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

public class VaultDiffuserBlock extends Block implements EntityBlock, InventoryRetainerBlock<VaultDiffuserTileEntity> {

	public VaultDiffuserBlock() {
		// Hardness 0.5 with a very high resistance, and light level 13 for every state.
		super(
			Block.Properties.m_60939_(Material.f_76278_)
				.m_60913_(0.5f, 3600000.0F)
				.m_60953_(state -> 13)
				.m_60955_()
		);
	}

	@Override
	public void m_5871_(ItemStack stack, @Nullable BlockGetter level, List<Component> tooltip, TooltipFlag flag) {
		// Only the inventory lines from the tile entity helper are added; the parent's tooltip is
		// not called.
		addInventoryTooltip(stack, tooltip, VaultDiffuserTileEntity::addInventoryTooltip);
	}

	@Override
	public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
		// When m_5776_ is true, SUCCESS is returned at once without touching the tile entity.
		if (level.m_5776_()) {
			return InteractionResult.SUCCESS;
		}

		if (player instanceof ServerPlayer sPlayer) {
			BlockEntity tile = level.m_7702_(pos);
			// A missing or different tile entity still yields SUCCESS, with no action.
			if (!(tile instanceof VaultDiffuserTileEntity diffuserTileEntity)) {
				return InteractionResult.SUCCESS;
			}

			// Collecting into a pouch takes precedence over opening the menu.
			if (CoinPouchItem.wantsToCollectWithPouch(player, hand)) {
				CoinPouchItem.collectIntoPouch(sPlayer, diffuserTileEntity.getOutputInventory());
				return InteractionResult.SUCCESS;
			}

			// The position is written into the buffer sent with the menu request.
			NetworkHooks.openGui(sPlayer, diffuserTileEntity, buffer -> buffer.m_130064_(pos));
			return InteractionResult.SUCCESS;
		}

		return InteractionResult.SUCCESS;
	}

	@Nullable
	@Override
	public <A extends BlockEntity> BlockEntityTicker<A> m_142354_(Level world, BlockState state, BlockEntityType<A> type) {
		// The ticker is built only through BlockHelper.getTicker, matching the given type against
		// VAULT_DIFFUSER_ENTITY.
		return BlockHelper.getTicker(
			type, ModBlocks.VAULT_DIFFUSER_ENTITY,
			(tickLevel, tickPos, tickState, tickEntity) -> VaultDiffuserTileEntity.tick(tickLevel, tickPos, tickState, tickEntity)
		);
	}

	@Override
	public boolean m_7357_(BlockState pState, BlockGetter pLevel, BlockPos pPos, PathComputationType pType) {
		// Returns false for every path computation type.
		return false;
	}

	@Override
	public void m_6810_(BlockState pState, Level pLevel, BlockPos pPos, BlockState pNewState, boolean pIsMoving) {
		// The inventory helper runs before the parent's removal step.
		this.onInventoryBlockDestroy(pLevel, pPos, pState, pNewState);
		super.m_6810_(pState, pLevel, pPos, pNewState, pIsMoving);
	}

	@Override
	public void m_6402_(Level pLevel, BlockPos pPos, BlockState pState, @Nullable LivingEntity pPlacer, ItemStack pStack) {
		// The inventory saved on the item stack is handled before the parent's placement logic.
		this.onInventoryBlockPlace(pLevel, pPos, pStack);
		super.m_6402_(pLevel, pPos, pState, pPlacer, pStack);
	}

	@Nullable
	@Override
	public BlockEntity m_142194_(BlockPos pos, BlockState state) {
		// The tile entity is created from the registered VAULT_DIFFUSER_ENTITY type.
		return ModBlocks.VAULT_DIFFUSER_ENTITY.m_155264_(pos, state);
	}

}
