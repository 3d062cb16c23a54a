package selnenor.vault.gear.drip;

import selnenor.vault.gear.VaultGearType;
import selnenor.vault.gear.item.VaultGearItem;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.snapshot.AttributeSnapshot;
import selnenor.vault.snapshot.AttributeSnapshotHelper;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * "Power" for the Drip trait, reading each leveled stack's {@link DripLevel}: held gear adds to
 * the held drip levels (a damage bonus), worn gear to the worn drip levels (a damage-taken
 * reduction). Per-level values come from {@code ModConfigs.GREED_DRIP}.
 */
public final class DripPower {

	private DripPower() {
	}

	/** The Drip gear type for an item (held or worn vault gear), or {@code null} if it isn't a leveling source. */
	@Nullable
	public static VaultGearType dripGearType(ItemStack stack) {
		if (!(stack.m_41720_() instanceof VaultGearItem)) {
			return null;
		}
		VaultGearType type = ((VaultGearItem) stack.m_41720_()).getGearType(stack);
		// Vault gear that is neither held nor worn is not a leveling source and yields null.
		return type.isHeldOrWorn() ? type : null;
	}

	/** {@code true} for held gear, {@code false} for worn gear. */
	public static boolean isHeldType(VaultGearType type) {
		return type.isHeld();
	}

	/**
	 * Records a leveled stack on the snapshot: held gear adds to the held drip levels, worn gear
	 * adds a worn drip level. Unleveled stacks and non-Drip items are ignored.
	 */
	public static void recordEquipped(AttributeSnapshot snapshot, ItemStack stack) {
		int level = DripLevel.get(stack);
		if (level <= 0) {
			return;
		}

		VaultGearType type = dripGearType(stack);
		if (type == null) {
			return;
		}

		if (isHeldType(type)) {
			snapshot.addHeldDripLevels(level);
		} else {
			snapshot.addWornDripLevel(level);
		}
	}

	/**
	 * The held damage multiplier: {@code 1 + heldDamagePerLevel * heldDripLevels}, or {@code 1}
	 * without held levels.
	 */
	public static float heldDamageMultiplier(ServerPlayer player) {
		int levels = AttributeSnapshotHelper.getInstance().getSnapshot(player).getHeldDripLevels();
		// With zero or negative levels this returns exactly 1, never a value below 1.
		return levels <= 0 ? 1.0F : 1.0F + heldDamageBonus(levels);
	}

	/**
	 * Sums every worn level and converts the total with wornDamageTakenShare. For example, 0.05
	 * toughness per level and a total of 10 gives 1 / 1.5 ≈ 0.667 of the damage taken.
	 */
	public static float wornDamageTakenMultiplier(ServerPlayer player) {
		int totalWornLevels = 0;
		for (int level : AttributeSnapshotHelper.getInstance().getSnapshot(player).getWornDripLevels()) {
			totalWornLevels += level;
		}
		return wornDamageTakenShare(totalWornLevels);
	}

	/**
	 * Sum of {@link DripLevel} across the supplied stacks, counting only Drip gear that is not held.
	 */
	public static int wornLevelTotal(Iterable<ItemStack> wornStacks) {
		int total = 0;
		for (ItemStack stack : wornStacks) {
			VaultGearType type = dripGearType(stack);
			// Non-Drip stacks and held gear are skipped, so only worn Drip gear counts toward the
			// total.
			if (type != null && !isHeldType(type)) {
				total += DripLevel.get(stack);
			}
		}
		return total;
	}

	/**
	 * With no guard, negative levels give a negative bonus.
	 */
	public static float heldDamageBonus(int levels) {
		// Same formula as heldDamageMultiplier's bonus, without its zero-level guard.
		return ModConfigs.GREED_DRIP.getHeldDamagePerLevel() * levels;
	}

	public static float wornDamageTakenShare(int totalWornLevels) {
		// The max(0, …) keeps a negative total from pushing the share above 1. Returns diminish,
		// and with a positive per-level value the share never reaches 0.
		return 1F / (1F + ModConfigs.GREED_DRIP.getWornToughnessPerLevel() * Math.max(0, totalWornLevels));
	}

	/**
	 * Complement of the share; for example, a share of 0.667 gives a reduction of 0.333.
	 */
	public static float wornDamageReduction(int totalWornLevels) {
		return 1F - wornDamageTakenShare(totalWornLevels);
	}
}
