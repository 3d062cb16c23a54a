/*
 * Keeps per-gear seal state in the item's tag: a nested compound of deals (a bribe counter and two
 * ward flags) and a string recording what the last seal did. Buying a deal edits the compound. The
 * next seal reads bribes through addShare and wards through isWarded, then recordSeal clears the
 * deals and writes the record. cleanSeal uses that record to undo a seal, giving a slot back only
 * when the seal added a row, and restore lifts the bricked attribute from corrupted gear. Reads
 * fall back to an empty compound when nothing is stored.
 */
package selnenor.vault.gear.modification;

import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.marks.GearMark;
import selnenor.vault.gear.marks.GearMarks;
import selnenor.vault.gear.modification.operation.SealGearModification;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModGearAttributes;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * Deals bought for the next seal (bribes and wards), stored in the gear's tag, and a record of
 * what the last seal did.
 *
 * <p>A bribe raises the chance that the seal adds a clean new affix; a ward makes the seal skip
 * affixes of one tier category. The deals are spent by the next seal.
 */
public final class GearSealDeals {
	/**
	 * Key of the nested compound; the bribe and ward keys below live inside it, not on the gear's
	 * top-level tag.
	 */
	private static final String DEALS_TAG = "the_vault:seal_deals";
	private static final String BRIBES_TAG = "bribes";
	private static final String LEGENDARY_WARD_TAG = "legendaryWard";
	private static final String GREATER_WARD_TAG = "greaterWard";

	/** Recorded when the last seal replaced an affix rather than adding a row. */
	private static final String SEAL_REPLACED = "REPLACED";
	/** What the last seal did: {@link #SEAL_REPLACED} or the type of the row it added. */
	private static final String SEAL_RECORD_TAG = "the_vault:seal_record";

	private GearSealDeals() {
	}

	public static int bribes(ItemStack gear) {
		// With no stored deals the lookup runs on a fresh empty compound.
		return deals(gear).m_128451_(BRIBES_TAG);
	}

	public static boolean hasLegendaryWard(ItemStack gear) {
		return deals(gear).m_128471_(LEGENDARY_WARD_TAG);
	}

	public static boolean hasGreaterWard(ItemStack gear) {
		return deals(gear).m_128471_(GREATER_WARD_TAG);
	}

	public static boolean hasAnyDeal(ItemStack gear) {
		return bribes(gear) > 0 || hasLegendaryWard(gear) || hasGreaterWard(gear);
	}

	/**
	 * The share of seals that add a clean new affix, given the bribes on this gear.
	 */
	public static float addShare(ItemStack gear) {
		return addShareWithBribes(bribes(gear));
	}

	/** {@link #addShare} for the given number of bribes. */
	public static float addShareWithBribes(int bribeCount) {
		var house = ModConfigs.GREED_TRADER.getHouse();
		var base = 1f - SealGearModification.replaceShare();
		// Zero or negative counts return the base unchanged. Example with base 0.5, 0.1 per bribe
		// and cap 0.8: two bribes give min(0.8, 0.7) = 0.7, and four give min(0.8, 0.9) = 0.8. A
		// cap at or below the base leaves the share at the base.
		if (bribeCount <= 0) {
			return base;
		}
		// Each bribe adds a fixed amount, up to the configured cap, never below the base share.
		return Math.min(Math.max(base, house.bribeCleanAffixChanceCap()),
				base + bribeCount * house.bribeCleanAffixChancePerBribe());
	}

	/**
	 * Whether one more bribe would no longer raise {@link #addShare}.
	 */
	public static boolean isBribeCapped(ItemStack gear) {
		// Compares the share for one more bribe with the current share. This is also true from the
		// start when the cap sits at or below the base.
		return addShareWithBribes(bribes(gear) + 1) <= addShare(gear);
	}

	/**
	 * Whether a ward bought on this gear covers the tier category of this affix. Bribes ward
	 * nothing.
	 */
	public static boolean isWarded(ItemStack gear, VaultGearModifier<?> affix) {
		// && binds tighter than ||, so each ward pairs only with its own category; an affix in
		// both categories is warded if either ward is held.
		return hasLegendaryWard(gear) && affix.hasCategory(VaultGearModifier.AffixCategory.LEGENDARY)
				|| hasGreaterWard(gear) && affix.hasCategory(VaultGearModifier.AffixCategory.GREATER);
	}

	public static void addBribe(ItemStack gear) {
		var deals = editDeals(gear);
		// The counter grows by one per call with no upper bound; the cap applies only when the
		// share is computed.
		deals.m_128405_(BRIBES_TAG, deals.m_128451_(BRIBES_TAG) + 1);
	}

	public static void addLegendaryWard(ItemStack gear) {
		editDeals(gear).m_128379_(LEGENDARY_WARD_TAG, true);
	}

	public static void addGreaterWard(ItemStack gear) {
		editDeals(gear).m_128379_(GREATER_WARD_TAG, true);
	}

	/** Removes all deals from the gear. */
	public static void clearDeals(ItemStack gear) {
		// Gear without a tag has no deals, and nothing is created here.
		var tag = gear.m_41783_();
		if (tag != null) {
			tag.m_128473_(DEALS_TAG);
		}
	}

	/**
	 * Writes down what the seal just did: {@link #SEAL_REPLACED} for a replacement, the row's
	 * type for an added row.
	 */
	public static void recordSeal(ItemStack gear, @Nullable VaultGearModifier.AffixType addedRowType) {
		// A seal spends every deal on the gear.
		clearDeals(gear);
		// An added row is stored by its type name so that sealAddedRowType can match it back
		// against explicits().
		gear.m_41784_().m_128359_(SEAL_RECORD_TAG, addedRowType == null ? SEAL_REPLACED : addedRowType.name());
	}

	public static boolean hasSealRecord(ItemStack gear) {
		var tag = gear.m_41783_();
		// 8 = string tag
		return tag != null && tag.m_128425_(SEAL_RECORD_TAG, 8);
	}

	/**
	 * Undoes a recorded seal: removes the sealed mark, strips and removes the corrupted affixes,
	 * and when the seal added a row (read off {@link #recordSeal}) gives that row's slot back.
	 * Only for sealed gear with a seal record.
	 *
	 * @return whether the gear was changed.
	 */
	public static boolean cleanSeal(ItemStack gear) {
		var data = VaultGearData.read(gear);
		var marks = GearMarks.of(data);
		// Both the sealed mark and a string record are required; gear sealed without a record is
		// left unchanged and reports false.
		if (!marks.contains(GearMark.SEALED) || !hasSealRecord(gear)) {
			return false;
		}

		// Read before any edits; the record itself is removed only at the end.
		var addedRowType = sealAddedRowType(gear);
		data.removeAttribute(ModGearAttributes.IS_SEALED);
		for (var type : VaultGearModifier.AffixType.explicits()) {
			// Iterates over a copy so that removing modifiers does not disturb the loop.
			for (var affix : new ArrayList<>(data.getModifiers(type))) {
				if (affix.hasCategory(VaultGearModifier.AffixCategory.CORRUPTED)) {
					affix.removeCategory(VaultGearModifier.AffixCategory.CORRUPTED);
					// Each corrupted affix of the recorded type that is actually removed lowers
					// that slot count by one, never below 0. Example: a SUFFIX record, 4 suffix
					// slots and one corrupted suffix leave 3, while corrupted prefixes leave the
					// prefix count alone.
					if (data.removeModifier(affix, true) && addedRowType == type) {
						var rows = type == VaultGearModifier.AffixType.PREFIX
								? ModGearAttributes.PREFIXES : ModGearAttributes.SUFFIXES;
						data.createOrReplaceAttributeValue(rows,
								Math.max(0, data.getFirstValue(rows).orElse(0) - 1),
								true);
					}
				}
			}
		}
		// Gear data is written back before the record key and the deals are dropped from the tag.
		data.write(gear);
		var tag = gear.m_41783_();
		if (tag != null) {
			tag.m_128473_(SEAL_RECORD_TAG);
		}
		clearDeals(gear);
		return true;
	}

	/**
	 * Lifts the bricked state off corrupted gear.
	 *
	 * @return whether anything was lifted.
	 */
	public static boolean restore(ItemStack gear) {
		var data = VaultGearData.read(gear);
		// Only gear carrying the corrupted mark qualifies; for such gear the bricked attribute is
		// removed and true is returned.
		if (!GearMarks.of(data).contains(GearMark.CORRUPTED)) {
			return false;
		}
		data.removeAttribute(ModGearAttributes.IS_BRICKED);
		data.write(gear);
		return true;
	}

	/** The row type the last seal added, or {@code null} when it replaced instead, or there is no record. */
	@Nullable
	private static VaultGearModifier.AffixType sealAddedRowType(ItemStack gear) {
		var tag = gear.m_41783_();
		// 8 = string tag
		if (tag == null || !tag.m_128425_(SEAL_RECORD_TAG, 8)) {
			return null;
		}
		var recorded = tag.m_128461_(SEAL_RECORD_TAG);
		// A match requires the exact type name that recordSeal wrote.
		for (var type : VaultGearModifier.AffixType.explicits()) {
			if (type.name().equals(recorded)) {
				return type;
			}
		}
		// SEAL_REPLACED or an unknown value: no row was added.
		return null;
	}

	/** One line per standing deal. Empty when there are none. */
	public static List<String> describe(ItemStack gear) {
		var lines = new ArrayList<String>();
		var bribes = bribes(gear);
		if (bribes > 0) {
			// Example: an add share of 0.7 with 2 bribes gives "Next seal: 70% clean new affix
			// (bribed x2)", with the share rounded to a whole percent.
			lines.add("Next seal: " + Math.round(addShare(gear) * 100) + "% clean new affix (bribed x" + bribes + ")");
		}
		if (hasLegendaryWard(gear)) {
			lines.add("Next seal skips Legendary affixes");
		}
		if (hasGreaterWard(gear)) {
			lines.add("Next seal skips Greater affixes");
		}
		return lines;
	}

	/**
	 * Returns the stored compound when present and of the right type, otherwise a detached empty
	 * one, so writes to the fallback are never saved.
	 */
	private static CompoundTag deals(ItemStack gear) {
		var tag = gear.m_41783_();
		// 10 = compound tag
		return tag != null && tag.m_128425_(DEALS_TAG, 10)
				? tag.m_128469_(DEALS_TAG)
				: new CompoundTag();
	}

	private static CompoundTag editDeals(ItemStack gear) {
		var tag = gear.m_41784_();
		// Creates and attaches the compound when it is missing or of another type, then returns
		// the attached one so writes persist on the gear.
		if (!tag.m_128425_(DEALS_TAG, 10)) {
			tag.m_128365_(DEALS_TAG, new CompoundTag());
		}

		return tag.m_128469_(DEALS_TAG);
	}
}
