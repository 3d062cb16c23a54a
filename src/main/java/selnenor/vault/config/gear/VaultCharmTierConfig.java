/*
 * Holds, for each vault god, a set of charm modifier groups, each made of tiers, and answers
 * lookups and random rolls against them. Most lookups first find a group by god and identifier
 * with getTierGroup, then scan that group's tiers by tier number or level range. Random rolls put
 * level-eligible tiers into a weighted list keyed by each tier's weight and build a modifier from
 * the pick. reset fills in defaults for four gods, and isValid rejects any identifier that is used
 * more than once across all gods.
 */
package selnenor.vault.config.gear;

import com.google.common.collect.Lists;
import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;
import selnenor.vault.config.Config;
import selnenor.vault.config.entry.IntRollRangeEntry;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.core.vault.influence.VaultGod;
import selnenor.vault.gear.VaultGearRarity;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.attribute.config.FloatAttributeGenerator;
import selnenor.vault.gear.attribute.custom.RandomGodVaultModifierAttribute;
import selnenor.vault.gear.attribute.custom.effect.EffectAvoidanceListGearAttribute;
import selnenor.vault.init.ModGearAttributes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Tuple;

public class VaultCharmTierConfig extends Config {
	/**
	 * The LinkedHashMap keeps gods in insertion order, so getGroupsFulfilling and isValid visit
	 * them in the order they were added; in reset that is Idona, Tenos, Velara, then Wendarr.
	 */
	@Expose
	private final Map<VaultGod, VaultGearTierConfig.AttributeGroup> godModifiers = new LinkedHashMap<>();
	/**
	 * An integer per gear rarity; both the constructor and reset start it as an empty map.
	 */
	@Expose
	private HashMap<VaultGearRarity, Integer> uses;

	public VaultCharmTierConfig() {
		this.uses = new HashMap<>();
	}

	/**
	 * Returns null for a god with no entry rather than an empty group.
	 */
	public VaultGearTierConfig.AttributeGroup getModifierGroup(VaultGod god) {
		return this.godModifiers.get(god);
	}

	@Override
	public String getName() {
		return "gear_modifiers/vault_charm";
	}

	@Nullable
	public Object getTierConfig(VaultGod god, VaultGearModifier<?> modifier) {
		for (final VaultGearTierConfig.ModifierTier<?> modTier : this.getAllTiers(god, modifier.getModifierIdentifier())) {
			if (modTier.getModifierTier() == modifier.getRolledTier()) {
				return modTier.getModifierConfiguration();
			}
		}
		return null;
	}

	/**
	 * Walks every god and every group under it, pairing each group that passes the filter with its
	 * god. The result keeps map order and then group order.
	 */
	public List<Tuple<VaultGod, VaultGearTierConfig.ModifierTierGroup>> getGroupsFulfilling(Predicate<VaultGearTierConfig.ModifierTierGroup> filter) {
		List<Tuple<VaultGod, VaultGearTierConfig.ModifierTierGroup>> configs = new ArrayList<Tuple<VaultGod, VaultGearTierConfig.ModifierTierGroup>>();
		for (Map.Entry<VaultGod, VaultGearTierConfig.AttributeGroup> entry : godModifiers.entrySet()) {
			for (VaultGearTierConfig.ModifierTierGroup group : entry.getValue()) {
				if (filter.test(group))
					configs.add(new Tuple<>(entry.getKey(), group));
			}
		}
		return configs;
	}

	@Nonnull
	public VaultGearTierConfig.ModifierConfigRange getTierConfigRange(VaultGod god, final VaultGearModifier<?> modifier, final int level) {
		Object currentTierCfg = null;
		VaultGearTierConfig.ModifierTier<?> min = null;
		VaultGearTierConfig.ModifierTier<?> max = null;

		// If we're only showing the current tier info, we don't need to compute min/max/all tiers info
		if (modifier.hasAnyCategoryMatching(VaultGearModifier.AffixCategory::onlyDisplayCurrentTierInformation)) {
			VaultGearTierConfig.ModifierTierGroup tierGroup = this.getTierGroup(god, modifier.getModifierIdentifier());
			if (tierGroup != null) {
				VaultGearTierConfig.ModifierTier<?> tier = tierGroup.getModifierForTier(modifier.getRolledTier());
				if (tier != null) {
					Object configObject = tier.getModifierConfiguration();
					return new VaultGearTierConfig.ModifierConfigRange(configObject,
						Lists.newArrayList(configObject),
						configObject,
						configObject
					);
				}
			}
		}

		final List<Object> tiers = new ArrayList<>();
		for (final VaultGearTierConfig.ModifierTier<?> modTier : this.getAllTiers(god, modifier.getModifierIdentifier())) {
			// Both level bounds are inclusive, and a max level of -1 means no upper bound. For
			// example, a tier with levels 5 to 10 is eligible at level 5 and at level 10, but not
			// at level 11.
			if (modTier.getMinLevel() <= level && (modTier.getMaxLevel() == -1 || modTier.getMaxLevel() >= level)) {
				tiers.add(modTier.getModifierConfiguration());
				if (modTier.getModifierTier() == modifier.getRolledTier()) {
					currentTierCfg = modTier.getModifierConfiguration();
				}

				// The strict less-than keeps the earlier tier when two tiers share the lowest min
				// level.
				if (min == null || modTier.getMinLevel() < min.getMinLevel()) {
					min = modTier;
				}

				// Replaces the current max whenever it has no upper bound, so the result depends
				// on tier order. For tiers A (0 to 10) and B (5 to -1) in that order, max ends as
				// B because 5 > 0. In the order B then A, max ends as A, because B's max level of
				// -1 forces the swap.
				if (max == null || modTier.getMinLevel() > max.getMinLevel() || max.getMaxLevel() == -1) {
					max = modTier;
				}
			}
		}

		final Object minCfg = (min == null) ? null : min.getModifierConfiguration();
		final Object maxCfg = (max == null) ? null : max.getModifierConfiguration();
		return new VaultGearTierConfig.ModifierConfigRange(currentTierCfg, tiers, minCfg, maxCfg);
	}

	/**
	 * Returns empty when the god has no entry, when no group has the identifier, or when no tier
	 * in the group has this tier number. On a match, it returns the first matching tier paired
	 * with its group.
	 */
	public Optional<VaultGearTierConfig.ModifierOutcome<?>> getConfiguredModifierTier(VaultGod god, ResourceLocation identifier, int modifierTier) {
		if (!this.godModifiers.containsKey(god)) {
			return Optional.empty();
		}

		VaultGearTierConfig.ModifierTierGroup group = this.getTierGroup(god, identifier);
		if (group != null) {
			for (VaultGearTierConfig.ModifierTier<?> tier : group) {
				if (tier.getModifierTier() == modifierTier) {
					return Optional.of(new VaultGearTierConfig.ModifierOutcome<>(tier, group));
				}
			}
		}

		return Optional.empty();
	}

	/**
	 * Resolves the tier through getConfiguredModifierTier and rolls its value with the given
	 * random. The result is empty whenever that lookup is empty.
	 */
	public Optional<VaultGearModifier<?>> createModifier(VaultGod god, ResourceLocation identifier, int modifierTier, Random random) {
		return this.getConfiguredModifierTier(god, identifier, modifierTier).map(outcome -> outcome.makeModifier(random));
	}

	/**
	 * The returned list is an unmodifiable view of the group, so callers cannot change the config
	 * through it. It is empty when the group is not found.
	 */
	public List<VaultGearTierConfig.ModifierTier<?>> getAllTiers(VaultGod god, @Nullable ResourceLocation identifier) {
		VaultGearTierConfig.ModifierTierGroup group = this.getTierGroup(god, identifier);
		if (group != null) {
			return Collections.unmodifiableList(group);
		}
		return Collections.emptyList();
	}

	@Nullable
	public VaultGearModifier<?> generateModifier(VaultGod god, ResourceLocation identifier, int level, Random random) {
		VaultGearTierConfig.ModifierTierGroup group = this.getTierGroup(god, identifier);
		if (group != null) {
			WeightedList<VaultGearTierConfig.ModifierOutcome<?>> outcomes = new WeightedList<>();
			group.getModifiersForLevel(level)
					.forEach(tier -> outcomes.add(new VaultGearTierConfig.ModifierOutcome<>(tier, group), Integer.valueOf(tier.getWeight())));
			return (VaultGearModifier<?>) outcomes.getRandom().map(modifierOutcome -> modifierOutcome.makeModifier(random)).orElse(null);
		}
		return null;
	}

	@Nullable
	public VaultGearTierConfig.ModifierTierGroup getTierGroup(VaultGod god, @Nullable ResourceLocation identifier) {
		VaultGearTierConfig.AttributeGroup attributePool = this.godModifiers.get(god);
		if (attributePool == null) {
			return null;
		}

		for (VaultGearTierConfig.ModifierTierGroup group : attributePool) {
			if (group.getIdentifier().equals(identifier))
				return group;
		}
		return null;
	}

	/**
	 * Pools the level-valid tiers of every group for this god into one weighted list, so a group
	 * with more or heavier tiers is chosen more often. For example, two groups each with one tier
	 * of weight 10 are each picked half the time.
	 */
	public Optional<VaultGearModifier<?>> getRandomModifier(VaultGod god, int level, Random random) {
		VaultGearTierConfig.AttributeGroup attributePool = this.godModifiers.get(god);

		if (attributePool == null || attributePool.isEmpty())
			return Optional.empty();

		WeightedList<VaultGearTierConfig.ModifierOutcome<?>> outcomes = new WeightedList<>();
		attributePool.forEach(group -> group.getModifiersForLevel(level).forEach(tier ->
				outcomes.add(new VaultGearTierConfig.ModifierOutcome<>(tier, group), tier.getWeight())));

		return outcomes.getRandom().map(modifierOutcome -> modifierOutcome.makeModifier(random));
	}

	@Override
	protected void reset() {
		// Clears the map first, so stale gods do not survive alongside the defaults below.
		this.godModifiers.clear();

		// Idona
		VaultGearTierConfig.AttributeGroup idonaModifiers = new VaultGearTierConfig.AttributeGroup();
		VaultGearTierConfig.ModifierTierGroup idonaDamageGroup = new VaultGearTierConfig.ModifierTierGroup(
				ModGearAttributes.DAMAGE_INCREASE,
				"IdonaAttackDamage",
				"idona_damage"
		);
		idonaDamageGroup.add(new VaultGearTierConfig.ModifierTier<>(0, 10, new FloatAttributeGenerator.Range(0.5F, 2.5F, 0.5F)));

		VaultGearTierConfig.ModifierTierGroup idonaAbilityPowerGroup = new VaultGearTierConfig.ModifierTierGroup(
				ModGearAttributes.ABILITY_POWER_PERCENT,
				"IdonaAbilityPower",
				"idona_ability_power"
		);
		idonaAbilityPowerGroup.add(new VaultGearTierConfig.ModifierTier<>(0, 10, new FloatAttributeGenerator.Range(0.25F, 0.75F, 0.25F)));

		VaultGearTierConfig.ModifierTierGroup idonaSoulGroup = new VaultGearTierConfig.ModifierTierGroup(
				ModGearAttributes.SOUL_QUANTITY,
				"IdonaSoulChance",
				"idona_soul_chance"
		);
		idonaSoulGroup.add(new VaultGearTierConfig.ModifierTier<>(0, 10, new FloatAttributeGenerator.Range(1.0F, 4.0F, 1.0F)));

		idonaModifiers.add(idonaDamageGroup);
		idonaModifiers.add(idonaAbilityPowerGroup);
		idonaModifiers.add(idonaSoulGroup);

		this.godModifiers.put(VaultGod.IDONA, idonaModifiers);

		// Tenos
		VaultGearTierConfig.AttributeGroup tenosModifiers = new VaultGearTierConfig.AttributeGroup();
		VaultGearTierConfig.ModifierTierGroup tenosManaRegenGroup = new VaultGearTierConfig.ModifierTierGroup(
				ModGearAttributes.MANA_REGEN_ADDITIVE_PERCENTILE,
				"TenosManaRegen",
				"tenos_mana_regen"
		);
		tenosManaRegenGroup.add(new VaultGearTierConfig.ModifierTier<>(0, 10, new FloatAttributeGenerator.Range(2.0F, 6.0F, 1.0F)));

		VaultGearTierConfig.ModifierTierGroup tenosManaGroup = new VaultGearTierConfig.ModifierTierGroup(
				ModGearAttributes.MANA_ADDITIVE_PERCENTILE,
				"TenosMana",
				"tenos_mana"
		);
		tenosManaGroup.add(new VaultGearTierConfig.ModifierTier<>(0, 10, new FloatAttributeGenerator.Range(0.25F, 0.75F, 0.25F)));

		VaultGearTierConfig.ModifierTierGroup tenosAoEGroup = new VaultGearTierConfig.ModifierTierGroup(
				ModGearAttributes.AREA_OF_EFFECT,
				"TenosAreaOfEffect",
				"tenos_aoe"
		);
		tenosAoEGroup.add(new VaultGearTierConfig.ModifierTier<>(0, 10, new FloatAttributeGenerator.Range(0.25F, 0.75F, 0.25F)));

		// Unlike the other Tenos groups, this one's tier holds a RandomGodVaultModifierAttribute
		// config, which names a vault modifier id and is bound to Tenos.
		final VaultGearTierConfig.ModifierTierGroup tenosModifierGroup = new VaultGearTierConfig.ModifierTierGroup(
			ModGearAttributes.RANDOM_VAULT_GOD_MODIFIER,
			"TenosVaultModifierGroup",
			"tenos_totemic"
		);
		tenosModifierGroup.add(new VaultGearTierConfig.ModifierTier<>(
			0, 10, new RandomGodVaultModifierAttribute.Config(VaultMod.id("kill_totem"), 1, new IntRollRangeEntry(120, 120, 1), VaultGod.TENOS)
		));

		tenosModifiers.add(tenosManaRegenGroup);
		tenosModifiers.add(tenosManaGroup);
		tenosModifiers.add(tenosAoEGroup);
		tenosModifiers.add(tenosModifierGroup);

		this.godModifiers.put(VaultGod.TENOS, tenosModifiers);

		// Velara
		VaultGearTierConfig.AttributeGroup velaraModifiers = new VaultGearTierConfig.AttributeGroup();
		VaultGearTierConfig.ModifierTierGroup velaraHealthGroup = new VaultGearTierConfig.ModifierTierGroup(
				ModGearAttributes.HEALTH_PERCENTILE,
				"VelaraHealth",
				"velara_health"
		);
		velaraHealthGroup.add(new VaultGearTierConfig.ModifierTier<>(0, 10, new FloatAttributeGenerator.Range(0.25F, 0.75F, 0.25F)));

		VaultGearTierConfig.ModifierTierGroup velaraHealingGroup = new VaultGearTierConfig.ModifierTierGroup(
				ModGearAttributes.HEALING_EFFECTIVENESS,
				"VelaraHealing",
				"velara_healing"
		);
		velaraHealingGroup.add(new VaultGearTierConfig.ModifierTier<>(0, 10, new FloatAttributeGenerator.Range(0.25F, 0.75F, 0.25F)));

		VaultGearTierConfig.ModifierTierGroup velaraEffectAvoidGroup = new VaultGearTierConfig.ModifierTierGroup(
				ModGearAttributes.EFFECT_LIST_AVOIDANCE,
				"VelaraEffectAvoid",
				"velara_effect_avoid"
		);
		// The effect list mixes effects named by ResourceLocation.parse without a namespace, which
		// resolve to the minecraft namespace, with the mod's own effects built through
		// VaultMod.id.
		velaraEffectAvoidGroup.add(new VaultGearTierConfig.ModifierTier<>(0, 10,
			new EffectAvoidanceListGearAttribute.Config(
				List.of(
					ResourceLocation.parse("poison"),
					ResourceLocation.parse("wither"),
					ResourceLocation.parse("levitation"),
					ResourceLocation.parse("slowness"),
					ResourceLocation.parse("blindness"),
					ResourceLocation.parse("hunger"),
					VaultMod.id("bleed"),
					VaultMod.id("chilled"),
					VaultMod.id("corruption")
				),
				"the_vault.gear_attribute.effect_avoidance.avoidance.bad_effects",
				0.25F, 0.75F, 0.25F
			)
		));

		velaraModifiers.add(velaraHealthGroup);
		velaraModifiers.add(velaraHealingGroup);
		velaraModifiers.add(velaraEffectAvoidGroup);

		this.godModifiers.put(VaultGod.VELARA, velaraModifiers);

		// Wendarr
		VaultGearTierConfig.AttributeGroup wendarrModifiers = new VaultGearTierConfig.AttributeGroup();
		VaultGearTierConfig.ModifierTierGroup wendarrCDRGroup = new VaultGearTierConfig.ModifierTierGroup(
				ModGearAttributes.COOLDOWN_REDUCTION,
				"WendarrCDR",
				"wendarr_cdr"
		);
		wendarrCDRGroup.add(new VaultGearTierConfig.ModifierTier<>(0, 10, new FloatAttributeGenerator.Range(0.25F, 0.75F, 0.25F)));

		VaultGearTierConfig.ModifierTierGroup wendarrEffectDurationGroup = new VaultGearTierConfig.ModifierTierGroup(
				ModGearAttributes.EFFECT_DURATION,
				"WendarrEffectDuration",
				"wendarr_effect_duration"
		);
		wendarrEffectDurationGroup.add(new VaultGearTierConfig.ModifierTier<>(0, 10, new FloatAttributeGenerator.Range(0.25F, 0.75F, 0.25F)));

		VaultGearTierConfig.ModifierTierGroup wendarrMovementSpeedGroup = new VaultGearTierConfig.ModifierTierGroup(
				ModGearAttributes.MOVEMENT_SPEED,
				"WendarrMovementSpeed",
				"wendarr_movement_speed"
		);
		wendarrMovementSpeedGroup.add(new VaultGearTierConfig.ModifierTier<>(0, 10, new FloatAttributeGenerator.Range(0.5F, 1.0F, 0.1F)));

		wendarrModifiers.add(wendarrCDRGroup);
		wendarrModifiers.add(wendarrEffectDurationGroup);
		wendarrModifiers.add(wendarrMovementSpeedGroup);

		this.godModifiers.put(VaultGod.WENDARR, wendarrModifiers);

		this.uses = new HashMap<>();
	}

	@Override
	protected boolean isValid() {
		Set<ResourceLocation> foundIdentifiers = new HashSet<>();

		for (VaultGearTierConfig.AttributeGroup group : this.godModifiers.values()) {
			for (VaultGearTierConfig.ModifierTierGroup tierGroup : group) {
				if (!foundIdentifiers.add(tierGroup.getIdentifier())) {
					throw new IllegalArgumentException("Invalid God Charm configuration - duplicate identifier found: %s"
						.formatted(tierGroup.getIdentifier().toString()));
				}
			}
		}

		return true;
	}
}
