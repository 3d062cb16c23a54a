/*
 * Handles a client request to craft a forge recipe at a chosen level, with shift asking for the
 * result to go straight into the inventory. handle checks that the open menu is a
 * ForgeCraftingMenu and then calls craft. craft finds a recipe the player can make among the
 * tile's supported types and picks where the output will go. It then bounds the level and charges
 * the materials, plus a coin cost for menus that pay coins by value. After delivery it runs the
 * level call at the tile and the menu update, then calls onForgeCraft. Last, it sends a
 * ForgeParticleMessage to players tracking the tile's chunk and posts a ForgeGearEvent.
 */
package selnenor.vault.network.message;

import selnenor.vault.block.entity.base.ForgeRecipeTileEntity;
import selnenor.vault.config.recipe.ForgeRecipeType;
import selnenor.vault.container.oversized.OverSizedItemStack;
import selnenor.vault.container.spi.ForgeCraftingMenu;
import selnenor.vault.event.event.ForgeGearEvent;
import selnenor.vault.gear.crafting.recipe.VaultForgeRecipe;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.util.CoinDefinition;
import selnenor.vault.util.InventoryUtil;
import selnenor.vault.util.SidedHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.network.NetworkEvent;

public class VaultForgeRequestCraftMessage {

	private final ResourceLocation recipe;
	private final int level;
	private final boolean shift;

	public VaultForgeRequestCraftMessage(ResourceLocation recipe, int level, boolean shift) {
		this.recipe = recipe;
		this.level = level;
		this.shift = shift;
	}

	public static void encode(VaultForgeRequestCraftMessage message, FriendlyByteBuf buffer) {
		buffer.m_130085_(message.recipe);
		buffer.writeInt(message.level);
		buffer.writeBoolean(message.shift);
	}

	public static VaultForgeRequestCraftMessage decode(FriendlyByteBuf buffer) {
		return new VaultForgeRequestCraftMessage(buffer.m_130281_(), buffer.readInt(), buffer.readBoolean());
	}

	public static void handle(VaultForgeRequestCraftMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> {
			ServerPlayer sender = context.getSender();
			if (sender == null) {
				return;
			}

			AbstractContainerMenu openContainer = sender.f_36096_;
			if (!(openContainer instanceof ForgeCraftingMenu forge)) {
				return;
			}

			craft(sender, forge, message);
		});
		context.setPacketHandled(true);
	}

	private static void craft(ServerPlayer player, ForgeCraftingMenu forge, VaultForgeRequestCraftMessage message) {
		ForgeRecipeTileEntity tile = forge.getTile();
		if (tile == null) {
			return;
		}

		VaultForgeRecipe recipe = findCraftableRecipe(tile, message.recipe, player, message.level);
		if (recipe == null) {
			return;
		}

		Slot resultSlot = forge.getResultSlot();
		// The destination is chosen before anything is charged, so a craft whose output has
		// nowhere to go costs nothing.
		Optional<Destination> destination = destinationFor(player.m_150109_(), resultSlot, recipe.getOutput(), message.shift);
		if (destination.isEmpty()) {
			return;
		}

		// maxLevel is the smaller of the configured maximum and the player's vault level, so 100
		// and 40 give 40. The requested level is then bounded by 0 and maxLevel.
		int maxLevel = Math.min(ModConfigs.LEVELS_META.getMaxLevel(), SidedHelper.getVaultLevel(player));
		int craftLevel = Mth.m_14045_(message.level, 0, maxLevel);
		List<ItemStack> price = recipe.getInputs(craftLevel);
		// When the menu pays coins by value, coins are dropped from the material list and their
		// combined bronze value becomes a separate coin cost. Otherwise the whole price is taken
		// as materials and the coin cost is 0.
		List<ItemStack> materials = forge.paysCoinsByValue() ? CoinDefinition.withoutCoins(price) : price;
		long coinCost = forge.paysCoinsByValue() ? CoinDefinition.bronzeValueOf(price) : 0L;
		Inventory playerInventory = player.m_150109_();
		// A player for whom m_7500_ is true never pays the coin cost, although the materials are
		// still taken.
		boolean payingCoins = coinCost > 0L && !player.m_7500_();

		if (payingCoins && CoinDefinition.totalBronzeValue(InventoryUtil.findAllItems(player)) < coinCost) {
			return;
		}

		// The call with true runs first and must succeed. Only then does the call with false run,
		// recording the used stacks in consumed, which createOutput later receives.
		if (!InventoryUtil.consumeInputs(materials, playerInventory, forge.getRecipeInputInventory(), true)) {
			return;
		}

		List<OverSizedItemStack> consumed = new ArrayList<>();
		if (!InventoryUtil.consumeInputs(materials, playerInventory, forge.getRecipeInputInventory(), false, consumed)) {
			return;
		}

		if (payingCoins && !CoinDefinition.payBronzeValue(player, InventoryUtil.findAllItems(player), coinCost)) {
			return;
		}

		ItemStack output = recipe.createOutput(consumed, player, craftLevel);
		deliver(player, resultSlot, output, destination.get());

		player.f_19853_.m_46796_(1030, tile.m_58899_(), 0);
		player.f_36096_.m_38946_();
		forge.onForgeCraft(player);

		ModNetwork.sendTrackingChunk(
				new ForgeParticleMessage(tile.m_58899_()),
				player.f_19853_.m_46745_(tile.m_58899_())
		);

		MinecraftForge.EVENT_BUS.post(new ForgeGearEvent(player, recipe));
	}

	private static VaultForgeRecipe findCraftableRecipe(ForgeRecipeTileEntity tile, ResourceLocation id, ServerPlayer player, int level) {
		for (ForgeRecipeType type : tile.getSupportedRecipeTypes()) {
			VaultForgeRecipe recipe = type.getRecipe(id);
			if (recipe != null && recipe.canCraft(player, level)) {
				return recipe;
			}
		}

		return null;
	}

	/**
	 * With shift, the inventory is chosen when the output fits there. Otherwise the result slot is
	 * used if it can take the output. Without shift, an occupied slot can still be used when its
	 * current stack fits in the inventory. With shift and both the inventory and the slot unable
	 * to take the output, no destination exists and nothing is crafted.
	 */
	private static Optional<Destination> destinationFor(Inventory inventory, Slot resultSlot, ItemStack output, boolean shift) {
		if (shift && InventoryUtil.fits(inventory, output)) {
			return Optional.of(Destination.INVENTORY);
		}
		if (resultSlotCanTake(resultSlot, output)) {
			return Optional.of(Destination.RESULT_SLOT);
		}
		if (!shift && InventoryUtil.fits(inventory, resultSlot.m_7993_())) {
			return Optional.of(Destination.RESULT_SLOT_AFTER_MOVING_OUT);
		}

		return Optional.empty();
	}

	/**
	 * The slot accepts the output when it is empty, or when all three checks on the held stack and
	 * the output pass. The last of these checks bounds the sum of the two stacks' counts by the
	 * held stack's limit.
	 */
	private static boolean resultSlotCanTake(Slot resultSlot, ItemStack output) {
		ItemStack held = resultSlot.m_7993_();
		if (held.m_41619_()) {
			return true;
		}

		return held.m_41753_()
				&& ItemStack.m_150942_(held, output)
				&& held.m_41613_() + output.m_41613_() <= held.m_41741_();
	}

	/**
	 * The created output can differ from the stack that destinationFor checked, so deliver checks
	 * again. A failed INVENTORY insert falls through to the result slot, and if the slot cannot
	 * take the output either, the output goes to m_36176_.
	 */
	private static void deliver(ServerPlayer player, Slot resultSlot, ItemStack output, Destination destination) {
		if (output.m_41619_()) {
			return;
		}
		if (destination == Destination.INVENTORY && player.m_150109_().m_36054_(output)) {
			return;
		}
		if (destination == Destination.RESULT_SLOT_AFTER_MOVING_OUT) {
			// The slot's stack is copied before the slot is overwritten, and it is the copy that
			// goes into the inventory.
			ItemStack movedOut = resultSlot.m_7993_().m_41777_();
			resultSlot.m_5852_(output);
			player.m_150109_().m_150079_(movedOut);
			return;
		}
		if (resultSlotCanTake(resultSlot, output)) {
			ItemStack held = resultSlot.m_7993_();
			if (held.m_41619_()) {
				resultSlot.m_5852_(output);
			} else {
				held.m_41769_(output.m_41613_());
				resultSlot.m_5852_(held);
			}
			return;
		}

		player.m_36176_(output, false);
	}

	public enum Destination {
		RESULT_SLOT,
		RESULT_SLOT_AFTER_MOVING_OUT,
		INVENTORY
	}
}
