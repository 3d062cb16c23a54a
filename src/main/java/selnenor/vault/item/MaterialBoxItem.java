/*
 * Defines a stackable item that, when used on the server, draws one random product from the
 * material box pool for the player's vault level and gives it to the player. The pool comes from
 * the MATERIAL_BOX config, and the level is read from the world's saved vault stats. The item
 * always renders with the enchantment glint and adds a usage line to its tooltip.
 */
package selnenor.vault.item;

import selnenor.vault.config.MaterialBoxConfig;
import selnenor.vault.config.entry.vending.ProductEntry;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.util.data.WeightedList;
import selnenor.vault.world.data.PlayerVaultStatsData;

import java.util.List;
import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class MaterialBoxItem extends Item {

	public MaterialBoxItem(ResourceLocation id) {
		// Listed under the mod's creative tab, and stacks to 16.
		super(new Properties().m_41491_(ModItems.VAULT_MOD_GROUP).m_41487_(16));
		this.setRegistryName(id);
	}
	@Override
	public InteractionResultHolder<ItemStack> m_7203_ (Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.m_21120_(hand);

		// Rolling and giving happen only on the server; the client returns at once and leaves the
		// stack untouched.
		if (level.m_5776_()) {
			return InteractionResultHolder.m_19090_(stack);
		}

		ServerPlayer serverPlayer = (ServerPlayer) player;

		int vaultLevel = getVaultLevel(serverPlayer);

		MaterialBoxConfig config = ModConfigs.MATERIAL_BOX;
		WeightedList<ProductEntry> pool = config.getPool(vaultLevel);

		// An empty pool, or a draw that yields no entry, returns the stack unconsumed, so the box
		// is not used up when no product exists for that level.
		if(pool.isEmpty()) {
			return InteractionResultHolder.m_19100_(stack);
		}

		ProductEntry selectedEntry = pool.getRandom(new Random());

		if(selectedEntry == null) {
			return InteractionResultHolder.m_19100_(stack);
		}

		ItemStack reward = selectedEntry.generateItemStack();

		// If the inventory cannot take the reward, it is dropped at the player rather than lost.
		if(!player.m_150109_().m_36054_(reward)) {
			player.m_36176_(reward, false);
		}

		level.m_6263_(null, player.m_20185_() , player.m_20186_() , player.m_20189_()  , SoundEvents.f_12019_, SoundSource.PLAYERS, 1.0f, 1.0f);
		// One box is consumed only after the reward has been handed out.
		stack.m_41774_(1);

		return InteractionResultHolder.m_19096_(stack);
	}

	private int getVaultLevel(ServerPlayer sPlayer) {
		// Reads the level from the server level's saved vault stats data for this player.
		return PlayerVaultStatsData.get(sPlayer.m_183503_()).getVaultStats(sPlayer).getVaultLevel();
	}

	@Override
	public void m_7373_ (ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
		super.m_7373_(stack, level, tooltip, flag);

		tooltip.add(new TextComponent("Right-click to open and receive materials").m_130940_(ChatFormatting.GRAY));
	}

	@Override
	public boolean m_5812_(ItemStack stack) {
		return true;
	}

}
