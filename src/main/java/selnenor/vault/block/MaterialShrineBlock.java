/*
 * Defines a two-block-tall shrine based on ObeliskBlock whose lower half holds the block entity
 * and renders it, while the upper half is invisible. The block's light is 12 when its FILLED
 * property is set and 0 otherwise. getLowerHalfPos maps either half to the lower half's position.
 * Ticking goes through BlockHelper.getTicker with MaterialShrineTileEntity::tick. Using the block
 * changes nothing itself and only reports a result.
 */
package selnenor.vault.block;

import selnenor.vault.block.entity.MaterialShrineTileEntity;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.util.BlockHelper;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.phys.BlockHitResult;

public class MaterialShrineBlock extends ObeliskBlock {
	/**
	 * Light given off while FILLED is true.
	 */
	private static final int LIT_LIGHT_LEVEL = 12;

	public MaterialShrineBlock() {
		super(BlockBehaviour.Properties.m_60939_(Material.f_76278_)
						.m_60918_(SoundType.f_56743_)
						.m_60913_(-1.0F, 3600000.0F)
						.m_60993_()
						.m_60955_()
						.m_60953_(state -> state.m_61143_(FILLED) ? LIT_LIGHT_LEVEL : 0)
		);
	}

	public static BlockPos getLowerHalfPos(BlockState state, BlockPos pos) {
		// The upper half maps one block down: a top half at y 65 gives y 64, and a lower half
		// returns its own position.
		return state.m_61143_(HALF) == DoubleBlockHalf.UPPER ? pos.m_7495_() : pos;
	}

	@Override
	@Nonnull
	public RenderShape m_7514_(@Nonnull BlockState state) {
		// Only the lower half is drawn, with the animated entity renderer; the upper half draws
		// nothing.
		return state.m_61143_(HALF) == DoubleBlockHalf.LOWER ? RenderShape.ENTITYBLOCK_ANIMATED : RenderShape.INVISIBLE;
	}

	// Only the lower half holds the block entity
	@Override
	public BlockEntity m_142194_(@Nonnull BlockPos pos, @Nonnull BlockState state) {
		return state.m_61143_(HALF) == DoubleBlockHalf.LOWER ? ModBlocks.MATERIAL_SHRINE_TILE_ENTITY.m_155264_(pos, state) : null;
	}

	@Nullable
	@Override
	public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(@Nonnull Level level, @Nonnull BlockState state, @Nonnull BlockEntityType<T> type) {
		// Matches the requested type against the shrine type, so only the lower half's entity is
		// ticked.
		return BlockHelper.getTicker(type, ModBlocks.MATERIAL_SHRINE_TILE_ENTITY, MaterialShrineTileEntity::tick);
	}

	@Override
	@Nonnull
	public InteractionResult m_6227_(@Nonnull BlockState state, @Nonnull Level level, @Nonnull BlockPos pos, @Nonnull Player player, @Nonnull InteractionHand hand, @Nonnull BlockHitResult result) {
		// Gives a sided success built from the client flag; no menu is opened and no state is
		// changed here.
		return InteractionResult.m_19078_(level.m_5776_());
	}
}
