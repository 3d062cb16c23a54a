/*
 * Defines a plain block that owns a MapMarkerBlockEntity, together with its block item. The item
 * is left out of the creative tab listing. It always shows the fixed name "Map Marker (Legacy)" in
 * white, whatever the stack holds.
 */
package selnenor.vault.block;

import selnenor.vault.block.entity.MapMarkerBlockEntity;
import selnenor.vault.init.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MapMarkerBlock extends Block implements EntityBlock {
	public MapMarkerBlock(Properties properties) {
		super(properties);
	}

	@Nullable
	@Override
	public BlockEntity m_142194_(@NotNull BlockPos pPos, @NotNull BlockState pState) {
		// A new entity is made for each position and state.
		return new MapMarkerBlockEntity(pPos, pState);
	}

	public static class MapMarkerBlockItem extends BlockItem {
		public MapMarkerBlockItem(MapMarkerBlock block) {
			// The item is put in the mod's group, although its listing method adds nothing.
			super(block, new Item.Properties().m_41486_().m_41491_(ModItems.VAULT_MOD_GROUP));
		}

		// Hidden from creative tabs
		@Override
		public void m_6787_(CreativeModeTab group, NonNullList<ItemStack> items) {

		}

		@NotNull
		@Override
		public Component m_7626_(ItemStack pStack) {
			// The colour 16777215 is 0xFFFFFF, every RGB channel at full; the stack itself is not
			// read.
			return (new TextComponent("Map Marker (Legacy)")).m_130948_(Style.f_131099_.m_178520_(16777215));
		}
	}
}
