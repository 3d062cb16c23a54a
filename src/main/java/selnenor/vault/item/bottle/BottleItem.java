package selnenor.vault.item.bottle;

import selnenor.vault.client.render.potion.PotionTooltip;
import selnenor.vault.config.PotionConfig;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.integration.IntegrationCurios;
import selnenor.vault.util.SidedHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.jetbrains.annotations.NotNull;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

/**
 * The Vault Potion: a curio that is drunk on use.
 *
 * <p>All state (slotted effects, charges, fill, drink mode, bound vault, infusion)
 * is stored in the stack's NBT.
 */
public class BottleItem extends Item implements ICurioItem {
	/** The Curios slot identifier for the potion. */
	public static final String SLOT = "vault_potion";

	public static final String SLOTS = "slots";
	public static final String CHARGES = "charges";
	/** Fill progress, kept within 0..1. */
	public static final String FILL = "fill";
	public static final String REFILLS = "refills";
	/** The drink mode id. */
	public static final String MODE = "mode";
	/** Id of the vault this potion is bound to. */
	public static final String VAULT = "vault";
	public static final String BONUS_CHARGES = "bonusCharges";
	/** An infused effect outside the slotted ones. */
	public static final String INFUSED = "infused";
	public static final String INFUSED_EFFECT = "effect";
	public static final String INFUSED_ROLL = "roll";

	/** How often, in ticks, a potion is checked for staleness. */
	private static final int STALE_CHECK_INTERVAL_TICKS = 20;

	public BottleItem(ResourceLocation id, Properties properties) {
		super(properties);
		this.setRegistryName(id);
	}

	public static ItemStack create() {
		return new ItemStack(ModItems.VAULT_POTION);
	}

	public static boolean isPotion(ItemStack stack) {
		return !stack.m_41619_() && stack.m_41720_() instanceof BottleItem;
	}

	/** The potion in the first potion curio slot, or the empty stack. */
	public static ItemStack getSlotted(LivingEntity player) {
		// Only the first potion curio slot, index 0, is read.
		ItemStack stack = IntegrationCurios.getCurioItemStack(player, SLOT, 0);
		return isPotion(stack) ? stack : ItemStack.f_41583_;
	}

	public static Optional<ItemStack> findSlotted(Player player) {
		ItemStack stack = getSlotted(player);
		return stack.m_41619_() ? Optional.empty() : Optional.of(stack);
	}

	public static int getMaxCharges(Player player, ItemStack stack) {
		PotionConfig.Tier tier = PotionTiers.tierOf(player);

		// Clamped at 0. For example, tier charges 3, extra 1 and bonus 2 give 6.
		return Math.max(0, tier.getCharges() + PotionCharges.extraMaxCharges(player) + getBonusCharges(stack));
	}

	public static int getCharges(Player player, ItemStack stack) {
		CompoundTag tag = stack.m_41783_();

		// A stored count of zero or less means the potion is empty.
		if (tag != null && tag.m_128441_(CHARGES) && tag.m_128451_(CHARGES) <= 0) {
			return 0;
		}

		// With no stored count the potion reads as full. A stored count above the current maximum
		// is capped, so 9 with a maximum of 6 reads 6.
		int max = getMaxCharges(player, stack);
		return tag != null && tag.m_128441_(CHARGES) ? Math.max(0, Math.min(max, tag.m_128451_(CHARGES))) : max;
	}

	public static void setCharges(ItemStack stack, int charges) {
		// Negative values are stored as 0, which getCharges reads as empty.
		stack.m_41784_().m_128405_(CHARGES, Math.max(0, charges));
	}

	/** 0..1 fill. */
	public static float getFill(ItemStack stack) {
		CompoundTag tag = stack.m_41783_();
		// Values outside 0..1 are clamped on read as well as on write.
		return tag == null ? 0 : Math.max(0, Math.min(1, tag.m_128457_(FILL)));
	}

	public static void setFill(ItemStack stack, float fill) {
		stack.m_41784_().m_128350_(FILL, Math.max(0, Math.min(1, fill)));
	}

	public static int getRefillsThisVault(ItemStack stack) {
		CompoundTag tag = stack.m_41783_();
		return tag == null ? 0 : Math.max(0, tag.m_128451_(REFILLS));
	}

	public static void setRefillsThisVault(ItemStack stack, int refills) {
		// A non-positive count removes the key, which then reads back as 0.
		if (refills <= 0) {
			stack.m_41784_().m_128473_(REFILLS);
		} else {
			stack.m_41784_().m_128405_(REFILLS, refills);
		}
	}

	public static int getBonusCharges(ItemStack stack) {
		CompoundTag tag = stack.m_41783_();
		return tag == null ? 0 : Math.max(0, tag.m_128451_(BONUS_CHARGES));
	}

	public static void setBonusCharges(ItemStack stack, int bonusCharges) {
		// A non-positive count removes the key, which then reads back as 0, so stacks without
		// bonus charges carry no entry.
		if (bonusCharges <= 0) {
			stack.m_41784_().m_128473_(BONUS_CHARGES);
		} else {
			stack.m_41784_().m_128405_(BONUS_CHARGES, bonusCharges);
		}
	}

	/** The stored drink mode, or the default one. */
	public static DrinkMode getDrinkMode(ItemStack stack) {
		CompoundTag tag = stack.m_41783_();
		return tag != null && tag.m_128441_(MODE) ? DrinkMode.byId(tag.m_128461_(MODE)) : DrinkMode.DEFAULT;
	}

	public static void setDrinkMode(ItemStack stack, DrinkMode mode) {
		stack.m_41784_().m_128359_(MODE, mode.getId());
	}

	/** The potion item a stack is, as the type an alchemy table creates effects for. */
	public static Optional<BottleItem> getType(ItemStack stack) {
		return isPotion(stack) ? Optional.of((BottleItem) stack.m_41720_()) : Optional.empty();
	}

	/** The potion's effect as a single effect: the one in its first slot. */
	public static Optional<BottleEffect> getEffect(ItemStack stack) {
		return getSlotEffect(stack, 0).map(BottleEffect::new);
	}

	public static void setEffect(ItemStack stack, BottleEffect effect) {
		setSlotEffect(stack, 0, effect.getEffect());
	}

	/**
	 * The effects filling this potion's slots, one per slot: {@code slotCount} long,
	 * padded with empty entries beyond the stored ones.
	 */
	public static List<Optional<PotionEffect>> getSlotEffects(ItemStack stack, int slotCount) {
		List<Optional<PotionEffect>> slots = new ArrayList<>();
		CompoundTag tag = stack.m_41783_();
		// 8 is the NBT string tag type, which matches the StringTag entries setSlotEffect writes.
		ListTag stored = tag == null ? new ListTag() : tag.m_128437_(SLOTS, 8);

		for (int index = 0; index < slotCount; index++) {
			// Indexes past the stored list read as empty slots, so slotCount may exceed what was
			// saved.
			slots.add(index < stored.size() ? PotionEffect.byId(stored.m_128778_(index)) : Optional.empty());
		}
		return slots;
	}

	public static Optional<PotionEffect> getSlotEffect(ItemStack stack, int slotIndex) {
		// Asks for slotIndex + 1 entries so that slotIndex is always in range for non-negative
		// indexes.
		return getSlotEffects(stack, slotIndex + 1).get(slotIndex);
	}

	/**
	 * Sets or clears one slot, growing the list as needed.
	 */
	public static void setSlotEffect(ItemStack stack, int slotIndex, @Nullable PotionEffect effect) {
		CompoundTag tag = stack.m_41784_();
		ListTag stored = tag.m_128437_(SLOTS, 8);

		// Pads with empty ids so set() can reach slotIndex. For example, setting slot 3 on a
		// one-entry list first adds entries 1 to 3.
		while (stored.size() <= slotIndex) {
			stored.add(StringTag.m_129297_(""));
		}
		stored.set(slotIndex, StringTag.m_129297_(effect == null ? "" : effect.getId()));
		// Written back because the list may be new when SLOTS was absent.
		tag.m_128365_(SLOTS, stored);
	}

	/**
	 * The distinct unlocked effects in the slots the player's tier allows.
	 */
	public static List<PotionEffect> getActiveSlotEffects(Player player, ItemStack stack) {
		List<PotionEffect> active = new ArrayList<>();

		// Slots beyond the tier's count are ignored. Duplicates and locked effects are dropped,
		// keeping first-seen order.
		for (Optional<PotionEffect> slot : getSlotEffects(stack, PotionTiers.slotCountOf(player))) {
			slot
				.filter(candidate -> !active.contains(candidate) && PotionRolls.isUnlocked(player, candidate))
				.ifPresent(active::add);
		}
		return active;
	}

	/**
	 * The potion's infused effect and its roll, if any.
	 */
	public static Optional<Infusion> getInfused(ItemStack stack) {
		CompoundTag tag = stack.m_41783_();
		// 10 is the NBT compound tag type; any other value stored under INFUSED counts as no
		// infusion.
		if (tag == null || !tag.m_128425_(INFUSED, 10)) {
			return Optional.empty();
		}
		CompoundTag infused = tag.m_128469_(INFUSED);

		// An unknown effect id yields no infusion even when a roll is stored.
		return PotionEffect.byId(infused.m_128461_(INFUSED_EFFECT))
			.map(effect -> new Infusion(effect, infused.m_128451_(INFUSED_ROLL)));
	}

	/** The potion's tint: the first slotted effect, else the infused one, else a default colour. */
	public static int getEffectColor(ItemStack stack) {
		CompoundTag tag = stack.m_41783_();
		// Uses the stored list length, so every saved slot can tint the potion regardless of the
		// player's tier.
		int slotCount = tag == null ? 0 : tag.m_128437_(SLOTS, 8).size();

		return getSlotEffects(stack, slotCount).stream()
			.flatMap(Optional::stream)
			.findFirst()
			.or(() -> getInfused(stack).map(Infusion::effect))
			.map(PotionEffectDisplay::colorOf)
			.orElse(0xF670DB);
	}

	public static void setInfused(ItemStack stack, @Nullable Infusion infusion) {
		if (infusion == null) {
			stack.m_41784_().m_128473_(INFUSED);
		} else {
			CompoundTag tag = new CompoundTag();
			tag.m_128359_(INFUSED_EFFECT, infusion.effect().getId());
			tag.m_128405_(INFUSED_ROLL, infusion.roll());
			stack.m_41784_().m_128365_(INFUSED, tag);
		}
	}

	/**
	 * The vault this potion is bound to, if any.
	 */
	public static Optional<UUID> getBoundVault(ItemStack stack) {
		CompoundTag tag = stack.m_41783_();
		return tag != null && tag.m_128403_(VAULT) ? Optional.of(tag.m_128342_(VAULT)) : Optional.empty();
	}

	public static void bindToVault(ItemStack stack, @Nullable UUID vaultId) {
		if (vaultId == null) {
			stack.m_41784_().m_128473_(VAULT);
		} else {
			stack.m_41784_().m_128362_(VAULT, vaultId);
		}
	}

	@Override
	@NotNull
	public InteractionResultHolder<ItemStack> m_7203_(@NotNull Level level, @NotNull Player player, @NotNull InteractionHand hand) {
		ItemStack stack = player.m_21120_(hand);

		// Sneak-use cycles the drink mode; a plain use drinks.
		if (player instanceof ServerPlayer serverPlayer) {
			if (serverPlayer.m_6144_()) {
				PotionEquip.cycleDrinkMode(serverPlayer, stack);
			} else {
				PotionDrinking.drinkFromHand(serverPlayer, stack);
			}
		}

		// The same stack is returned on both sides; drinking and mode changes happen only in the
		// server branch above.
		return InteractionResultHolder.m_19096_(stack);
	}

	@Override
	@NotNull
	public Component m_7626_(@NotNull ItemStack stack) {
		Player viewer = SidedHelper.getClientPlayer();
		// Falls back to the default name without a client player or before the potion config is loaded.
		if (viewer == null || ModConfigs.POTION == null) {
			return super.m_7626_(stack);
		}

		PotionConfig.Tier tier = PotionTiers.tierOf(viewer);
		// The name depends on the viewing player's tier, not on the stack.
		return new TextComponent(tier.getName()).m_6270_(Style.f_131099_.m_131148_(tier.getNameColor()));
	}

	@Override
	public boolean canEquip(SlotContext slotContext, ItemStack stack) {
		// Only the vault potion slot ever takes a potion; plain curio slots reject it.
		if (!SLOT.equals(slotContext.identifier())) {
			return false;
		}

		// Inside a vault a potion can only go into an empty potion slot.
		LivingEntity entity = slotContext.entity();
		// Outside a vault any potion may be equipped. Inside one, equipping is refused while the
		// potion slot is occupied, so the slotted potion cannot be swapped.
		return !VaultUtils.isVaultLevel(entity.f_19853_) || getSlotted(entity).m_41619_();
	}

	@Override
	public boolean canUnequip(SlotContext slotContext, ItemStack stack) {
		// The potion can't be taken off while in a vault.
		return !VaultUtils.isVaultLevel(slotContext.entity().f_19853_);
	}

	@Override
	public void curioTick(SlotContext slotContext, ItemStack stack) {
		// The check runs only for server players, and only when f_19797_ is a multiple of
		// STALE_CHECK_INTERVAL_TICKS, e.g. 0, 20, 40.
		if (slotContext.entity() instanceof ServerPlayer player && player.f_19797_ % STALE_CHECK_INTERVAL_TICKS == 0) {
			PotionFill.releaseIfStale(stack, player);
		}
	}

	@Override
	public void m_6883_(@NotNull ItemStack stack, @NotNull Level level, @NotNull Entity entity, int slot, boolean selected) {
		super.m_6883_(stack, level, entity, slot, selected);

		// Potions in the inventory get the same staleness check as the slotted one.
		if (entity instanceof ServerPlayer player && player.f_19797_ % STALE_CHECK_INTERVAL_TICKS == 0) {
			PotionFill.releaseIfStale(stack, player);
		}
	}

	@Override
	public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
		// NBT changes such as charges or fill on the same item in the same slot don't replay the
		// re-equip animation.
		return slotChanged || oldStack.m_41720_() != newStack.m_41720_();
	}

	/**
	 * An infused effect together with its roll.
	 */
	public record Infusion(PotionEffect effect, int roll) {
	}

	@Override
	@OnlyIn(Dist.CLIENT)
	public void m_7373_(@NotNull ItemStack stack, @Nullable Level level, @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
		super.m_7373_(stack, level, tooltip, flag);
		PotionTooltip.append(stack, tooltip, flag);
	}
}
