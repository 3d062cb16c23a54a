/*
 * Defines a faced block with a block entity that, in m_5707_, drops an item carrying that entity's
 * data. Placement copies the context's m_8125_ direction straight into FACING, and the outline is
 * the same for every state. On the side where f_46443_ is false, the trophy entity writes into the
 * item's BlockEntityTag before the superclass handling runs.
 */
package selnenor.vault.block;

import selnenor.vault.block.base.FacedBlock;
import selnenor.vault.block.entity.PvPTrophyTileEntity;
import selnenor.vault.init.ModBlocks;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class PvPTrophyBlock extends FacedBlock implements EntityBlock {

	public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

	public PvPTrophyBlock() {
		super(BlockBehaviour.Properties
				.m_60939_(Material.f_76279_)
				.m_60918_(SoundType.f_56743_)
				.m_60999_()
				.m_60955_()
				.m_60913_(5.0F, 6.0F));

		// The default state faces NORTH before placement picks a direction.
		this.m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
	}

	@Nonnull
	@Override
	public VoxelShape m_5940_(@Nonnull BlockState state, @Nonnull BlockGetter worldIn, @Nonnull BlockPos pos, @Nonnull CollisionContext context) {
		// Every state and position returns this same shape.
		return Shapes.m_83144_();
	}

	@Override
	public BlockEntity m_142194_(BlockPos pPos, BlockState pState) {
        return ModBlocks.PVP_TROPHY_TILE_ENTITY.m_155264_(pPos, pState);
	}

	@Nullable
	@Override
	public BlockState m_5573_(BlockPlaceContext context) {
		return this.m_49966_().m_61124_(FACING, context.m_8125_());
	}

	@Override
	public void m_5707_(@Nonnull Level world, @Nonnull BlockPos pos, @Nonnull BlockState state, @Nonnull Player player) {
		// No item is spawned where f_46443_ is true or where m_7500_ holds for the player.
		if (!world.f_46443_ && !player.m_7500_()) {
			ItemStack itemStack = new ItemStack(this);
			// The data goes under "BlockEntityTag", the key vanilla reads back into the block
			// entity when the item is placed, so the trophy's state comes back with the block.
			CompoundTag blockEntityTag = itemStack.m_41698_("BlockEntityTag");
			BlockEntity tileEntity = world.m_7702_(pos);

			// If the entity at pos is not a PvPTrophyTileEntity, the item still drops, but its tag
			// holds no trophy data.
			if (tileEntity instanceof PvPTrophyTileEntity) {
				PvPTrophyTileEntity trophy = (PvPTrophyTileEntity) tileEntity;
				trophy.writeToEntityTag(blockEntityTag);
			}

			// The item spawns at the block centre, so pos (10, 64, −3) gives (10.5, 64.5, −2.5).
			ItemEntity itemEntity = new ItemEntity(world, pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D, itemStack);
			itemEntity.m_32060_();
			world.m_7967_(itemEntity);
		}

		// The superclass is called on every path, whether or not an item was dropped.
		super.m_5707_(world, pos, state, player);
	}
}
