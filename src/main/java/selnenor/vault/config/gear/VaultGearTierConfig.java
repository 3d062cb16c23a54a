/*
 * Builds and serves the modifier tables for gear. Each instance maps an affix group to an
 * AttributeGroup, a list of ModifierTierGroups, and each of those is a list of ModifierTiers
 * holding a level window, a weight and a generator configuration. Rolling code keeps the tiers
 * whose window holds the level and draws one by weight through a WeightedList.
 * ModifierTier.makeModifier then turns the drawn tier into a VaultGearModifier using the attribute
 * registry. AttributeGroup.Serializer converts the tables to and from JSON, reading each tier's
 * value as its attribute generator's configuration object.
 */
package selnenor.vault.config.gear;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;
import selnenor.vault.config.Config;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.gear.attribute.VaultGearAttribute;
import selnenor.vault.gear.attribute.VaultGearAttributeRegistry;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.attribute.config.BooleanFlagGenerator;
import selnenor.vault.gear.attribute.config.ConfigurableAttributeGenerator;
import selnenor.vault.gear.attribute.config.FloatAttributeGenerator;
import selnenor.vault.gear.attribute.config.IntegerAttributeGenerator;
import selnenor.vault.gear.attribute.config.PairAttributeGenerator;
import selnenor.vault.gear.attribute.config.ThroupleAttributeGenerator;
import selnenor.vault.gear.attribute.config.WeightedListAttributeGenerator;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModItems;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Tuple;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The modifiers one kind of gear can roll, in one file per gear item under gear_modifiers (unique
 * gear shares the "unique" file). Modifiers sit in groups by where they land (base attributes,
 * implicits, prefixes, suffixes, seal outcomes); each modifier group lists tiers, each available
 * from a minimum item level up to a maximum (-1 for none) with a weight and the value range it
 * rolls.
 */
public class VaultGearTierConfig extends Config {

    /** The key the unique gear modifiers are registered under. */
    public static final ResourceLocation UNIQUE_ITEM = VaultMod.id("unique");

    private ResourceLocation key;

    /**
     * reset refills this with the five affix groups in enum order, so default files list them
     * base, implicit, prefix, suffix, seal.
     */
    @Expose
    private final Map<ModifierAffixTagGroup, AttributeGroup> modifierGroup = new LinkedHashMap<>();

    public VaultGearTierConfig(ResourceLocation key) {
        this.key = key;
    }

    /**
     * Reads the file of every gear item, plus the unique file, and returns them by item key. The
     * keys the configs were read for are set on the read instances.
     */
    public static Map<ResourceLocation, VaultGearTierConfig> registerConfigs() {
        // A LinkedHashMap keeps the configs in the order of the item list, with unique last.
        Map<ResourceLocation, VaultGearTierConfig> configs = new LinkedHashMap<>();
        List<ResourceLocation> keys = new ArrayList<>();
        // Eleven gear items; together with the unique key this gives twelve configs.
        for (Item item : List.of(ModItems.SWORD, ModItems.AXE, ModItems.HELMET, ModItems.CHESTPLATE, ModItems.LEGGINGS,
                ModItems.BOOTS, ModItems.SHIELD, ModItems.WAND, ModItems.FOCUS, ModItems.JEWEL, ModItems.MAGNET)) {
            keys.add(item.getRegistryName());
        }
        keys.add(UNIQUE_ITEM);
        for (ResourceLocation key : keys) {
            // The key is passed to the constructor so readConfig can resolve the file name.
            // Because the field carries no @Expose, it is set again on the returned instance
            // before that instance is stored.
            VaultGearTierConfig config = new VaultGearTierConfig(key).readConfig();
            config.key = key;
            configs.put(key, config);
        }
        return configs;
    }

    /** The config of the stack's gear item. */
    public static Optional<VaultGearTierConfig> getConfig(ItemStack stack) {
        // Delegates to the item overload; a stack whose item has no config gives an empty
        // Optional.
        return getConfig(stack.m_41720_());
    }

    public static Optional<VaultGearTierConfig> getConfig(Item item) {
        // While the shared config map is null, lookups return empty instead of throwing.
        if (ModConfigs.VAULT_GEAR_CONFIG == null) {
            return Optional.empty();
        }
        // An item without a file of its own, or one not in the map, gives empty.
        return Optional.ofNullable(ModConfigs.VAULT_GEAR_CONFIG.get(item.getRegistryName()));
    }

    public static Optional<VaultGearTierConfig> getUniqueConfig() {
        if (ModConfigs.VAULT_GEAR_CONFIG == null) {
            return Optional.empty();
        }
        // Unique gear is looked up under the fixed unique key rather than under any item id.
        return Optional.ofNullable(ModConfigs.VAULT_GEAR_CONFIG.get(UNIQUE_ITEM));
    }

    @Override
    public String getName() {
        // The file name is the key's m_135815_ value under gear_modifiers, joined with the
        // platform's separator.
        return "gear_modifiers" + File.separator + this.key.m_135815_();
    }

    public ResourceLocation getKey() {
        return this.key;
    }

    @Override
    protected void reset() {
        // Clearing first lets reset run more than once without stacking duplicate affix groups.
        this.modifierGroup.clear();
        // The item name picks the branches below. The name unique matches most of them, so the
        // unique file gets the union of those implicits.
        String item = this.key.m_135815_();

        AttributeGroup implicits = new AttributeGroup();
        AttributeGroup prefixes = new AttributeGroup();
        AttributeGroup suffixes = new AttributeGroup();

        // For these tiers group gives the windows 0–24, 25–49 and 50 upward, so a level-30 sword
        // rolls its damage implicit from tier 1 only.
        if (item.equals("sword") || item.equals("axe") || item.equals("unique")) {
            implicits.add(group(ModGearAttributes.DAMAGE_INCREASE, "ModDamage", item + "_damage_implicit",
                tier(0, 10, 0.05F, 0.1F, 0.01F), tier(25, 10, 0.1F, 0.15F, 0.01F), tier(50, 10, 0.15F, 0.2F, 0.01F)));
            // The flat attack damage a held weapon adds to the wielder's.
            implicits.add(group(ModGearAttributes.ATTACK_DAMAGE, "ModAttackDamage", item + "_attack_damage_implicit",
                tier(0, 10, 4.0F, 6.0F, 0.1F), tier(25, 10, 5.0F, 7.0F, 0.1F), tier(50, 10, 6.0F, 8.0F, 0.1F)));
        }
        // Wands and foci get a percentage and a flat ability power implicit; the percentage has
        // two tiers, split at level 50.
        if (item.equals("wand") || item.equals("focus") || item.equals("unique")) {
            implicits.add(group(ModGearAttributes.ABILITY_POWER_PERCENT, "ModAbilityPower", item + "_ability_power_implicit",
                tier(0, 10, 0.05F, 0.1F, 0.01F), tier(50, 10, 0.1F, 0.2F, 0.01F)));
            // The flat ability power a held wand or focus adds to the caster's.
            implicits.add(group(ModGearAttributes.ABILITY_POWER, "ModFlatAbilityPower", item + "_flat_ability_power_implicit",
                tier(0, 10, 4.0F, 6.0F, 0.1F), tier(25, 10, 5.0F, 7.0F, 0.1F), tier(50, 10, 6.0F, 8.0F, 0.1F)));
        }
        // Shields share the health implicit with armour but are left out of the armour implicit
        // below.
        if (item.equals("helmet") || item.equals("chestplate") || item.equals("leggings") || item.equals("boots")
                || item.equals("shield") || item.equals("unique")) {
            implicits.add(group(ModGearAttributes.HEALTH_PERCENTILE, "ModHealth", item + "_health_implicit",
                tier(0, 10, 0.02F, 0.05F, 0.01F), tier(50, 10, 0.05F, 0.08F, 0.01F)));
        }
        // The identifier is base_armor for every armour piece, not prefixed with the item name the
        // way the others are.
        if (item.equals("helmet") || item.equals("chestplate") || item.equals("leggings") || item.equals("boots") || item.equals("unique")) {
            // Worn armour adds to the wearer's armour; the gear migration gives unique armour this id.
            implicits.add(group(ModGearAttributes.ARMOR, "ModArmor", "base_armor", new ModifierTier<>(0, 10, new IntegerAttributeGenerator.Range(2, 4)),
                new ModifierTier<>(25, 10, new IntegerAttributeGenerator.Range(3, 6)), new ModifierTier<>(50, 10, new IntegerAttributeGenerator.Range(4, 8))));
        }

        // Shields alone get a block chance implicit, split at level 50.
        if (item.equals("shield")) {
            // A shield blocks hits by its block chance.
            implicits.add(group(ModGearAttributes.BLOCK, "ModBlock", "base_block_chance",
                tier(0, 10, 0.05F, 0.1F, 0.01F), tier(50, 10, 0.1F, 0.15F, 0.01F)));
        }

        // Only the unique file fills the base group; every other file writes it empty.
        AttributeGroup base = new AttributeGroup();
        if (item.equals("unique")) {
            // The unique effects, each rolled by id onto the uniques that name it, never as a whole.
            base.add(group(ModGearAttributes.BECKON, "ModBeckon", "u_beckon", new ModifierTier<>(0, 10, new IntegerAttributeGenerator.Range(-5, -5))));
            // Where min and max match, as 0.25 to 0.25, the roll is fixed at that value.
            base.add(group(ModGearAttributes.BLINDSIDE, "ModBlindside", "u_blindside", tier(0, 10, 0.25F, 0.25F, 0.01F)));
            base.add(group(ModGearAttributes.BONE_STORM, "ModBoneStorm", "u_bone_storm", tier(0, 10, 0.1F, 0.2F, 0.01F)));
            base.add(group(ModGearAttributes.BULLY, "ModBully", "u_bully", tier(0, 10, 0.5F, 2.0F, 0.01F)));
            base.add(group(ModGearAttributes.CROWN_OF_THE_STORM, "ModCrownOfTheStorm", "u_crown_of_the_storm", tier(0, 10, 0.3F, 0.6F, 0.01F)));
            base.add(group(ModGearAttributes.FATAL_STRIKE_CHANCE, "ModFatalStrikeChance", "u_fatal_strike_chance", tier(0, 10, 0.1F, 0.2F, 0.01F)));
            base.add(group(ModGearAttributes.FIREBRAND, "ModFirebrand", "u_firebrand", tier(0, 10, 0.25F, 0.25F, 0.01F)));
            // A pair of two float ranges, each half rolled by its own range and step.
            base.add(group(ModGearAttributes.GLASS_CANNON, "ModGlassCannon", "u_glass_cannon", new ModifierTier<>(0, 10,
                new PairAttributeGenerator.Config<>(new FloatAttributeGenerator.Range(0.04F, 0.08F, 0.01F), new FloatAttributeGenerator.Range(0.1F, 0.3F, 0.01F)))));
            base.add(group(ModGearAttributes.INFERNO, "ModInferno", "u_inferno", tier(0, 10, 0.15F, 0.3F, 0.01F)));
            base.add(group(ModGearAttributes.ISKALLIUM, "ModIskallium", "u_iskallium", new ModifierTier<>(0, 10,
                new PairAttributeGenerator.Config<>(new FloatAttributeGenerator.Range(0.1F, 0.2F, 0.01F), new FloatAttributeGenerator.Range(3.0F, 5.0F, 0.1F)))));
            base.add(group(ModGearAttributes.JESTERS_COIN, "ModJestersCoin", "u_jesters_coin", tier(0, 10, 1.0F, 1.5F, 0.01F)));
            base.add(group(ModGearAttributes.PLAGUE_BEARER, "ModPlagueBearer", "u_plague_bearer", tier(0, 10, 1.0F, 2.0F, 0.01F)));
            base.add(group(ModGearAttributes.SKYDIVE, "ModSkydive", "u_skydive", tier(0, 10, 0.25F, 0.5F, 0.01F)));
            base.add(group(ModGearAttributes.SPEARHEAD, "ModSpearhead", "u_spearhead", tier(0, 10, 0.1F, 0.3F, 0.01F)));
            // A boolean flag with no range, set to true.
            base.add(group(ModGearAttributes.WELL_FED, "uWellFed", "u_well_fed", new ModifierTier<>(0, 10, new BooleanFlagGenerator.BooleanFlag(true))));
        }
        // Every file except jewel and magnet gets a durability implicit, including shield and
        // unique.
        if (!item.equals("jewel") && !item.equals("magnet")) {
            // Gear that wears reads its max damage from this, so every such piece rolls one.
            implicits.add(group(ModGearAttributes.DURABILITY, "ModDurability", item + "_durability_implicit",
                new ModifierTier<>(0, 10, new IntegerAttributeGenerator.Range(800, 1200, 50)),
                new ModifierTier<>(50, 10, new IntegerAttributeGenerator.Range(1200, 1600, 50))));
        }
        // Magnets roll range in half-block steps, 4 to 6 below level 50 and 6 to 8 from 50.
        if (item.equals("magnet")) {
            // A magnet draws loot within its range, so every magnet rolls one.
            implicits.add(group(ModGearAttributes.RANGE, "ModRange", item + "_range_implicit",
                tier(0, 10, 4.0F, 6.0F, 0.5F), tier(50, 10, 6.0F, 8.0F, 0.5F)));
        }
        // Jewel suffixes put weight 6 on the level-50 tier against 10 on the level-0 tier. The two
        // tiers never overlap, so the weights only compete against other groups' tiers.
        if (item.equals("jewel")) {
            // The tool station's jewel recipes craft a jewel of one of these suffixes.
            suffixes.add(group(ModGearAttributes.MINING_SPEED, "ModMiningSpeed", item + "_mining_speed",
                tier(0, 10, 0.5F, 1.0F, 0.1F), tier(50, 6, 1.0F, 2.0F, 0.1F)));
            suffixes.add(group(ModGearAttributes.COPIOUSLY, "ModCopiously", item + "_copiously",
                tier(0, 10, 0.01F, 0.02F, 0.01F), tier(50, 6, 0.02F, 0.04F, 0.01F)));
            suffixes.add(group(ModGearAttributes.DURABILITY, "ModDurability", item + "_durability",
                new ModifierTier<>(0, 10, new IntegerAttributeGenerator.Range(100, 200, 10)),
                new ModifierTier<>(50, 6, new IntegerAttributeGenerator.Range(200, 400, 10))));
            suffixes.add(group(ModGearAttributes.ITEM_QUANTITY, "ModItemQuantity", item + "_item_quantity",
                tier(0, 10, 0.01F, 0.02F, 0.01F), tier(50, 6, 0.02F, 0.04F, 0.01F)));
            suffixes.add(group(ModGearAttributes.ITEM_RARITY, "ModItemRarity", item + "_item_rarity",
                tier(0, 10, 0.01F, 0.02F, 0.01F), tier(50, 6, 0.02F, 0.04F, 0.01F)));
        }

        // These three prefixes go into every file, whatever the item.
        prefixes.add(group(ModGearAttributes.DAMAGE_INCREASE, "ModDamage", item + "_damage",
            tier(0, 10, 0.02F, 0.05F, 0.01F), tier(25, 8, 0.05F, 0.08F, 0.01F), tier(50, 6, 0.08F, 0.12F, 0.01F)));
        prefixes.add(group(ModGearAttributes.HEALTH_PERCENTILE, "ModHealth", item + "_health",
            tier(0, 10, 0.02F, 0.04F, 0.01F), tier(50, 6, 0.04F, 0.08F, 0.01F)));
        prefixes.add(group(ModGearAttributes.ABILITY_POWER_PERCENT, "ModAbilityPower", item + "_ability_power",
            tier(0, 10, 0.02F, 0.05F, 0.01F), tier(50, 6, 0.05F, 0.1F, 0.01F)));
        // These four suffixes also go into every file, after any jewel-only suffixes.
        suffixes.add(group(ModGearAttributes.MANA_REGEN_ADDITIVE_PERCENTILE, "ModManaRegen", item + "_mana_regen",
            tier(0, 10, 0.02F, 0.05F, 0.01F), tier(50, 6, 0.05F, 0.1F, 0.01F)));
        suffixes.add(group(ModGearAttributes.AREA_OF_EFFECT, "ModAreaOfEffect", item + "_area_of_effect",
            tier(0, 10, 0.02F, 0.05F, 0.01F), tier(50, 6, 0.05F, 0.1F, 0.01F)));
        suffixes.add(group(ModGearAttributes.HEALING_EFFECTIVENESS, "ModHealing", item + "_healing",
            tier(0, 10, 0.02F, 0.05F, 0.01F), tier(50, 6, 0.05F, 0.1F, 0.01F)));
        suffixes.add(group(ModGearAttributes.SOUL_QUANTITY, "ModSoulChance", item + "_soul_chance",
            tier(0, 10, 0.01F, 0.03F, 0.01F), tier(50, 6, 0.03F, 0.06F, 0.01F)));

        // Groups carry the gear tag config's modifier tags, by which a faceted focus finds them.
        Map<String, String> tags = Map.of("ModDamage", "damage", "ModHealth", "health", "ModManaRegen", "mana", "ModDurability", "durability");
        // Only implicits, prefixes and suffixes get tags; base groups stay untagged.
        for (AttributeGroup affixes : List.of(implicits, prefixes, suffixes)) {
            // A group whose modifier group has an entry in the map gains that tag, so ModDamage
            // gains damage. Other groups keep an empty tag list.
            affixes.forEach(group -> Optional.ofNullable(tags.get(group.getModifierGroup())).ifPresent(group.getTags()::add));
        }

        // The seal outcome group is written empty; only a file's own content can fill it.
        this.modifierGroup.put(ModifierAffixTagGroup.BASE_ATTRIBUTES, base);
        this.modifierGroup.put(ModifierAffixTagGroup.IMPLICIT, implicits);
        this.modifierGroup.put(ModifierAffixTagGroup.PREFIX, prefixes);
        this.modifierGroup.put(ModifierAffixTagGroup.SUFFIX, suffixes);
        this.modifierGroup.put(ModifierAffixTagGroup.SEAL_OUTCOMES, new AttributeGroup());
    }

    @Override
    protected boolean isValid() {
        // Only checks that the map exists, not that it holds any group.
        return this.modifierGroup != null;
    }

    /**
     * Numbers the tiers 0, 1, 2 in the order given. Each tier except the last stops one level
     * below the next tier's start, and the last keeps -1, unbounded. For minimum levels 0, 25 and
     * 50 this gives the windows 0–24, 25–49 and 50 upward, so tiers must be passed in rising level
     * order.
     */
    private static ModifierTierGroup group(VaultGearAttribute<?> attribute, String modifierGroup, String identifier, ModifierTier<?>... tiers) {
        ModifierTierGroup group = new ModifierTierGroup(attribute, modifierGroup, identifier);
        for (int i = 0; i < tiers.length; i++) {
            tiers[i].modifierTier = i;
            // A tier rolls up to the level the next one starts at.
            if (i + 1 < tiers.length) {
                tiers[i].maxLevel = tiers[i + 1].getMinLevel() - 1;
            }
            group.add(tiers[i]);
        }
        return group;
    }

    /**
     * Shorthand for a float tier whose maxLevel is left at -1 until group sets it.
     */
    private static ModifierTier<FloatAttributeGenerator.Range> tier(int minLevel, int weight, float min, float max, float step) {
        return new ModifierTier<>(minLevel, weight, new FloatAttributeGenerator.Range(min, max, step));
    }

    /** The modifier groups that land in this affix group; empty when the file has none. */
    public AttributeGroup getModifierGroup(ModifierAffixTagGroup group) {
        // A missing affix group gives a fresh empty group that is not stored, so adding to it
        // leaves the config unchanged.
        return this.modifierGroup.getOrDefault(group, new AttributeGroup());
    }

    /** The modifier group with this identifier, in any affix group. */
    @Nullable
    public ModifierTierGroup getTierGroup(@Nullable ResourceLocation identifier) {
        // Walks the affix groups in map order and returns the first group with the identifier. A
        // null identifier matches nothing and yields null.
        for (AttributeGroup attributeGroup : this.modifierGroup.values()) {
            for (ModifierTierGroup group : attributeGroup) {
                if (group.getIdentifier().equals(identifier)) {
                    return group;
                }
            }
        }
        return null;
    }

    @Nullable
    public ModifierTierGroup getTierGroupOf(VaultGearModifier<?> modifier) {
        // Finds the group by the identifier stored on the modifier, so a modifier made from
        // another file's id finds nothing here.
        return this.getTierGroup(modifier.getModifierIdentifier());
    }

    /** The modifiers a seal can turn into. */
    public AttributeGroup getSealOutcomes() {
        return this.getModifierGroup(ModifierAffixTagGroup.SEAL_OUTCOMES);
    }

    /** Every modifier group the filter accepts, with the affix group it sits in, in file order. */
    public List<Tuple<ModifierAffixTagGroup, ModifierTierGroup>> getGenericGroupsFulfilling(Predicate<ModifierTierGroup> filter) {
        // Groups are visited affix group by affix group, in map order, and each match is paired
        // with the affix group that holds it.
        List<Tuple<ModifierAffixTagGroup, ModifierTierGroup>> groups = new ArrayList<>();
        this.modifierGroup.forEach((affixGroup, attributeGroup) -> {
            for (ModifierTierGroup group : attributeGroup) {
                if (filter.test(group)) {
                    groups.add(new Tuple<>(affixGroup, group));
                }
            }
        });
        return groups;
    }

    /** Every modifier group carrying this tag. */
    public List<Tuple<ModifierAffixTagGroup, ModifierTierGroup>> getGenericGroupsWithModifierTag(String tag) {
        // Matches the tag exactly against each group's tag list.
        return this.getGenericGroupsFulfilling(group -> group.getTags().contains(tag));
    }

    /** A modifier of this group at a tier valid for the level, drawn by tier weight. */
    @Nullable
    public VaultGearModifier<?> generateModifier(ResourceLocation identifier, int level, Random random) {
        ModifierTierGroup group = this.getTierGroup(identifier);
        // An identifier this file does not contain gives null before anything is drawn.
        if (group == null) {
            return null;
        }
        WeightedList<ModifierOutcome<?>> outcomes = new WeightedList<>();
        // Only tiers valid at the level enter the draw. At level 30 the sword damage implicit
        // offers just its 25–49 tier, so that tier is always chosen.
        group.getModifiersForLevel(level).forEach(tier -> outcomes.add(new ModifierOutcome<>(tier, group), tier.getWeight()));
        // When the weighted list returns no outcome, the result is null instead of a modifier.
        return outcomes.getRandom(random).map(outcome -> outcome.makeModifier(random)).orElse(null);
    }

    /** One modifier from every implicit group that has a tier for the level. */
    public List<VaultGearModifier<?>> generateImplicits(int level, Random random) {
        List<VaultGearModifier<?>> implicits = new ArrayList<>();
        // Implicit groups are rolled in file order, one modifier each.
        for (ModifierTierGroup group : this.getModifierGroup(ModifierAffixTagGroup.IMPLICIT)) {
            VaultGearModifier<?> modifier = this.generateModifier(group.getIdentifier(), level, random);
            // A group with no tier at this level is skipped, so low-level gear can carry fewer
            // implicits.
            if (modifier != null) {
                implicits.add(modifier);
            }
        }
        return implicits;
    }

    /**
     * One modifier for the affix type, drawn over the tiers valid at the level of every group
     * whose modifier group is not already taken. Weights compete across groups.
     */
    public Optional<VaultGearModifier<?>> getRandomModifier(VaultGearModifier.AffixType type, int level, Random random, Set<String> takenGroups) {
        WeightedList<ModifierOutcome<?>> outcomes = new WeightedList<>();
        // Any affix type other than prefix or suffix draws from the implicit group, through
        // ofAffixType.
        for (ModifierTierGroup group : this.getModifierGroup(ModifierAffixTagGroup.ofAffixType(type))) {
            // Exclusion is by modifier group name, so every group sharing a taken name, such as
            // ModDamage, drops out together.
            if (takenGroups.contains(group.getModifierGroup())) {
                continue;
            }
            // Tiers from every remaining group go into one list. At level 30 the default prefixes
            // offer damage weight 8, health 10 and ability power 10, so damage is drawn 8 times in
            // 28.
            group.getModifiersForLevel(level).forEach(tier -> outcomes.add(new ModifierOutcome<>(tier, group), tier.getWeight()));
        }
        return outcomes.getRandom(random).map(outcome -> outcome.makeModifier(random));
    }

    /** A group's chance to be the one getRandomModifier draws from. */
    public record RollChance(ModifierTierGroup tierGroup, double chance) {
    }

    /**
     * For each group getRandomModifier could draw from, its share of the total weight of the tiers
     * valid at the level; groups with no valid tier are left out.
     */
    public List<RollChance> getRollChances(VaultGearModifier.AffixType type, int level, Set<String> takenGroups) {
        Map<ModifierTierGroup, Integer> weights = new java.util.LinkedHashMap<>();
        // Sums the same tiers getRandomModifier would offer, with negative weights counted as 0.
        int total = 0;
        for (ModifierTierGroup group : this.getModifierGroup(ModifierAffixTagGroup.ofAffixType(type))) {
            if (takenGroups.contains(group.getModifierGroup())) {
                continue;
            }
            int weight = 0;
            for (ModifierTier<?> tier : group.getModifiersForLevel(level)) {
                weight += Math.max(0, tier.getWeight());
            }
            // Groups whose valid tiers add up to 0 are left out, so total is above 0 whenever any
            // chance is produced and the division below never divides by zero.
            if (weight > 0) {
                // merge adds to the stored weight if the same group key comes up again.
                weights.merge(group, weight, Integer::sum);
                total += weight;
            }
        }
        List<RollChance> chances = new java.util.ArrayList<>();
        for (Map.Entry<ModifierTierGroup, Integer> entry : weights.entrySet()) {
            // For the level-30 prefix example this gives 8/28 ≈ 0.286 for damage and 10/28 ≈ 0.357
            // each for health and ability power. When no group qualifies, the list is empty.
            chances.add(new RollChance(entry.getKey(), entry.getValue() / (double) total));
        }
        return chances;
    }

    public Optional<VaultGearModifier<?>> getRandomModifier(VaultGearModifier.AffixType type, int level, Random random) {
        // An empty taken set excludes no group.
        return this.getRandomModifier(type, level, random, Set.of());
    }

    /**
     * The modifier raised to the tier tierIncrease above the highest tier its group has at this
     * level (clamped to the group's last tier), rolled at that tier's maximum. Null when the
     * modifier's group is not in this config or has no tier for the level.
     */
    @Nullable
    public VaultGearModifier<?> maxAndIncreaseTier(VaultGearModifier.AffixType type, VaultGearModifier<?> modifier, int level, int tierIncrease, Random random) {
        ModifierTierGroup group = this.getTierGroupOf(modifier);
        // A group with no tiers gives null, just as a missing group does.
        if (group == null || group.isEmpty()) {
            return null;
        }
        // The highest tier is the valid one with the greatest minimum level.
        ModifierTier<?> highest = group.getHighestForLevel(level);
        if (highest == null) {
            return null;
        }
        // With three tiers and level 30, the highest valid tier is index 1. An increase of 1 gives
        // index 2, and an increase of 5 is clamped to 2, the last tier.
        int index = Math.min(group.indexOf(highest) + tierIncrease, group.size() - 1);
        // HIGHEST asks the generator for the tier's maximum value, falling back to a random roll.
        return group.get(index).makeModifier(group, RollMode.HIGHEST, random);
    }

    /**
     * LOWEST and HIGHEST fall back to a random roll when the generator offers no bound for the
     * configuration.
     */
    public enum RollMode {
        LOWEST,
        RANDOM,
        HIGHEST
    }

    /** Where the modifiers of an affix group land on the gear. */
    public enum ModifierAffixTagGroup {
        /**
         * Base attributes and seal outcomes have no affix type and are not generic, so affix
         * rolling never reads them.
         */
        BASE_ATTRIBUTES(null, false),
        IMPLICIT(VaultGearModifier.AffixType.IMPLICIT, true),
        PREFIX(VaultGearModifier.AffixType.PREFIX, true),
        SUFFIX(VaultGearModifier.AffixType.SUFFIX, true),
        SEAL_OUTCOMES(null, false);

        @Nullable
        private final VaultGearModifier.AffixType targetAffixType;
        private final boolean genericGroup;

        ModifierAffixTagGroup(@Nullable VaultGearModifier.AffixType targetAffixType, boolean genericGroup) {
            this.targetAffixType = targetAffixType;
            this.genericGroup = genericGroup;
        }

        /** The affix type modifiers of this group become, or null for groups that are no affix. */
        @Nullable
        public VaultGearModifier.AffixType getTargetAffixType() {
            return this.targetAffixType;
        }

        /** Whether gear rolls its ordinary affixes from this group. */
        public boolean isGenericGroup() {
            return this.genericGroup;
        }

        /**
         * Anything other than prefix or suffix, including IMPLICIT and null, maps to the implicit
         * group.
         */
        public static ModifierAffixTagGroup ofAffixType(VaultGearModifier.AffixType type) {
            if (type == VaultGearModifier.AffixType.PREFIX) {
                return PREFIX;
            }
            if (type == VaultGearModifier.AffixType.SUFFIX) {
                return SUFFIX;
            }
            return IMPLICIT;
        }
    }

    /**
     * The current, all, lowest and highest tier configurations of a modifier at a level, for
     * tooltips that show its range.
     */
    public static class ModifierConfigRange {
        /**
         * Each config field is stored as given, without a copy or a check.
         */
        @Nullable
        private final Object currentTierConfig;
        private final List<Object> allTierConfigs;
        @Nullable
        private final Object minimumConfig;
        @Nullable
        private final Object maximumConfig;

        public ModifierConfigRange(@Nullable Object currentTierConfig, List<Object> allTierConfigs, @Nullable Object minimumConfig, @Nullable Object maximumConfig) {
            this.currentTierConfig = currentTierConfig;
            this.allTierConfigs = allTierConfigs;
            this.minimumConfig = minimumConfig;
            this.maximumConfig = maximumConfig;
        }

        @Nullable
        public Object getCurrentTierConfig() {
            return this.currentTierConfig;
        }

        public List<Object> getAllTierConfigs() {
            return this.allTierConfigs;
        }

        @Nullable
        public Object getMinimumConfig() {
            return this.minimumConfig;
        }

        @Nullable
        public Object getMaximumConfig() {
            return this.maximumConfig;
        }
    }

    /** A tier with its group, since making a modifier needs the group's attribute and ids. */
    public record ModifierOutcome<C>(ModifierTier<C> tier, ModifierTierGroup tierGroup) {
        /**
         * Rolls in RANDOM mode, passing along the group that holds the tier.
         */
        public <T> VaultGearModifier<T> makeModifier(Random random) {
            return this.tier().makeModifier(this.tierGroup(), random);
        }
    }

    /**
     * The modifier groups of one affix group. Written to JSON as an array of groups, each with its
     * attribute, group, identifier, tags and tiers; a tier's "value" is read as its attribute's
     * configuration.
     */
    public static class AttributeGroup extends ArrayList<ModifierTierGroup> {

        /**
         * Converts between an AttributeGroup and a JSON array of group objects; each group object
         * nests a tiers array.
         */
        public static class Serializer implements JsonDeserializer<AttributeGroup>, JsonSerializer<AttributeGroup> {
            @Override
            public AttributeGroup deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                AttributeGroup attributeGroup = new AttributeGroup();
                for (JsonElement element : json.getAsJsonArray()) {
                    JsonObject groupObject = element.getAsJsonObject();
                    // The attribute key must name a registered attribute. An unknown one throws,
                    // which fails the whole array.
                    ResourceLocation attributeKey = new ResourceLocation(groupObject.get("attribute").getAsString());
                    VaultGearAttribute<?> attribute = VaultGearAttributeRegistry.getAttribute(attributeKey);
                    if (attribute == null) {
                        throw new JsonParseException("Unknown Modifier %s".formatted(attributeKey));
                    }
                    // group is optional and defaults to an empty string, while attribute and
                    // identifier are read without a presence check.
                    ModifierTierGroup group = new ModifierTierGroup(attributeKey,
                        groupObject.has("group") ? groupObject.get("group").getAsString() : "",
                        new ResourceLocation(groupObject.get("identifier").getAsString()));
                    if (groupObject.has("tags")) {
                        for (JsonElement tag : groupObject.getAsJsonArray("tags")) {
                            group.getTags().add(tag.getAsString());
                        }
                    }
                    // bellRoll is optional and stays false when absent.
                    if (groupObject.has("bellRoll")) {
                        group.bellRoll = groupObject.get("bellRoll").getAsBoolean();
                    }
                    JsonArray tiers = groupObject.getAsJsonArray("tiers");
                    for (int i = 0; i < tiers.size(); i++) {
                        JsonObject tierObject = tiers.get(i).getAsJsonObject();
                        // minLevel and weight are read from every tier object, with no default
                        // when a key is missing.
                        ModifierTier<Object> tier = new ModifierTier<>(tierObject.get("minLevel").getAsInt(), tierObject.get("weight").getAsInt());
                        // A tier's number is its place in the list.
                        tier.modifierTier = i;
                        // Unlike the defaults built by group, an absent maxLevel means unbounded
                        // here. Windows are not derived from the next tier, so overlapping windows
                        // in a file stay overlapping.
                        tier.maxLevel = tierObject.has("maxLevel") ? tierObject.get("maxLevel").getAsInt() : -1;
                        // A missing or unreadable value leaves the tier's configuration null.
                        tier.modifierConfiguration = readConfiguration(attribute, tierObject.get("value"), attributeKey, context);
                        group.add(tier);
                    }
                    attributeGroup.add(group);
                }
                return attributeGroup;
            }

            @Nullable
            private static Object readConfiguration(VaultGearAttribute<?> attribute, @Nullable JsonElement value, ResourceLocation attributeKey, JsonDeserializationContext context) {
                Class<?> configClass = attribute.getGenerator().getConfigurationObjectClass();
                // A Config class is swapped for Config2, so the pair is built as Config2 and
                // initialise can hand it the generator.
                if (configClass == PairAttributeGenerator.Config.class) {
                    // A plain pair's halves are read by its generator's own halves, as a custom-keyed pair's are.
                    configClass = PairAttributeGenerator.Config2.class;
                }
                // A generator with no configuration class, or a tier with no value, gives a null
                // configuration.
                if (configClass == null || value == null) {
                    return null;
                }
                if (value instanceof JsonObject configObject) {
                    Object configuration = context.deserialize(configObject, configClass);
                    // Runs before deserializeAdditional, so the additional reading sees a pair or
                    // throuple already linked to its generator.
                    initialise(attribute, configuration);
                    if (configuration instanceof ConfigurableAttributeGenerator.CustomTierConfig customConfig) {
                        customConfig.deserializeAdditional(configObject, context);
                    }
                    return configuration;
                }
                // A JSON array is accepted only for weighted-list attributes; any other attribute
                // throws.
                if (value instanceof JsonArray array) {
                    // A bare array is shorthand for a weighted list only.
                    if (configClass != WeightedListAttributeGenerator.Config.class) {
                        throw new JsonParseException("Expected a single configuration object or a weighted list for attribute %s".formatted(attributeKey));
                    }
                    // The array is wrapped as the strings field of an object, the shape the
                    // weighted-list config class is read from.
                    JsonObject wrapped = new JsonObject();
                    wrapped.add("strings", array);
                    return context.deserialize(wrapped, WeightedListAttributeGenerator.Config.class);
                }
                // Any other JSON value, such as a bare number or string, gives a null
                // configuration.
                return null;
            }

            /** Pair and throuple configurations learn their generator once Gson has built them. */
            private static void initialise(VaultGearAttribute<?> attribute, @Nullable Object configuration) {
                // A configuration of another type, or one whose attribute generator does not
                // match, is left as it is.
                if (configuration instanceof PairAttributeGenerator.Config2<?, ?> pairConfig
                        && attribute.getGenerator() instanceof PairAttributeGenerator<?, ?, ?, ?> pairGenerator) {
                    pairConfig.init(pairGenerator);
                }
                if (configuration instanceof ThroupleAttributeGenerator.Config throupleConfig
                        && attribute.getGenerator() instanceof ThroupleAttributeGenerator<?, ?, ?, ?, ?, ?> throupleGenerator) {
                    throupleConfig.init(throupleGenerator);
                }
            }

            @Override
            public JsonElement serialize(AttributeGroup src, Type typeOfSrc, JsonSerializationContext context) {
                // Writes the same shape the deserializer reads, so a written file reads back into
                // the same groups for registered attributes.
                JsonArray array = new JsonArray();
                for (ModifierTierGroup group : src) {
                    VaultGearAttribute<?> attribute = VaultGearAttributeRegistry.getAttribute(group.getAttribute());
                    // A group whose attribute is not registered is left out of the output without
                    // an error.
                    if (attribute == null) {
                        continue;
                    }
                    JsonObject groupObject = new JsonObject();
                    groupObject.addProperty("attribute", group.getAttribute().toString());
                    // group is always written, even when empty, and reads back as the same empty
                    // string.
                    groupObject.addProperty("group", group.getModifierGroup());
                    groupObject.addProperty("identifier", group.getIdentifier().toString());
                    // tags is always written, as an empty array when the group has none.
                    groupObject.add("tags", context.serialize(group.getTags(), List.class));
                    // bellRoll appears only when true; an absent key reads back as false.
                    if (group.isBellRoll()) {
                        groupObject.addProperty("bellRoll", true);
                    }
                    JsonArray tiers = new JsonArray();
                    for (ModifierTier<?> tier : group) {
                        JsonObject tierObject = new JsonObject();
                        tierObject.addProperty("minLevel", tier.getMinLevel());
                        // maxLevel is written even at -1, which the deserializer treats as
                        // unbounded.
                        tierObject.addProperty("maxLevel", tier.getMaxLevel());
                        tierObject.addProperty("weight", tier.getWeight());
                        Object configuration = tier.getModifierConfiguration();
                        // value is written only when the generator has a configuration class and
                        // the tier has a configuration.
                        if (attribute.getGenerator().getConfigurationObjectClass() != null && configuration != null) {
                            // Links pair and throuple configurations to their generator before
                            // Gson writes them.
                            initialise(attribute, configuration);
                            JsonElement value = context.serialize(configuration);
                            // Extra fields are added only to object output, the same shape
                            // deserializeAdditional reads back.
                            if (value.isJsonObject() && configuration instanceof ConfigurableAttributeGenerator.CustomTierConfig customConfig) {
                                customConfig.serializeAdditional(value.getAsJsonObject(), context);
                            }
                            tierObject.add("value", value);
                        }
                        tiers.add(tierObject);
                    }
                    groupObject.add("tiers", tiers);
                    array.add(groupObject);
                }
                return array;
            }
        }
    }

    /**
     * The tiers of one modifier. A bell-roll group rolls its tiers with the level's spread rather
     * than keeping a line's own tier when gear is converted.
     */
    public static class ModifierTierGroup extends ArrayList<ModifierTier<?>> {
        private final ResourceLocation attribute;
        private final String modifierGroup;
        private final ResourceLocation identifier;
        /**
         * Returned as the live list; reset and the deserializer add tags to it directly.
         */
        private final List<String> tags = new ArrayList<>();
        /**
         * Set only by the deserializer; defaults built in reset leave it false.
         */
        private boolean bellRoll;

        public ModifierTierGroup(VaultGearAttribute<?> attribute, String modifierGroup, String identifier) {
            // The identifier string is turned into a mod-namespaced id here, so callers pass a
            // bare path such as sword_damage.
            this(attribute.getRegistryName(), modifierGroup, VaultMod.id(identifier));
        }

        public ModifierTierGroup(ResourceLocation attribute, String modifierGroup, ResourceLocation identifier) {
            this.attribute = attribute;
            this.modifierGroup = modifierGroup;
            this.identifier = identifier;
        }

        public ResourceLocation getAttribute() {
            return this.attribute;
        }

        public String getModifierGroup() {
            return this.modifierGroup;
        }

        public ResourceLocation getIdentifier() {
            return this.identifier;
        }

        public List<String> getTags() {
            return this.tags;
        }

        public boolean isBellRoll() {
            return this.bellRoll;
        }

        /** The tiers whose level window holds the level (both ends inclusive, -1 unbounded). */
        public List<ModifierTier<?>> getModifiersForLevel(int level) {
            List<ModifierTier<?>> list = new ArrayList<>();
            for (ModifierTier<?> tier : this) {
                // Both ends are inclusive. A 25–49 tier holds levels 25 and 49 but not 50, and -1
                // as maxLevel removes the upper bound.
                if (tier.getMinLevel() <= level && (tier.getMaxLevel() == -1 || level <= tier.getMaxLevel())) {
                    list.add(tier);
                }
            }
            return list;
        }

        /** The valid tier with the highest minimum level; the earlier one on a tie. */
        @Nullable
        public ModifierTier<?> getHighestForLevel(int level) {
            ModifierTier<?> out = null;
            for (ModifierTier<?> tier : this.getModifiersForLevel(level)) {
                // The strict comparison keeps the earlier tier when two valid tiers start at the
                // same level.
                if (out == null || tier.getMinLevel() > out.getMinLevel()) {
                    out = tier;
                }
            }
            return out;
        }

        @Nullable
        public ModifierTier<?> getModifierForTier(int tier) {
            for (ModifierTier<?> modifierTier : this) {
                // Matches the stored tier number, not the list position; tiers never numbered
                // carry -1.
                if (modifierTier.getModifierTier() == tier) {
                    return modifierTier;
                }
            }
            return null;
        }
    }

    /** One tier of a modifier: its level window, weight and the value range it rolls. */
    public static class ModifierTier<T> {
        private final int minLevel;
        /**
         * -1 means the tier has no upper level bound.
         */
        private int maxLevel = -1;
        private final int weight;
        /**
         * Stays -1 until group or the deserializer numbers the tier by its position in the list.
         */
        private int modifierTier = -1;
        private T modifierConfiguration;

        public ModifierTier(int minLevel, int weight) {
            // The configuration starts null; the deserializer assigns it after reading value.
            this(minLevel, weight, null);
        }

        public ModifierTier(int minLevel, int weight, T modifierConfiguration) {
            this.minLevel = minLevel;
            this.weight = weight;
            this.modifierConfiguration = modifierConfiguration;
        }

        public int getMinLevel() {
            return this.minLevel;
        }

        public int getMaxLevel() {
            return this.maxLevel;
        }

        public int getWeight() {
            return this.weight;
        }

        public int getModifierTier() {
            return this.modifierTier;
        }

        public T getModifierConfiguration() {
            return this.modifierConfiguration;
        }

        public <C> VaultGearModifier<C> makeModifier(ModifierTierGroup tierGroup, Random random) {
            return this.makeModifier(tierGroup, RollMode.RANDOM, random);
        }

        @SuppressWarnings("unchecked")
        public <C> VaultGearModifier<C> makeModifier(ModifierTierGroup tierGroup, RollMode rollMode, Random random) {
            // The attribute comes from the registry by the group's key; the casts are unchecked,
            // so a configuration of the wrong type fails only when the generator uses it.
            VaultGearAttribute<C> attribute = (VaultGearAttribute<C>) VaultGearAttributeRegistry.getAttribute(tierGroup.getAttribute());
            ConfigurableAttributeGenerator<C, T> generator = (ConfigurableAttributeGenerator<C, T>) attribute.getGenerator();
            C value = switch (rollMode) {
                // The minimum is taken over a one-element list holding this tier's configuration.
                case LOWEST -> generator.getMinimumValue(Collections.singletonList(this.getModifierConfiguration()))
                    .orElseGet(() -> generator.generateRandomValue(this.getModifierConfiguration(), random));
                case HIGHEST -> generator.getMaximumValue(Collections.singletonList(this.getModifierConfiguration()))
                    .orElseGet(() -> generator.generateRandomValue(this.getModifierConfiguration(), random));
                case RANDOM -> generator.generateRandomValue(this.getModifierConfiguration(), random);
            };
            VaultGearModifier<C> modifier = new VaultGearModifier<>(attribute, value);
            // Records this tier's number, so getModifierForTier can find the tier again later.
            modifier.setRolledTier(this.getModifierTier());
            // A null group name is stored as an empty string.
            modifier.setModifierGroup(tierGroup.getModifierGroup() == null ? "" : tierGroup.getModifierGroup());
            modifier.setModifierIdentifier(tierGroup.getIdentifier());
            return modifier;
        }
    }
}
