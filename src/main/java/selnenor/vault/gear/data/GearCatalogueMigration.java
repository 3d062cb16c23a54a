/*
 * Rewrites saved gear modifier lines so they fit the current tier catalogue, working in place on a
 * map of modifier lists keyed by affix type. migrateIfNeeded only decides whether a stack's data
 * is old or flagged and then reads and writes it back; convert and refit each build one Conversion
 * over the caller's map. A Conversion walks the lists, leaving null placeholders where lines are
 * dropped, moved or rerolled, and queues moved lines and reroll requests. Only after the pass does
 * it append moved lines, fill rerolls at their recorded positions and strip the remaining nulls.
 * Its Random is seeded from the item, so the same input gives the same rolls.
 */
package selnenor.vault.gear.data;

import selnenor.vault.VaultMod;
import selnenor.vault.config.gear.GearLegacyTiersConfig;
import selnenor.vault.config.gear.VaultGearTierConfig;
import selnenor.vault.gear.VaultGearState;
import selnenor.vault.gear.attribute.VaultGearAttribute;
import selnenor.vault.gear.attribute.VaultGearAttributeRegistry;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.marks.GearLineRules;
import selnenor.vault.gear.marks.GearMarks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModGearAttributes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Converts gear modifiers written against the legacy tier tables to the current catalogue, and
 * refits the lines of identified wands and foci to it. Lines that can't be carried over are
 * rerolled from the catalogue at the quality and grade they held.
 */
public final class GearCatalogueMigration {

	/** Affix paths renamed in the current catalogue. Everything not listed here is unchanged. */
	private static final Map<String, String> RENAMED_AFFIXES = Map.of(
		"mod_resistance", "mod_magic_resistance",
		"mod_mana_additive_percentile", "mod_mana_additive",
		"mod_cooldown_reduction", "mod_cooldown_speed"
	);

	/** Prefixes on non-unique gear that are dropped during conversion. */
	private static final Set<String> FOLDED_INTO_IMPLICIT = Set.of("mod_armor");

	/** The implicit that takes the place of retired armour implicits on uniques. */
	private static final ResourceLocation ARMOUR_IMPLICIT = VaultMod.id("base_armor");

	/** Item slots treated as armour pieces. */
	private static final Set<String> ARMOUR_SLOTS = Set.of("helmet", "chestplate", "leggings", "boots");

	/** Implicits on a unique armour piece that are replaced by the armour implicit. */
	private static final Set<String> RETIRED_ARMOUR_IMPLICITS_ON_UNIQUES = Set.of(
		"base_ap"
	);

	/** Lines on a unique armour piece that are dropped during conversion. */
	private static final Set<String> FOLDED_ON_UNIQUES = Set.of(
		"u_mod_armor"
	);

	/** Implicits on a unique armour piece that move to the given affix type. */
	private static final Map<String, VaultGearModifier.AffixType> MOVED_OUT_OF_IMPLICIT_ON_UNIQUES = Map.of(
		"u_base_crit_hit", VaultGearModifier.AffixType.PREFIX,
		"u_critical_hit_mitigation", VaultGearModifier.AffixType.PREFIX,
		"base_block_chance", VaultGearModifier.AffixType.PREFIX,
		"base_mana_additive", VaultGearModifier.AffixType.PREFIX,
		"base_lucky_hit_chance", VaultGearModifier.AffixType.SUFFIX,
		"base_movement", VaultGearModifier.AffixType.SUFFIX
	);

	/** Implicits on a non-unique armour piece that are kept as the given legacy suffix. */
	private static final Map<String, ResourceLocation> KEPT_AS_LEGACY_SUFFIX_ON_ARMOUR = Map.of(
		"base_lucky_hit_chance", VaultMod.id("mod_lucky_hit_chance"),
		"base_movement", VaultMod.id("mod_movement")
	);

	/** Categories whose lines are not converted. */
	private static final Set<VaultGearModifier.AffixCategory> LEFT_AS_THEY_ARE = Set.of(
		VaultGearModifier.AffixCategory.CORRUPTED,
		VaultGearModifier.AffixCategory.CRAFTED,
		VaultGearModifier.AffixCategory.ABILITY_ENHANCEMENT
	);

	/** Slots whose identified, non-unique gear is refitted to the current catalogue. */
	private static final Set<String> REFITTED_SLOTS = Set.of(
		"wand",
		"focus"
	);

	/** The quality used when none can be read from a line's value. */
	private static final double MIDDLE_QUALITY = 0.5;

	/** How many tiers above the normal tier for the item's level a line is converted at. */
	public enum Grade {

		/**
		 * The offsets are added to the index of the normal tier for the item's level in
		 * targetTier, so GREATER is one tier up and LEGENDARY two.
		 */
		NORMAL(0), GREATER(1), LEGENDARY(2);

		/**
		 * Clamped in targetTier to the group's last tier, so an offset never indexes past the
		 * group.
		 */
		private final int tierOffset;

		Grade(int tierOffset) {
			this.tierOffset = tierOffset;
		}

		/**
		 * Linear search over the constants; an offset with no match, such as 3 or -1, gives
		 * NORMAL.
		 */
		private static Grade ofTierOffset(int tierOffset) {
			for (Grade grade : values()) {
				if (grade.tierOffset == tierOffset) {
					return grade;
				}
			}
			return NORMAL;
		}
	}

	/**
	 * Which config and which legacy-table slot a line's identifier is read against; uniqueConfig
	 * true means the unique table, whose identifiers are kept without renaming.
	 */
	public record Source(VaultGearTierConfig config, String slot, boolean uniqueConfig) {}

	/** A converted line to be appended to another affix list once conversion is done. */
	private record MovedLine(VaultGearModifier.AffixType target, VaultGearModifier<?> modifier) {}

	/** A line to be rerolled from the catalogue at the given position, quality and grade. */
	public record RerollRequest(
		VaultGearModifier.AffixType type,
		int position,
		double quality,
		Grade grade,
		VaultGearModifier<?> original
	) {}

	/**
	 * Static members only; never instantiated.
	 */
	private GearCatalogueMigration() {}

	/** Re-writes gear data saved before V0_17 or still waiting for conversion. */
	public static void migrateIfNeeded(ItemStack stack) {
		// Returning before anything is read leaves the stack untouched, so the same stack can
		// still be converted on a later call once the configs are loaded.
		if (!canConvert()) {
			return;
		}
		Optional<GearDataVersion> version = AttributeGearData.readVersion(stack);
		if (version.isEmpty()) {
			return;
		}
		// Goes on only when the saved version is older than V0_17 or the stack is flagged; a stack
		// at V0_17 or later that isn't flagged is skipped.
		if (!GearDataVersion.V0_17.isLaterThan(version.get()) && !VaultGearData.isWaitingForConversion(stack)) {
			return;
		}
		// Only VaultGearData is read and written back; any other gear data is left as it is.
		if (AttributeGearData.read(stack) instanceof VaultGearData data) {
			data.write(stack);
		}
	}

	/** Whether the configs needed for conversion are loaded. */
	static boolean canConvert() {
		return ModConfigs.isInitialized() && ModConfigs.GEAR_SLOT_TABLE.isInstalled();
	}

	/**
	 * Converts the lines to the current catalogue.
	 *
	 * @return false if the configs aren't loaded yet, true otherwise
	 */
	static boolean convert(
		VaultGearData data, ItemStack stack,
		Map<VaultGearModifier.AffixType, List<VaultGearModifier<?>>> modifiersByType
	) {
		// False tells the caller the configs aren't ready, which is distinct from true, meaning
		// done or nothing to do.
		if (!canConvert()) {
			return false;
		}
		// The path of the item's registry name serves as its slot name in the catalogue and legacy
		// tables.
		ResourceLocation itemKey = stack.m_41720_().getRegistryName();
		if (itemKey == null) {
			return true;
		}
		// Unique items are converted even when their slot isn't in the catalogue, through the
		// unique config.
		boolean unique = GearMarks.isRealUnique(data);
		String itemSlot = itemKey.m_135815_();
		boolean itemInCatalogue = ModConfigs.GEAR_SLOT_TABLE.hasSlot(itemSlot);
		if (!unique && !itemInCatalogue) {
			return true;
		}
		// Conversion treats the item as unique only when uniqueConfig isn't null, so a unique
		// whose unique config is missing converts as non-unique.
		VaultGearTierConfig itemConfig = itemInCatalogue ? ModConfigs.VAULT_GEAR_CONFIG.get(itemKey) : null;
		VaultGearTierConfig uniqueConfig = unique ? ModConfigs.VAULT_GEAR_CONFIG.get(VaultGearTierConfig.UNIQUE_ITEM) : null;
		if (itemConfig == null && uniqueConfig == null) {
			return true;
		}
		Conversion conversion = new Conversion(itemConfig, itemSlot, uniqueConfig, data.getItemLevel(), modifiersByType);
		conversion.run();
		// For example, an item with 2 suffix rows and one implicit moved into the suffixes ends
		// with 3; a missing SUFFIXES value counts as 0.
		if (conversion.legacySuffixRows > 0) {
			// Each legacy suffix takes a suffix row the item didn't have.
			int suffixRows = data.getFirstValue(ModGearAttributes.SUFFIXES).orElse(0);
			data.createOrReplaceAttributeValue(ModGearAttributes.SUFFIXES, suffixRows + conversion.legacySuffixRows, true);
		}
		return true;
	}

	/**
	 * Refits the implicits and lines of identified, non-unique gear in the refitted slots to the
	 * current catalogue.
	 *
	 * @return false if the configs aren't loaded yet, true otherwise
	 */
	static boolean refit(
		VaultGearData data, ItemStack stack,
		Map<VaultGearModifier.AffixType, List<VaultGearModifier<?>>> modifiersByType
	) {
		// The slot is checked before the configs, so items outside the wand and focus slots return
		// true even while the configs are unloaded.
		ResourceLocation itemKey = stack.m_41720_().getRegistryName();
		if (itemKey == null || !REFITTED_SLOTS.contains(itemKey.m_135815_())) {
			return true;
		}
		if (!canConvert()) {
			return false;
		}
		if (data.getState() != VaultGearState.IDENTIFIED || GearMarks.isRealUnique(data)) {
			return true;
		}
		VaultGearTierConfig itemConfig = ModConfigs.VAULT_GEAR_CONFIG.get(itemKey);
		if (itemConfig == null) {
			return true;
		}
		// Passing no unique config makes the Conversion non-unique, so withoutReusedIdentifier
		// reads against the item config.
		new Conversion(itemConfig, itemKey.m_135815_(), null, data.getItemLevel(), modifiersByType).refit();
		return true;
	}

	private static boolean isLeftAsItIs(VaultGearModifier<?> modifier) {
		// A line is left alone if it carries any one of the listed categories.
		return LEFT_AS_THEY_ARE.stream().anyMatch(modifier::hasCategory);
	}

	/** The key a line's group is tracked under: its modifier group, or its identifier if it has none. */
	private static String groupKeyOf(@Nullable String modifierGroup, @Nullable ResourceLocation identifier) {
		// An empty or null group falls back to the identifier string, e.g. group "" with
		// identifier vault:x gives "vault:x"; a null identifier gives "null".
		return modifierGroup == null || modifierGroup.isEmpty() ? String.valueOf(identifier) : modifierGroup;
	}

	/** The group in the pool with the given identifier, or null. */
	@Nullable
	private static VaultGearTierConfig.ModifierTierGroup groupIn(
		@Nullable VaultGearTierConfig.AttributeGroup pool,
		@Nullable ResourceLocation identifier
	) {
		if (pool == null || identifier == null) {
			return null;
		}
		// Returns the first group with a matching identifier, in the pool's iteration order.
		for (VaultGearTierConfig.ModifierTierGroup group : pool) {
			if (identifier.equals(group.getIdentifier())) {
				return group;
			}
		}
		return null;
	}

	/** The first tier group with this identifier in any non-unique gear config, or null. */
	@Nullable
	private static VaultGearTierConfig.ModifierTierGroup anyNormalGearTierGroupOf(@Nullable ResourceLocation identifier) {
		if (identifier == null) {
			return null;
		}
		// The unique config is skipped; when several configs hold the identifier, the first in the
		// map's iteration order wins.
		for (Map.Entry<ResourceLocation, VaultGearTierConfig> entry : ModConfigs.VAULT_GEAR_CONFIG.entrySet()) {
			if (VaultGearTierConfig.UNIQUE_ITEM.equals(entry.getKey())) {
				continue;
			}
			VaultGearTierConfig.ModifierTierGroup group = entry.getValue().getTierGroup(identifier);
			if (group != null) {
				return group;
			}
		}
		return null;
	}

	/**
	 * Single-use state for one convert or refit call: the queued rerolls and moved lines refer to
	 * positions in the caller's lists and are only valid during that call.
	 */
	private static final class Conversion {

		private final VaultGearTierConfig itemConfig;
		private final String itemSlot;
		private final VaultGearTierConfig uniqueConfig;
		private final boolean unique;
		private final int itemLevel;
		private final Map<VaultGearModifier.AffixType, List<VaultGearModifier<?>>> modifiersByType;
		private final Random random;
		private final List<RerollRequest> rerolls = new ArrayList<>();
		private final List<MovedLine> movedLines = new ArrayList<>();
		/**
		 * Counts lines moved into the suffixes as legacy suffixes; convert reads it after run to
		 * raise the suffix rows.
		 */
		private int legacySuffixRows;

		private Conversion(
			VaultGearTierConfig itemConfig, String itemSlot,
			VaultGearTierConfig uniqueConfig, int itemLevel,
			Map<VaultGearModifier.AffixType, List<VaultGearModifier<?>>> modifiersByType
		) {
			this.itemConfig = itemConfig;
			this.itemSlot = itemSlot;
			this.uniqueConfig = uniqueConfig;
			this.unique = uniqueConfig != null;
			// Tier lookups and open-level checks use the level capped at 100; e.g. level 120 reads
			// tiers as level 100.
			this.itemLevel = Math.min(itemLevel, 100);
			this.modifiersByType = modifiersByType;
			// The seed uses the uncapped level parameter, not the capped field, along with the
			// slot and every identifier.
			this.random = new Random(seedOf(itemSlot, itemLevel, modifiersByType));
		}

		/**
		 * The unique table is checked first, so a key known to both tables is read as a unique
		 * line; null means neither table knows it and the line is left untouched.
		 */
		private Source sourceOf(ResourceLocation identifier) {
			String key = identifier.toString();
			String uniqueSlot = VaultGearTierConfig.UNIQUE_ITEM.m_135815_();
			if (uniqueConfig != null && ModConfigs.GEAR_LEGACY_TIERS.isKnown(uniqueSlot, key)) {
				return new Source(uniqueConfig, uniqueSlot, true);
			}
			if (itemConfig != null && ModConfigs.GEAR_LEGACY_TIERS.isKnown(itemSlot, key)) {
				return new Source(itemConfig, itemSlot, false);
			}
			return null;
		}

		private static long seedOf(
			String slot, int itemLevel,
			Map<VaultGearModifier.AffixType, List<VaultGearModifier<?>>> modifiersByType
		) {
			List<String> identifiers = new ArrayList<>();
			modifiersByType.values().forEach(modifiers -> modifiers
				.forEach(modifier -> identifiers.add(String.valueOf(modifier.getModifierIdentifier()))));
			// The identifiers are gathered in the map's and lists' iteration order, with a null
			// identifier counted as "null", so the seed follows that order.
			return Objects.hash(slot, itemLevel, identifiers);
		}

		/**
		 * Lists are converted first with null placeholders so recorded positions stay fixed; moved
		 * lines are then appended only at list ends, leaving those positions valid for the
		 * rerolls, which also see the moved lines' groups as taken.
		 */
		private void run() {
			for (Map.Entry<VaultGearModifier.AffixType, List<VaultGearModifier<?>>> entry : modifiersByType.entrySet()) {
				convertList(entry.getKey(), entry.getValue());
			}
			for (MovedLine moved : movedLines) {
				modifiersByType.get(moved.target()).add(moved.modifier());
			}
			for (RerollRequest request : rerolls) {
				reroll(request);
			}
			// Strips placeholders left by dropped lines and by rerolls that found nothing.
			modifiersByType.values().forEach(modifiers -> modifiers.removeIf(Objects::isNull));
		}

		private void refit() {
			refitImplicits();
			refitLines(VaultGearModifier.AffixType.PREFIX);
			refitLines(VaultGearModifier.AffixType.SUFFIX);
			// Rerolls run last, once every kept line holds its table group.
			for (RerollRequest request : rerolls) {
				reroll(request);
			}
			modifiersByType.values().forEach(modifiers -> modifiers.removeIf(Objects::isNull));
		}

		/**
		 * Keeps the implicits that sit in the item's implicit pool and drops the others, then adds
		 * the generated implicits whose groups aren't already held.
		 */
		private void refitImplicits() {
			// The map must hold a list for IMPLICIT; it is read without a null check.
			List<VaultGearModifier<?>> implicits = modifiersByType.get(VaultGearModifier.AffixType.IMPLICIT);
			VaultGearTierConfig.AttributeGroup pool = itemConfig.getModifierGroup(VaultGearTierConfig.ModifierAffixTagGroup.IMPLICIT);
			Set<String> keptGroups = new HashSet<>();
			implicits.replaceAll(modifier -> {
				// Placeholders, protected categories and etching rolls stay in place regardless of
				// the pool.
				if (modifier == null || isLeftAsItIs(modifier) || GearLineRules.isEtchingRoll(modifier)) {
					return modifier;
				}
				VaultGearTierConfig.ModifierTierGroup group = groupIn(pool, modifier.getModifierIdentifier());
				// An implicit outside the item's implicit pool becomes a placeholder, later
				// stripped.
				if (group == null) {
					return null;
				}
				// Recorded so a generated implicit of the same group isn't added a second time.
				keptGroups.add(groupKeyOf(group.getModifierGroup(), group.getIdentifier()));
				takeTableGroup(modifier, group);
				return modifier;
			});
			// Generated with the capped level and seeded random, then appended after the kept
			// implicits.
			itemConfig.generateImplicits(itemLevel, random).stream()
				.filter(generated -> !keptGroups.contains(groupKeyOf(generated.getModifierGroup(), generated.getModifierIdentifier())))
				.forEach(implicits::add);
		}

		private void refitLines(VaultGearModifier.AffixType type) {
			List<VaultGearModifier<?>> lines = modifiersByType.get(type);
			VaultGearTierConfig.AttributeGroup pool = itemConfig.getModifierGroup(VaultGearTierConfig.ModifierAffixTagGroup.ofAffixType(type));
			// Lines in the pool keep their place, one per group; the others are rerolled.
			Set<String> takenGroups = new HashSet<>();
			ListIterator<VaultGearModifier<?>> iterator = lines.listIterator();
			while (iterator.hasNext()) {
				// Read before next() so it is the index of the line next() returns.
				int position = iterator.nextIndex();
				VaultGearModifier<?> modifier = iterator.next();
				if (modifier == null || isLeftAsItIs(modifier)) {
					continue;
				}
				VaultGearTierConfig.ModifierTierGroup group = groupIn(pool, modifier.getModifierIdentifier());
				// add returns false for a second line of an already held group, so with two lines
				// of one group the first is kept and the second rerolled.
				if (group != null && takenGroups.add(groupKeyOf(group.getModifierGroup(), group.getIdentifier()))) {
					takeTableGroup(modifier, group);
					continue;
				}
				// Outside the pool or a duplicate group: rerolled at the quality and grade read off
				// its own group, or off any normal gear group with its identifier.
				VaultGearTierConfig.ModifierTierGroup rolledFrom = group != null ? group : anyNormalGearTierGroupOf(modifier.getModifierIdentifier());
				double quality = rolledFrom == null ? MIDDLE_QUALITY : GearRollQuality.qualityOf(modifier, rolledFrom);
				// With no group at all, the empty legacy list makes the grade come from the line's
				// categories alone.
				Grade grade = rolledFrom == null ? gradeOf(modifier, List.of()) : currentGradeOf(modifier, rolledFrom);
				// The placeholder holds the position that reroll later fills.
				iterator.set(null);
				rerolls.add(new RerollRequest(type, position, quality, grade, modifier));
			}
		}

		/** The line takes the modifier group of its table group, or none. */
		private static void takeTableGroup(VaultGearModifier<?> modifier, VaultGearTierConfig.ModifierTierGroup group) {
			// Keeps the modifier group non-null, since reroll calls isEmpty on the group of every
			// held line.
			modifier.setModifierGroup(group.getModifierGroup() == null ? "" : group.getModifierGroup());
		}

		/** The grade read off the line's tier in the group, falling back to its categories. */
		private static Grade currentGradeOf(VaultGearModifier<?> modifier, VaultGearTierConfig.ModifierTierGroup group) {
			// A tier offset of zero or one with no grade falls back to the categories, so a
			// LEGENDARY-tagged line keeps its grade.
			Grade byTier = Grade.ofTierOffset(GearRollQuality.gradeOffsetOf(modifier, group));
			return byTier != Grade.NORMAL ? byTier : gradeOf(modifier, List.of());
		}

		private void convertList(VaultGearModifier.AffixType type, List<VaultGearModifier<?>> modifiers) {
			ListIterator<VaultGearModifier<?>> iterator = modifiers.listIterator();
			while (iterator.hasNext()) {
				int position = iterator.nextIndex();
				VaultGearModifier<?> modifier = iterator.next();
				// Lists must hold no null lines on entry, as each line is dereferenced here; lines
				// without an identifier stay as they are.
				ResourceLocation identifier = modifier.getModifierIdentifier();
				if (identifier == null) {
					continue;
				}
				if (isLeftAsItIs(modifier)) {
					// Protected lines keep their place but may lose their identifier if it now
					// names a different group.
					withoutReusedIdentifier(modifier);
					continue;
				}
				Source source = sourceOf(identifier);
				if (source == null) {
					continue;
				}
				String affixName = identifier.m_135815_();
				// A retired implicit on a unique armour piece becomes the armour implicit, or a
				// placeholder if the item already has one.
				if (unique && type == VaultGearModifier.AffixType.IMPLICIT
					&& ARMOUR_SLOTS.contains(itemSlot)
					&& RETIRED_ARMOUR_IMPLICITS_ON_UNIQUES.contains(affixName)) {
					VaultGearModifier<?> armour = armourImplicitInstead(modifier, source);
					iterator.set(armour);
				} else if (unique && ARMOUR_SLOTS.contains(itemSlot) && FOLDED_ON_UNIQUES.contains(affixName)) {
					iterator.set(null);
				} else if (!unique && type == VaultGearModifier.AffixType.PREFIX && FOLDED_INTO_IMPLICIT.contains(affixName)) {
					iterator.set(null);
				} else {
					// Suffix rows are only raised for lines that land in the suffixes, which
					// legacySuffixFor limits to non-unique armour implicits.
					ResourceLocation legacySuffix = legacySuffixFor(type, affixName);
					List<GearLegacyTiersConfig.LegacyTier> legacyTiers = ModConfigs.GEAR_LEGACY_TIERS.getTiers(source.slot(), identifier.toString());
					Grade grade = gradeOf(modifier, legacyTiers);
					// A legacy suffix wins; a unique-table line keeps its identifier; others go
					// through the rename table, e.g. mod_resistance becomes mod_magic_resistance
					// in the same namespace.
					ResourceLocation newIdentifier = legacySuffix != null
						? legacySuffix
						: source.uniqueConfig()
							? identifier
							: ResourceLocation.fromNamespaceAndPath(identifier.m_135827_(), RENAMED_AFFIXES.getOrDefault(affixName, affixName));
					VaultGearTierConfig.ModifierTierGroup group = source.config().getTierGroup(newIdentifier);
					// In a fixed group the line keeps its own tier, so its quality is read from
					// the bounds of the legacy tier it rolled.
					boolean ownTier = group != null && !group.isBellRoll();
					// Worked out before the null check so a queued reroll carries it.
					double quality = qualityOf(modifier, legacyTiers, grade, ownTier);
					// A unique line with no group in the new catalogue stays unchanged in place.
					if (group == null && unique) {
						continue;
					}
					if (group == null) {
						iterator.set(null);
						// Implicits with no group are only dropped; prefixes and suffixes are
						// rerolled at their quality and grade.
						if (type != VaultGearModifier.AffixType.IMPLICIT) {
							rerolls.add(new RerollRequest(type, position, quality, grade, modifier));
						}
						continue;
					}
					VaultGearModifier<?> converted = remap(modifier, group, quality, grade);
					// The line is tagged LEGACY and appended to the suffixes after the pass,
					// leaving a placeholder here.
					if (legacySuffix != null) {
						converted.addCategory(VaultGearModifier.AffixCategory.LEGACY);
						movedLines.add(new MovedLine(VaultGearModifier.AffixType.SUFFIX, converted));
						// Counted so the suffix rows can be raised once the run is done.
						legacySuffixRows++;
						iterator.set(null);
					} else {
						// Only unique armour implicits listed in the move table leave the
						// implicits; all others stay where they were.
						VaultGearModifier.AffixType movedTo = unique && type == VaultGearModifier.AffixType.IMPLICIT
							&& ARMOUR_SLOTS.contains(itemSlot)
							? MOVED_OUT_OF_IMPLICIT_ON_UNIQUES.get(affixName) : null;
						if (movedTo != null) {
							movedLines.add(new MovedLine(movedTo, converted));
							iterator.set(null);
						} else {
							iterator.set(converted);
						}
					}
				}
			}
		}

		/** The legacy suffix an implicit on a non-unique armour piece is kept as, or null. */
		@Nullable
		private ResourceLocation legacySuffixFor(VaultGearModifier.AffixType type, String affixName) {
			// Only implicits on non-unique armour pieces can become legacy suffixes.
			if (unique || type != VaultGearModifier.AffixType.IMPLICIT || !ARMOUR_SLOTS.contains(itemSlot)) {
				return null;
			}
			return KEPT_AS_LEGACY_SUFFIX_ON_ARMOUR.get(affixName);
		}

		/** The armour implicit in place of a retired one, or null if the item already has one or none can be built. */
		private VaultGearModifier<?> armourImplicitInstead(VaultGearModifier<?> modifier, Source source) {
			// The line being replaced is excluded so it doesn't count as the existing armour
			// implicit.
			boolean hasArmour = modifiersByType.get(VaultGearModifier.AffixType.IMPLICIT).stream()
				.anyMatch(other -> other != null && other != modifier && ARMOUR_IMPLICIT.equals(other.getModifierIdentifier()));
			// Only reached for unique items, so uniqueConfig is set here.
			VaultGearTierConfig.ModifierTierGroup armourGroup = hasArmour ? null : uniqueConfig.getTierGroup(ARMOUR_IMPLICIT);
			if (armourGroup == null) {
				return null;
			}
			// With no tier open at the level, null is returned and the old implicit slot becomes a
			// placeholder.
			VaultGearTierConfig.ModifierTier<?> target = armourGroup.getHighestForLevel(itemLevel);
			if (target == null) {
				return null;
			}
			List<GearLegacyTiersConfig.LegacyTier> legacyTiers = ModConfigs.GEAR_LEGACY_TIERS.getTiers(source.slot(), String.valueOf(modifier.getModifierIdentifier()));
			// NORMAL with same-tier mapping reads the bounds from the line's own legacy tier when
			// its rolled index is in range.
			double quality = qualityOf(modifier, legacyTiers, Grade.NORMAL, true);
			return build(modifier, armourGroup, target, quality);
		}

		/**
		 * Held groups are gathered afresh for every request, so each earlier reroll's result is
		 * excluded from later ones.
		 */
		private void reroll(RerollRequest request) {
			// Groups already on the item are excluded from the roll.
			Set<String> takenGroups = new HashSet<>();
			modifiersByType.values().forEach(modifiers -> modifiers.stream()
				.filter(Objects::nonNull)
				.map(VaultGearModifier::getModifierGroup)
				.filter(group -> !group.isEmpty())
				.forEach(takenGroups::add));
			// An empty roll leaves the placeholder, which the final pass strips.
			itemConfig.getRandomModifier(request.type(), itemLevel, random, takenGroups)
				.map(rolled -> {
					VaultGearTierConfig.ModifierTierGroup group = itemConfig.getTierGroup(rolled.getModifierIdentifier());
					// The rolled line is moved to the recorded quality and grade when its tier
					// group is found; otherwise it is kept as rolled.
					return group == null ? rolled : remap(rolled, group, request.quality(), request.grade());
				})
				.ifPresent(converted -> {
					// The original's categories carry over to the new line.
					request.original().getCategories().forEach(converted::addCategory);
					modifiersByType.get(request.type()).set(request.position(), converted);
				});
		}

		/** The grade from the minimum level of the legacy tier the line rolled, else from its categories. */
		private static Grade gradeOf(VaultGearModifier<?> modifier, List<GearLegacyTiersConfig.LegacyTier> legacyTiers) {
			// A rolled legacy tier with minimum level 101 gives GREATER and 102 or more LEGENDARY;
			// an index out of range, such as -1 or any index against refit's empty list, falls
			// through to the categories.
			int rolledTier = modifier.getRolledTier();
			if (rolledTier >= 0 && rolledTier < legacyTiers.size()) {
				int minLevel = legacyTiers.get(rolledTier).minLevel();
				if (minLevel >= 102) {
					return Grade.LEGENDARY;
				}
				if (minLevel >= 101) {
					return Grade.GREATER;
				}
			}
			if (modifier.hasCategory(VaultGearModifier.AffixCategory.LEGENDARY)) {
				return Grade.LEGENDARY;
			}
			return modifier.hasCategory(VaultGearModifier.AffixCategory.GREATER) ? Grade.GREATER : Grade.NORMAL;
		}

		/**
		 * Where the value sits between its legacy bounds, from 0 to 1; the middle quality when the
		 * bounds can't be read.
		 */
		private double qualityOf(VaultGearModifier<?> modifier, List<GearLegacyTiersConfig.LegacyTier> legacyTiers, Grade grade, boolean sameTierMapping) {
			// Non-numeric values and lines without legacy tiers get the middle quality.
			if (!(modifier.getValue() instanceof Number number) || legacyTiers.isEmpty()) {
				return MIDDLE_QUALITY;
			}
			int rolledTier = modifier.getRolledTier();
			// The rolled tier's own bounds apply when its index is in range and the grade is above
			// normal or a same-tier mapping was asked for.
			boolean ownTier = rolledTier >= 0 && rolledTier < legacyTiers.size() && (grade != Grade.NORMAL || sameTierMapping);
			double low = Double.MAX_VALUE;
			double high = -Double.MAX_VALUE;
			if (ownTier) {
				low = legacyTiers.get(rolledTier).low();
				high = legacyTiers.get(rolledTier).high();
			} else {
				// Only the normal tiers open at the item's level give the bounds.
				for (GearLegacyTiersConfig.LegacyTier tier : legacyTiers) {
					if (tier.minLevel() < 101 && tier.isOpenAt(itemLevel)) {
						low = Math.min(low, tier.low());
						high = Math.max(high, tier.high());
					}
				}
			}
			// Covers equal bounds and the case where no tier is open, which leaves low above high.
			if (high - low < 1e-9) {
				return MIDDLE_QUALITY;
			}
			// Values outside the bounds clamp, e.g. a value above high gives 1.
			return Math.max(0, Math.min(1, (number.doubleValue() - low) / (high - low)));
		}

		private VaultGearModifier<?> remap(
			VaultGearModifier<?> modifier, VaultGearTierConfig.ModifierTierGroup group,
			double quality, Grade grade
		) {
			// With no target tier the line is kept, possibly losing its identifier.
			VaultGearTierConfig.ModifierTier<?> target = targetTier(modifier, group, grade);
			if (target == null) {
				return withoutReusedIdentifier(modifier);
			}
			return build(modifier, group, target, quality);
		}

		/** Clears the identifier of a line whose identifier the reading config has a group for that doesn't match the line. */
		private VaultGearModifier<?> withoutReusedIdentifier(VaultGearModifier<?> modifier) {
			// Unique items are read against the unique config, others against the item config.
			VaultGearTierConfig readingConfig = unique ? uniqueConfig : itemConfig;
			// The check runs on the line as it reads after cooldown conversion.
			VaultGearModifier<?> lineAfterCooldownConversion = CooldownSpeedMigration.asConverted(modifier, unique);
			if (readingConfig != null
				&& readingConfig.getTierGroup(lineAfterCooldownConversion.getModifierIdentifier()) != null
				&& readingConfig.getTierGroupOf(lineAfterCooldownConversion) == null) {
				// Cleared only when the config has a group for the identifier but none that
				// matches the line itself.
				modifier.setModifierIdentifier(null);
			}
			return modifier;
		}

		private VaultGearModifier<?> build(
			VaultGearModifier<?> modifier, VaultGearTierConfig.ModifierTierGroup group,
			VaultGearTierConfig.ModifierTier<?> target, double quality
		) {
			// An unregistered attribute keeps the old line rather than building one.
			VaultGearAttribute<?> attribute = VaultGearAttributeRegistry.getAttribute(group.getAttribute());
			if (attribute == null) {
				return withoutReusedIdentifier(modifier);
			}
			Object value = GearRollQuality.valueAtQuality(target.getModifierConfiguration(), quality)
				// Without a value at this quality, the old value is kept, or a new one rolled for another attribute.
				.orElseGet(() -> attribute == modifier.getAttribute()
					? modifier.getValue()
					: target.makeModifier(group, random).getValue());
			// The rebuilt line takes the group, tier and value; the old line supplies the rest.
			return GearRollQuality.rebuild(modifier, group, target, value);
		}

		/**
		 * The tier a line is converted to: the same tier in a fixed group, else the highest tier
		 * for the item's level stepped up by the grade.
		 */
		private VaultGearTierConfig.ModifierTier<?> targetTier(
			VaultGearModifier<?> modifier, VaultGearTierConfig.ModifierTierGroup group, Grade grade
		) {
			// A fixed group keeps the same tier index when it exists, else the highest tier for
			// the level, which may be null.
			if (!group.isBellRoll()) {
				VaultGearTierConfig.ModifierTier<?> sameTier = group.getModifierForTier(modifier.getRolledTier());
				return sameTier != null ? sameTier : group.getHighestForLevel(itemLevel);
			}
			VaultGearTierConfig.ModifierTier<?> normal = group.getHighestForLevel(itemLevel);
			if (normal == null) {
				return null;
			}
			// For example, a normal tier index of 4 with LEGENDARY gives 6; in a group of 6 tiers
			// that clamps to 5.
			int index = Math.min(normal.getModifierTier() + grade.tierOffset, group.size() - 1);
			VaultGearTierConfig.ModifierTier<?> graded = group.getModifierForTier(index);
			// A missing graded tier falls back to the normal one.
			return graded != null ? graded : normal;
		}
	}
}
