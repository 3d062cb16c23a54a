/*
 * Defines an altar block that opens a per-player imbuement menu served by
 * ImbuementAltarTileEntity. A locked state property, true by default but false for player-placed
 * altars, disables the menu. When the altar is unlocked, the server refuses players the tile
 * reports as already imbued and opens the menu for everyone else. Removing the block drops the
 * tile's stored items, and a book animation ticker is supplied only on the client.
 */
package selnenor.vault.block;

import selnenor.vault.block.entity.ImbuementAltarTileEntity;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.util.BlockHelper;

import javax.annotation.Nonnull;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

public class ImbuementAltarBlock extends Block implements EntityBlock {
	public static final BooleanProperty LOCKED = BooleanProperty.m_61465_("locked");

	public ImbuementAltarBlock() {
		super(Properties.m_60939_(Material.f_76279_).m_60913_(0.5f, 3600000.0f).m_60955_());
		// Locked is the default, so any state built from the default state without going through
		// placement stays locked.
		m_49959_(m_49965_().m_61090_().m_61124_(LOCKED, true));
	}

	@Override
	protected void m_7926_(StateDefinition.Builder<Block, BlockState> pBuilder) {
		super.m_7926_(pBuilder);
		pBuilder.m_61104_(LOCKED);
	}

	@Nullable
	@Override
	public BlockState m_5573_(BlockPlaceContext pContext) {
		// Player-placed altars start unlocked.
		return m_49966_().m_61124_(LOCKED, false);
	}

	@Override
	@Nonnull
	public InteractionResult m_6227_(@Nonnull BlockState state, Level level, @Nonnull BlockPos pos,
			@Nonnull Player player, InteractionHand hand, BlockHitResult hit) {
		// Every path in this method returns SUCCESS, so using the block always counts as handled,
		// even when nothing opens.
		if (level.m_5776_()) {
			return InteractionResult.SUCCESS;
		}

		if (!(player instanceof ServerPlayer)) {
			return InteractionResult.SUCCESS;
		}

		ServerPlayer sPlayer = (ServerPlayer) player;

		// A locked altar ignores use silently.
		if (state.m_61143_(LOCKED)) {
			return InteractionResult.SUCCESS;
		}
		if (level.m_7702_(pos) instanceof ImbuementAltarTileEntity tile) {
			// State is looked up by the player's UUID, so one altar can refuse one player and
			// serve another.
			if (
					tile.getState(player.m_142081_())
							== ImbuementAltarTileEntity.ImbuementState.ALREADY_IMBUED) {
				player.m_5661_(new TextComponent("You may not use this imbuement altar again"), true);
				return InteractionResult.SUCCESS;
			}

			// Writes the block position into the open packet so the client side of the menu can
			// find this altar.
			NetworkHooks.openGui(sPlayer, tile, buffer -> buffer.m_130064_(pos));
			return InteractionResult.SUCCESS;
		}

		return InteractionResult.SUCCESS;
	}

	@Override
	public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos,
			PathComputationType type) {
		// Returns false for every path type, so no pathfinding treats the altar as passable.
		return false;
	}

	@Override
	public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState,
			boolean isMoving) {
		// Runs only when the block becomes a different block; stored items drop at the block's
		// integer coordinates before super handles the removal.
		if (!state.m_60713_(newState.m_60734_())) {
			if (level.m_7702_(pos) instanceof ImbuementAltarTileEntity tile) {
				tile.getStoredItems().forEach(stack -> {
					Containers.m_18992_(level, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), stack);
				});
			}
		}

		super.m_6810_(state, level, pos, newState, isMoving);
	}

	@Override
	public void m_6402_(Level pLevel, BlockPos pPos, BlockState pState,
			@javax.annotation.Nullable LivingEntity pPlacer, ItemStack pStack) {
		super.m_6402_(pLevel, pPos, pState, pPlacer, pStack);
	}

	@javax.annotation.Nullable
	public ImbuementAltarTileEntity newBlockEntity(BlockPos pPos, BlockState pState) {
		// Typed form of the factory below, which delegates here.
		return ModBlocks.IMBUEMENT_ALTAR_TILE_ENTITY.m_155264_(pPos, pState);
	}

	@javax.annotation.Nullable
	public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(
			Level pLevel, BlockState pState, BlockEntityType<T> pBlockEntityType) {
		// The client gets the book animation tick; the server gets null, so this block gives the
		// tile no server tick.
		if (pLevel.m_5776_()) {
			return BlockHelper.getTicker(
					pBlockEntityType,
					ModBlocks.IMBUEMENT_ALTAR_TILE_ENTITY,
					(level, pos, state, tile) ->
							ImbuementAltarTileEntity.clientBookTick(level, pos, state, tile));
		}
		return null;
	}

	@javax.annotation.Nullable
	public BlockEntity m_142194_(BlockPos pPos, BlockState pState) {
		return this.newBlockEntity(pPos, pState);
	}
}
