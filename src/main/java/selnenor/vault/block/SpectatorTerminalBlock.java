/*
 * Defines a terminal block that attaches to a floor, ceiling or wall and whose block entity ticks
 * only on the client. Placement sets FACE from the clicked side and FACING from either that side
 * or the placement direction. Rotation turns FACING alone. Using the block on the client sends a
 * RequestSpectatorListMessage to the server unless a client vault is active. The server side only
 * reports success.
 */
package selnenor.vault.block;

import selnenor.vault.block.entity.SpectatorTerminalTileEntity;
import selnenor.vault.core.vault.ClientVaults;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.RequestSpectatorListMessage;
import selnenor.vault.util.BlockHelper;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.phys.BlockHitResult;

public class SpectatorTerminalBlock extends BaseEntityBlock implements EntityBlock {
	public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
	public static final EnumProperty<AttachFace> FACE = BlockStateProperties.f_61376_;

	public SpectatorTerminalBlock() {
		super(Properties.m_60939_(Material.f_76278_)
				.m_60978_(1.5F)
				.m_60955_());
		// Each call starts from m_49966_(), so the second call keeps the NORTH facing set by the
		// first, and the default becomes FLOOR facing NORTH.
		this.m_49959_(m_49966_().m_61124_(FACING, Direction.NORTH));
		this.m_49959_(m_49966_().m_61124_(FACE, AttachFace.FLOOR));
	}

	@Override
	public @Nullable BlockState m_5573_(BlockPlaceContext pContext) {
		Direction clickedFace = pContext.m_43719_();
		Direction facing;
		AttachFace face;

		// A top face gives a FLOOR terminal and a bottom face a CEILING one, both facing the
		// context direction through m_122424_. A side gives a WALL terminal facing that side, so
		// the east side of a block yields WALL facing EAST.
		if (clickedFace == Direction.UP) {
			face = AttachFace.FLOOR;
			facing = pContext.m_8125_().m_122424_();
		} else if (clickedFace == Direction.DOWN) {
			face = AttachFace.CEILING;
			facing = pContext.m_8125_().m_122424_();
		} else {
			face = AttachFace.WALL;
			facing = clickedFace;
		}

		return m_49966_()
				.m_61124_(FACE, face)
				.m_61124_(FACING, facing);
	}

	@Override
	public BlockState rotate(BlockState state, LevelAccessor level, BlockPos pos, Rotation direction) {
		// Only FACING turns and FACE stays, so a wall terminal remains on a wall.
		return state.m_61124_(FACING, direction.m_55954_(state.m_61143_(FACING)));
	}

	@Override
	protected void m_7926_(StateDefinition.Builder<Block, BlockState> pBuilder) {
		super.m_7926_(pBuilder);
		pBuilder.m_61104_(FACING);
		pBuilder.m_61104_(FACE);
	}

	@Override
	public RenderShape m_7514_(BlockState state) {
		// Every state returns ENTITYBLOCK_ANIMATED, whatever its FACE or FACING.
		return RenderShape.ENTITYBLOCK_ANIMATED;
	}

	@Override
	public @Nullable BlockEntity m_142194_(BlockPos pos, BlockState state) {
		return new SpectatorTerminalTileEntity(pos, state);
	}

	@Nullable
	@Override
	public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
		// A ticker is returned only when m_5776_ is true; the server gets null, so
		// SpectatorTerminalTileEntity.tick never runs there.
		return level.m_5776_() ? BlockHelper.getTicker(type, ModBlocks.SPECTATOR_TERMINAL_ENTITY, (tickLevel, tickPos, tickState, terminal) -> {
			SpectatorTerminalTileEntity.tick(tickLevel, tickPos, tickState, terminal);
		}) : null;
	}

	@Override
	public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
		// Only the client sends the request. With a vault active in ClientVaults, the interaction
		// returns PASS and nothing is sent.
		if (level.f_46443_) {
			if (ClientVaults.getActive().isPresent()) {
				return InteractionResult.PASS;
			}

			ModNetwork.CHANNEL.sendToServer(new RequestSpectatorListMessage());
		}

		// Reached on the server and on the client after sending; both report SUCCESS.
		return InteractionResult.SUCCESS;
	}
}
