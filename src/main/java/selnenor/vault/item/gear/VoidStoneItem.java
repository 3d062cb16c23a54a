/*
 * A vault gear item with limited vault uses, equippable through the Curios API, that keeps its
 * uses, used vaults and free used vaults in UsesGearData stored on the stack. Each uses accessor
 * reads that data fresh from the stack, and each mutator writes it back, so a change lasts only
 * through that write. When rolling finishes, the uses are drawn from the void stone config by
 * rarity. The item bar and tooltip then show the remaining share, and unidentified stones report a
 * full share. Equipping adds no attribute modifiers, and the tooltip warns while the Junk
 * Management research is not done.
 */
package selnenor.vault.item.gear;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.gear.VaultGearClassification;
import selnenor.vault.gear.VaultGearHelper;
import selnenor.vault.gear.VaultGearState;
import selnenor.vault.gear.VaultGearType;
import selnenor.vault.gear.data.AttributeGearData;
import selnenor.vault.gear.data.UsesGearData;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.item.VaultGearItem;
import selnenor.vault.gear.tooltip.GearTooltip;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModOptions;
import selnenor.vault.research.StageManager;
import selnenor.vault.world.data.DiscoveredModelsData;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

public class VoidStoneItem extends Item implements VaultGearItem, ICurioItem, IVaultUsesItem {
	public static final String SLOT = "vault_pendant";

	public VoidStoneItem(ResourceLocation id) {
		super(new Properties().m_41487_(1));
		setRegistryName(id);
	}

	@Override
	public boolean isRepairable(@NotNull ItemStack stack) {
		return false;
	}

	/** A plain void stone, as recipes make it. */
	public ItemStack defaultItem() {
		return new ItemStack(this);
	}

	/**
	 * Reads the state from VaultGearData directly, or else from the first STATE attribute with
	 * UNIDENTIFIED as default. Any state other than identified reports 1.0, and an identified
	 * stone reports 1 minus used/uses, so 3 of 10 gives 0.7. A stack of another item, or one whose
	 * m_41619_ is true, gives 0.
	 */
	public static float getUsePercentage(ItemStack input) {
		if (input.m_41619_()) {
			return 0.0F;
		} else if (input.m_41720_() instanceof VoidStoneItem item) {
			AttributeGearData data = AttributeGearData.read(input);

			VaultGearState state;
			if (data instanceof VaultGearData gearData) {
				state = gearData.getState();
			} else {
				state = data.getFirstValue(ModGearAttributes.STATE).orElse(VaultGearState.UNIDENTIFIED);
			}

			if (state != VaultGearState.IDENTIFIED) {
				return 1.0F;
			} else {
				int uses = item.getUsedVaults(input).size();
				int maxUses = item.getUses(input);
				return 1.0F - (float)uses / (float)maxUses;
			}
		} else {
			return 0.0F;
		}
	}

	@Override
	public int m_142158_(ItemStack stack) {
		// Same scaling as the shared helper: 0.7 gives round(13 - 0.3 * 13) = round(9.1) = 9.
		return Math.round(13.0F - (1.0F - getUsePercentage(stack)) * 13.0F);
	}

	@Override
	public int m_142159_(ItemStack stack) {
		// A third of the share goes in as the first argument, so a full share gives 1/3.
		return Mth.m_14169_(getUsePercentage(stack) / 3.0F, 1.0F, 1.0F);
	}

	@Override
	public boolean m_142522_(ItemStack stack) {
		// With the stack-size option on, the bar is never shown; otherwise it shows only for an
		// identified stone whose share is not exactly 1.0, so a stone with no used vaults yet
		// shows no bar.
		if (ModOptions.SHOW_USES_AS_STACK_SIZE.getValue()) {
			return false;
		} else {
			return this.getState(stack) == VaultGearState.IDENTIFIED && getUsePercentage(stack) != 1.0F;
		}
	}

	@Override
	public int getDefaultTooltipHideFlags(@NotNull ItemStack stack) {
		// Adds the MODIFIERS part to the inherited hide flags, so that tooltip part is hidden as
		// well.
		return super.getDefaultTooltipHideFlags(stack) | ItemStack.TooltipPart.MODIFIERS.m_41809_();
	}

	public List<net.minecraft.network.chat.Component> getAttributesTooltip(List<net.minecraft.network.chat.Component> tooltips, ItemStack stack) {
		// Ignores both arguments and adds no attribute lines.
		return Collections.emptyList();
	}

	@Override
	public int getUses(ItemStack stack) {
		if (!stack.m_41619_() && stack.m_41720_() instanceof VoidStoneItem) {
			// The cast requires AttributeGearData.read to yield UsesGearData for this item; the
			// same holds for every uses accessor below.
			UsesGearData data = (UsesGearData) AttributeGearData.read(stack);
			return data.getVaultUses();
		} else {
			return 0;
		}
	}

	@Override
	public void setUses(ItemStack stack, int uses) {
		if (!stack.m_41619_() && stack.m_41720_() instanceof VoidStoneItem) {
			UsesGearData data = (UsesGearData) AttributeGearData.read(stack);
			data.setVaultUses(uses);
			// The new count is kept on the stack only once the data is written back.
			data.write(stack);
		}
	}

	@Override
	public List<UUID> getUsedVaults(ItemStack stack) {
		if (!stack.m_41619_() && stack.m_41720_() instanceof VoidStoneItem) {
			UsesGearData data = (UsesGearData) AttributeGearData.read(stack);
			return data.getUsedVaults();
		} else {
			return Collections.emptyList();
		}
	}

	@Override
	public List<UUID> getFreeUsedVaults(ItemStack stack) {
		if (!stack.m_41619_() && stack.m_41720_() instanceof VoidStoneItem) {
			UsesGearData data = (UsesGearData) AttributeGearData.read(stack);
			return data.getFreeVaultUses();
		} else {
			return Collections.emptyList();
		}
	}

	@Override
	public void addUsedVault(ItemStack stack, UUID vaultId) {
		if (!stack.m_41619_() && stack.m_41720_() instanceof VoidStoneItem) {
			UsesGearData data = (UsesGearData) AttributeGearData.read(stack);
			// The id is added to the list held by the data read here, and it lasts on the stack
			// only through the write that follows.
			data.getUsedVaults().add(vaultId);
			data.write(stack);
		}
	}

	@Override
	public void addFreeUsedVault(ItemStack stack, UUID vaultId) {
		if (!stack.m_41619_() && stack.m_41720_() instanceof VoidStoneItem) {
			UsesGearData data = (UsesGearData) AttributeGearData.read(stack);
			// Free used vaults count toward VaultUsesHelper.isUsableInVault but not toward the
			// remaining uses or the bar.
			data.getFreeVaultUses().add(vaultId);
			data.write(stack);
		}
	}

	@Override
	public Multimap<Attribute, AttributeModifier> getAttributeModifiers(SlotContext context, UUID uuid, ItemStack stack) {
		// An empty multimap, so wearing the stone in a curio slot changes no attributes.
		return ImmutableMultimap.of();
	}

	@Override
	public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
		return VaultGearHelper.shouldPlayGearReequipAnimation(oldStack, newStack, slotChanged);
	}

	@Override
	public Component m_7626_(ItemStack stack) {
		return VaultGearHelper.getDisplayName(stack, super.m_7626_(stack));
	}

	@Override
	public void m_7373_(ItemStack stack, @Nullable Level worldIn, List<Component> tooltip, TooltipFlag flagIn) {
		// The research check runs only after configs are initialized; until Junk Management is
		// researched, a red line and a blank line head the tooltip.
		if (ModConfigs.isInitialized() && !StageManager.RESEARCH_TREE.isResearched(ModConfigs.RESEARCHES.getByName("Junk Management"))) {
			tooltip.add(new TextComponent("Unlock \"Junk Management\" to equip").m_130940_(ChatFormatting.RED));
			tooltip.add(TextComponent.f_131282_);
		}

		if (this.getState(stack) == VaultGearState.IDENTIFIED) {
			int totalUses = this.getUses(stack);
			int used = this.getUsedVaults(stack).size();
			// Remaining uses are floored at 0, so 5 uses with 7 used vaults shows 0.
			int remaining = Math.max(totalUses - used, 0);
			MutableComponent usesTxt = new TextComponent("Uses: ").m_7220_(new TextComponent(String.valueOf(remaining)));
			tooltip.add(usesTxt);
		}

		tooltip.addAll(this.createTooltip(stack, GearTooltip.itemTooltip()));
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
		ItemStack heldStack = player.m_21120_(hand);
		EquipmentSlot slot = Mob.m_147233_(heldStack);
		// The inherited use action runs only when canEquip allows the derived slot; otherwise the
		// held stack is returned through m_19100_. Either result is then passed to
		// VaultGearHelper.rightClick.
		InteractionResultHolder<ItemStack> defaultAction = this.canEquip(heldStack, slot, player) ? super.m_7203_(level, player, hand) : InteractionResultHolder.m_19100_(heldStack);
		return VaultGearHelper.rightClick(level, player, hand, defaultAction);
	}

	@Override
	public void m_6883_(ItemStack stack, Level level, Entity entity, int itemSlot, boolean isSelected) {
		// Gear ticking runs only for a ServerPlayer holder, and only after the inherited inventory
		// tick.
		super.m_6883_(stack, level, entity, itemSlot, isSelected);
		if (entity instanceof ServerPlayer serverPlayer) {
			vaultGearTick(stack, serverPlayer);
		}
	}

	@Override
	public Optional<UUID> getUuid(ItemStack stack) {
		return AttributeGearData.readUUID(stack);
	}

	@Override
	public boolean isValidInput(ItemStack input) {
		// Any stack whose m_41619_ is false and that carries attribute gear data is accepted,
		// whatever its item.
		return !input.m_41619_() && AttributeGearData.hasData(input);
	}

	@Override
	public float getResultPercentage(ItemStack input) {
		if (input.m_41619_()) {
			return 0.0F;
		} else if (this.getState(input) != VaultGearState.IDENTIFIED) {
			return 1.0F;
		} else {
			int uses = this.getUsedVaults(input).size();
			int maxUses = this.getUses(input);
			return 1.0F - (float)uses / (float)maxUses;
		}
	}

	@Override
	public void m_6787_(@NotNull CreativeModeTab group, @NotNull NonNullList<ItemStack> items) {
		// An entry is added only when m_41389_ accepts the tab, and its state is written to the
		// stack as unidentified.
		if (m_41389_(group)) {
			ItemStack stack = new ItemStack(this);
			VaultGearData data = VaultGearData.read(stack);
			data.setState(VaultGearState.UNIDENTIFIED);
			data.write(stack);

			items.add(stack);
		}
	}

	@Override
	public void tickFinishRoll(ItemStack stack, @Nullable Player player, boolean identify) {
		// The default roll finish runs first, then uses are drawn from the void stone config for
		// the stack's rarity with a JavaRandom from ofNanoTime. The result replaces any earlier
		// count.
		VaultGearItem.super.tickFinishRoll(stack, player, identify);
		this.setUses(stack, ModConfigs.VOID_STONE.getUses(VaultGearData.read(stack).getRarity(), JavaRandom.ofNanoTime()));
	}

	@NotNull
	@Override
	public VaultGearClassification getClassification(ItemStack stack) {
		return VaultGearClassification.VOID_STONE;
	}

	@NotNull
	@Override
	public VaultGearType getGearType(ItemStack stack) {
		return VaultGearType.VOID_STONE;
	}

	@Override
	public ResourceLocation getRandomModel(ItemStack stack, Random random, @Nullable Player player, @Nullable DiscoveredModelsData discoveredModelsData) {
		// The model depends only on the rarity and the given random; the player and the discovered
		// models are not consulted.
		VaultGearData data = VaultGearData.read(stack);
		return ModConfigs.VOID_STONE.getRandomModel(data.getRarity(), random);
	}

	/**
	 * Left empty, so no durability lines are added.
	 */
	@Override
	public void addTooltipDurability(List<Component> tooltip, ItemStack stack) {
	}

	/**
	 * Left empty, so no repair lines are added.
	 */
	@Override
	public void addRepairTooltip(List<Component> tooltip, int usedRepairs, int totalRepairs) {
	}

	public static boolean isIdentified(ItemStack stack) {
		// Same two-way state read as getUsePercentage; a missing STATE attribute counts as not
		// identified.
		AttributeGearData data = AttributeGearData.read(stack);
		if (data instanceof VaultGearData gearData) {
			return gearData.getState().equals(VaultGearState.IDENTIFIED);
		} else {
			return data.getFirstValue(ModGearAttributes.STATE).orElse(VaultGearState.UNIDENTIFIED).equals(VaultGearState.IDENTIFIED);
		}
	}

	@Override
	public boolean isStackIdentified(ItemStack stack) {
		return isIdentified(stack);
	}
}
