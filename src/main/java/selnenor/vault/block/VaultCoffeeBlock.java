/*
 * Horizontally facing block that, when used with an EMPTY_GLASS, swaps the glass for one of three
 * drinks picked at random on the server and plays a sound.
 */
package selnenor.vault.block;

import selnenor.vault.init.ModItems;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

public class VaultCoffeeBlock extends Block {

	public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

	public VaultCoffeeBlock() {
		// Properties are copied from another block, then strength is set to 2 and 6.
		super(Block.Properties.m_60926_(Blocks.f_50075_).m_60913_(2F, 6F).m_60955_());
		// NORTH is only a valid default because m_7926_ registers FACING.
		this.m_49959_(this.m_49966_().m_61124_(FACING, Direction.NORTH));
	}

	@Override
	protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
		builder.m_61104_(FACING);
	}

	@Nullable
	@Override
	public BlockState m_5573_(BlockPlaceContext context) {
		// FACING is set opposite to the context's horizontal direction.
		return this.m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
	}

	@Override
	public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
		ItemStack heldItem = player.m_21120_(hand);

		// Any other held item returns PASS so other uses of the item can still run.
		if (!heldItem.m_150930_(ModItems.EMPTY_GLASS)) {
			return InteractionResult.PASS;
		}

		// The drink is chosen and handed over only when f_46443_ is false.
		if (!level.f_46443_) {

			Item[] items = new Item[] {ModItems.CAFE_VIENNE, ModItems.HOT_CHOCOLATE, ModItems.LATTE_MACCHIATO};
			// Math.random() in [0, 1) times 3, cast to int, gives index 0, 1 or 2 with equal
			// chance.
			Item giveItem = items[(int) (Math.random() * items.length)];
			// The helper exchanges the held glass for the drink, and the returned stack is put
			// back into the same hand.
			ItemStack filled = ItemUtils.m_41813_(heldItem, player, new ItemStack(giveItem));
			player.m_21008_(hand, filled);
			level.m_5594_(null, pos, SoundEvents.f_11770_, SoundSource.BLOCKS, 1, 1);
		}

		return InteractionResult.m_19078_(level.f_46443_);
	}
}
