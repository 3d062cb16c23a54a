/*
 * Handles a client's request to craft a personal vault crystal at the personal vault crafting
 * container. The server checks the open container, the player's greed tier, and a crystal of at
 * least level 100 found in the tile or player inventory. It then consumes the recipe from both
 * inventories and builds a personal crystal bound to the player. Afterwards it plays a sound,
 * calls m_38946_ on the container and sends a particle message for the tile's chunk.
 */
package selnenor.vault.network.message;

import selnenor.vault.block.entity.PersonalVaultTileEntity;
import selnenor.vault.container.PersonalVaultCraftingContainer;
import selnenor.vault.container.oversized.OverSizedInventory;
import selnenor.vault.container.oversized.OverSizedItemStack;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.VaultCrystalItem;
import selnenor.vault.item.crystal.layout.PersonalCrystalLayout;
import selnenor.vault.item.crystal.modifiers.PersonalCrystalModifiers;
import selnenor.vault.item.crystal.objective.PersonalCrystalObjective;
import selnenor.vault.item.crystal.properties.CapacityCrystalProperties;
import selnenor.vault.item.crystal.theme.RandomPersonalCrystalTheme;
import selnenor.vault.util.InventoryUtil;
import selnenor.vault.world.data.PlayerGreedTreeData;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public class PersonalVaultRequestCraftMessage {
	/**
	 * Chooses where the crafted crystal goes: when true the player's inventory is tried first,
	 * otherwise the result slot gets it directly.
	 */
	private final boolean shift;

	public PersonalVaultRequestCraftMessage(boolean shift) {
		this.shift = shift;
	}

	public static void encode(PersonalVaultRequestCraftMessage message, FriendlyByteBuf buffer) {
		buffer.writeBoolean(message.shift);
	}

	public static PersonalVaultRequestCraftMessage decode(FriendlyByteBuf buffer) {
		return new PersonalVaultRequestCraftMessage(buffer.readBoolean());
	}

	public static void handle(PersonalVaultRequestCraftMessage message,
			Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> {
			ServerPlayer requester = context.getSender();

			if (requester == null)
				return;

			if (!(requester.f_36096_ instanceof PersonalVaultCraftingContainer container))
				return;

			// The craft continues only when the result slot's stack passes m_41619_, the same test
			// that detects findCrystalInput's not-found value below.
			if (!container.getResultSlot().m_7993_().m_41619_())
				return;

			PersonalVaultTileEntity tile = container.getTileEntity();
			if (tile == null)
				return;

			int greedTier = PlayerGreedTreeData.get(requester.m_183503_()).getGreedTier(requester.m_142081_());
			
			// A greed tier of 0 or less stops the craft; the tier is also passed to getRecipe to
			// pick the ingredients.
			if (greedTier < 1)
				return;

			OverSizedInventory tileInventory = tile.getInventory();
			ItemStack crystalInput = findCrystalInput(requester.m_150109_(), tileInventory);
			if (crystalInput.m_41619_())
				return;

			CrystalData crystalData = CrystalData.read(crystalInput);
			int crystalLevel = crystalData.getProperties().getLevel().orElse(0);
			// isValidCrystalInput already requires level 100, so this repeats that rule on the
			// chosen stack; a missing level counts as 0 and fails.
			if (crystalLevel < 100)
				return;

			List<ItemStack> recipe = PersonalVaultCraftingContainer.getRecipe(requester, greedTier);
			// Take the crystal that passed the checks, not the first crystal of any kind.
			recipe.set(0, crystalInput.m_41777_());

			Inventory inventory = requester.m_150109_();

			List<OverSizedItemStack> edges = new ArrayList<>();
			// The first call, with true, acts as a gate: if it returns false, the second call with
			// false and the edges list is never made.
			if (!InventoryUtil.consumeInputs(recipe, inventory, tileInventory, true))
				return;

			if (!InventoryUtil.consumeInputs(recipe, inventory, tileInventory, false, edges))
				return;

			// The new crystal carries the requester's UUID in both its layout and its modifiers,
			// and its PersonalCrystalObjective makes isValidCrystalInput reject it, so a crafted
			// crystal can't feed another craft.
			ItemStack output = VaultCrystalItem.create(crystal -> {
				crystal.setObjective(new PersonalCrystalObjective());
				PersonalCrystalLayout layout = new PersonalCrystalLayout();
				layout.setPlayerUuid(requester.m_142081_());
				crystal.setLayout(layout);
				crystal.setTheme(new RandomPersonalCrystalTheme());

				PersonalCrystalModifiers modifiers = new PersonalCrystalModifiers();
				modifiers.setPlayerUuid(requester.m_142081_());
				crystal.setModifiers(modifiers);

				crystal.setProperties(new CapacityCrystalProperties().setVolume(0).setUnmodifiable(true));
			});

			if (message.shift) {
				// If m_36054_ returns false for the player's inventory, the crystal falls back to
				// the result slot.
				if (!requester.m_150109_().m_36054_(output)) {
					container.getResultSlot().m_5852_(output);
				}
			} else {
				container.getResultSlot().m_5852_(output);
			}

			requester.f_19853_.m_5594_(null, requester.m_142538_(), SoundEvents.f_11778_, SoundSource.BLOCKS, 0.85F, 1.0F);
			container.m_38946_();

			ModNetwork.sendTrackingChunk(new ForgeParticleMessage(tile.m_58899_()), requester.f_19853_.m_46745_(tile.m_58899_()));
		});
		context.setPacketHandled(true);
	}

	private static boolean isValidCrystalInput(ItemStack stack) {
		if (!(stack.m_41720_() instanceof VaultCrystalItem))
			return false;

		CrystalData data = CrystalData.read(stack);
		// Example: a level 120 crystal with any other objective passes; a level 99 crystal, a
		// personal one, or one with no level (read as 0) fails.
		return !(data.getObjective() instanceof PersonalCrystalObjective) && data.getProperties().getLevel().orElse(0) >= 100;
	}

	private static ItemStack findCrystalInput(Inventory playerInventory, OverSizedInventory tileInventory) {
		// The tile inventory is searched before the player's inventory, and the first match is
		// returned as the live stack, which is why handle copies it into the recipe.
		for (int i = 0; i < tileInventory.m_6643_(); i++) {
			ItemStack stack = tileInventory.m_8020_(i);
			if (isValidCrystalInput(stack))
				return stack;
		}

		for (int i = 0; i < playerInventory.m_6643_(); i++) {
			ItemStack stack = playerInventory.m_8020_(i);
			if (isValidCrystalInput(stack))
				return stack;
		}

		return ItemStack.f_41583_;
	}
}
