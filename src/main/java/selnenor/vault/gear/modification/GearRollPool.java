/*
 * Lists the modifier groups a gear piece could still gain, with their chances, for each explicit
 * affix type that has slots. Groups already on the gear, from either type, are collected first and
 * handed to the tier config's roll chances. Results are grouped by type in the order explicits()
 * yields, and each group is sorted by descending chance.
 */
package selnenor.vault.gear.modification;

import selnenor.vault.config.gear.VaultGearTierConfig;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.data.GearDataCache;
import selnenor.vault.gear.data.ReadOnlyVaultGearData;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.marks.GearAction;
import selnenor.vault.gear.marks.GearRules;
import selnenor.vault.init.ModGearAttributes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.world.item.ItemStack;

/**
 * Modifier groups a gear piece could still roll, read off the gear as it is.
 */
public final class GearRollPool {
	private GearRollPool() {
	}

	public record PossibleRoll(VaultGearModifier.AffixType type, VaultGearTierConfig.ModifierTierGroup tierGroup, double chance) {
	}

	/**
	 * Possible rolls for every affix type that has slots, highest chance first within each type.
	 * Empty when the gear has no data, no tier config, or may not be used with an artisan focus.
	 */
	public static List<PossibleRoll> missingFrom(ItemStack gear) {
		// Gear the rules bar from artisan focus use gets an empty pool, the same as gear without
		// data.
		if (gear.m_41619_() || !VaultGearData.hasData(gear) || !GearRules.allows(GearAction.ARTISAN_FOCUS, gear)) {
			return List.of();
		}

		var config = VaultGearTierConfig.getConfig(gear).orElse(null);
		if (config == null) {
			return List.of();
		}

		var data = GearDataCache.readVaultGear(gear);
		// Groups already on the gear, across both affix types, are passed to the roll chances.
		var takenGroups = takenGroups(data);

		var rolls = new ArrayList<PossibleRoll>();
		for (var type : VaultGearModifier.AffixType.explicits()) {
			// A type whose slot attribute is missing reads 0 slots and contributes no rolls.
			if (slotsOf(data, type) <= 0) {
				continue;
			}

			var ofType = new ArrayList<PossibleRoll>();
			// Chances depend on the gear's item level and on the groups already taken.
			for (var chance : config.getRollChances(type, data.getItemLevel(), takenGroups)) {
				ofType.add(new PossibleRoll(type, chance.tierGroup(), chance.chance()));
			}
			// Highest chance first within a type; types stay in order.
			ofType.sort(Comparator.comparingDouble(PossibleRoll::chance).reversed());
			rolls.addAll(ofType);
		}
		return rolls;
	}

	/** Non-empty modifier groups of all explicit modifiers on the gear. */
	private static Set<String> takenGroups(ReadOnlyVaultGearData data) {
		// Modifiers with an empty group name are left out of the set.
		var groups = new HashSet<String>();
		for (var type : VaultGearModifier.AffixType.explicits()) {
			for (var modifier : data.getModifiers(type)) {
				if (!modifier.getModifierGroup().isEmpty()) {
					groups.add(modifier.getModifierGroup());
				}
			}
		}
		return groups;
	}

	private static int slotsOf(ReadOnlyVaultGearData data, VaultGearModifier.AffixType type) {
		// Only PREFIX reads the prefix count; every other explicit type reads the suffix count.
		var rows = type == VaultGearModifier.AffixType.PREFIX
				? ModGearAttributes.PREFIXES
				: ModGearAttributes.SUFFIXES;
		return data.getFirstValue(rows).orElse(0);
	}
}
