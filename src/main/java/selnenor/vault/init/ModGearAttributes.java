/*
 * Builds the full table of gear attributes as static fields and registers them when the gear
 * attribute registry event arrives. Each field calls one shape helper (decimal, percent, integer,
 * flag, floatPair, hidden) or calls attr directly. Every helper ends in attr, which creates the
 * attribute under the mod id for its name and appends it to a shared list. The list fills in field
 * order while the class initializes, and registerAttributes walks it afterwards. The helpers
 * differ only in which type, generator, reader and comparator they pair, so the helper a field
 * picks decides how it is rolled, shown and compared.
 */
package selnenor.vault.init;

import com.mojang.datafixers.util.Pair;

import selnenor.vault.VaultMod;
import selnenor.vault.core.vault.influence.VaultGod;
import selnenor.vault.gear.VaultGearState;
import selnenor.vault.gear.attribute.VaultGearAttribute;
import selnenor.vault.gear.attribute.ability.AbilityCooldownFlatAttribute;
import selnenor.vault.gear.attribute.ability.AbilityCooldownPercentAttribute;
import selnenor.vault.gear.attribute.ability.AbilityCooldownSpeedAttribute;
import selnenor.vault.gear.attribute.ability.AbilityLevelAttribute;
import selnenor.vault.gear.attribute.config.BooleanFlagGenerator;
import selnenor.vault.gear.attribute.config.ConfigurableAttributeGenerator;
import selnenor.vault.gear.attribute.config.FloatAttributeGenerator;
import selnenor.vault.gear.attribute.config.IdentityObjectGenerator;
import selnenor.vault.gear.attribute.config.IntegerAttributeGenerator;
import selnenor.vault.gear.attribute.config.PairAttributeGenerator;
import selnenor.vault.gear.attribute.custom.RandomGodVaultModifierAttribute;
import selnenor.vault.gear.attribute.custom.RelentlessStrikeAttribute;
import selnenor.vault.gear.attribute.custom.ability.ArcaneNovaOnHitAttribute;
import selnenor.vault.gear.attribute.custom.effect.EffectAvoidanceGearAttribute;
import selnenor.vault.gear.attribute.custom.effect.EffectAvoidanceListGearAttribute;
import selnenor.vault.gear.attribute.custom.effect.EffectTrialAttribute;
import selnenor.vault.gear.attribute.custom.loot.AbilityCastOnLootAttribute;
import selnenor.vault.gear.attribute.custom.loot.ManaPerLootAttribute;
import selnenor.vault.gear.attribute.talent.TalentLevelAttribute;
import selnenor.vault.gear.attribute.type.VaultGearAttributeType;
import selnenor.vault.gear.comparator.VaultGearAttributeComparator;
import selnenor.vault.gear.reader.DecimalModifierReader;
import selnenor.vault.gear.reader.FlagModifierReader;
import selnenor.vault.gear.reader.IncreasedPercentageReader;
import selnenor.vault.gear.reader.IntegerModifierReader;
import selnenor.vault.gear.reader.VaultGearModifierReader;
import selnenor.vault.gear.trinket.TrinketEffect;
import selnenor.vault.item.tool.ToolMaterial;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraftforge.event.RegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Every attribute a piece of vault gear can carry, each under the id made of its field name in
 * lower case (a few under the id the greed tree's nodes grant them by), registered in the gear attribute registry (VaultGearAttributeRegistry). Plain
 * numbers are rolled in ranges and shown added ("+1.5 Attack Damage") or as percentages; flags
 * are shown by name when set; the data attributes (model, name, roll type, state...) are never
 * shown; the others are the mod's own attribute classes with their own type, generator, reader
 * and comparator.
 */
@Mod.EventBusSubscriber(modid = VaultMod.MOD_ID, bus = Mod.EventBusSubscriber.Bus.MOD)
public class ModGearAttributes {
    /**
     * This list must stay declared above every attribute field. Static initializers run top to
     * bottom, so if any field were built first, attr would add to a null list. Entries keep
     * declaration order, and only registerAttributes reads them.
     */
    private static final List<VaultGearAttribute<?>> ATTRIBUTES = new ArrayList<>();

    /**
     * A percent shape: float type, float generator and float comparator, with
     * IncreasedPercentageReader for display. The rgb argument reaches that reader and nothing
     * else.
     */
    public static final VaultGearAttribute<Float> ABILITY_CAST_FAILURE_CHANCE = percent("ability_cast_failure_chance", "Ability Cast Failure Chance", 0xF7325C);
    /**
     * The custom attribute classes supply all four parts from their own static factories, and attr
     * only stores them. Rolling, display and comparison for these attributes therefore live inside
     * each class.
     */
    public static final VaultGearAttribute<AbilityCastOnLootAttribute> ABILITY_CAST_ON_LOOT = attr("ability_cast_on_loot", AbilityCastOnLootAttribute.type(), AbilityCastOnLootAttribute.generator(), AbilityCastOnLootAttribute.reader(), AbilityCastOnLootAttribute.comparator());
    public static final VaultGearAttribute<AbilityCooldownFlatAttribute> ABILITY_COOLDOWN_FLAT = attr("ability_cooldown_flat", AbilityCooldownFlatAttribute.type(), AbilityCooldownFlatAttribute.generator(), AbilityCooldownFlatAttribute.reader(), AbilityCooldownFlatAttribute.comparator());
    public static final VaultGearAttribute<AbilityCooldownPercentAttribute> ABILITY_COOLDOWN_PERCENT = attr("ability_cooldown_percent", AbilityCooldownPercentAttribute.type(), AbilityCooldownPercentAttribute.generator(), AbilityCooldownPercentAttribute.reader(), AbilityCooldownPercentAttribute.comparator());
    public static final VaultGearAttribute<AbilityCooldownSpeedAttribute> ABILITY_COOLDOWN_SPEED = attr("ability_cooldown_speed", AbilityCooldownSpeedAttribute.type(), AbilityCooldownSpeedAttribute.generator(), AbilityCooldownSpeedAttribute.reader(), AbilityCooldownSpeedAttribute.comparator());
    public static final VaultGearAttribute<AbilityLevelAttribute> ABILITY_LEVEL = attr("ability_level", AbilityLevelAttribute.type(), AbilityLevelAttribute.generator(), AbilityLevelAttribute.reader(), AbilityLevelAttribute.comparator());
    /**
     * ABILITY_POWER, ABILITY_POWER_PERCENT and ABILITY_POWER_PERCENTILE are three separate
     * attributes with separate ids. Only the first uses the added-number reader; the other two use
     * the percentage reader.
     */
    public static final VaultGearAttribute<Float> ABILITY_POWER = decimal("ability_power", "Ability Power", 0x7C55BC);
    public static final VaultGearAttribute<Float> ABILITY_POWER_PERCENT = percent("ability_power_percent", "Ability Power Percent", 0xF6BB8E);
    public static final VaultGearAttribute<Float> ABILITY_POWER_PERCENTILE = percent("ability_power_percentile", "Ability Power Percentile", 0x09B7DC);
    public static final VaultGearAttribute<ArcaneNovaOnHitAttribute> ARCANE_NOVA_ON_HIT = attr("arcane_nova_on_hit", ArcaneNovaOnHitAttribute.type(), ArcaneNovaOnHitAttribute.generator(), ArcaneNovaOnHitAttribute.reader(), ArcaneNovaOnHitAttribute.comparator());
    public static final VaultGearAttribute<Float> AREA_OF_EFFECT = decimal("area_of_effect", "Area Of Effect", 0xB4D79E);
    /**
     * A shown integer (hidden is false), so IntegerModifierReader.Add displays it with "Armor".
     * Passing true would silently drop both the name and the rgb.
     */
    public static final VaultGearAttribute<Integer> ARMOR = integer("armor", "Armor", 0x0E4E2C, false);
    public static final VaultGearAttribute<Float> ARMOR_PERCENTILE = percent("armor_percentile", "Armor Percentile", 0x816564);
    public static final VaultGearAttribute<Float> ATTACK_DAMAGE = decimal("attack_damage", "Attack Damage", 0xADAF9C);
    public static final VaultGearAttribute<Float> ATTACK_SPEED = decimal("attack_speed", "Attack Speed", 0x3D3E5F);
    /**
     * BECKON, DURABILITY, GREED_PARRY, GREED_WARDEN, MAGIC_RESISTANCE, ON_HIT_CHAIN and WHIPLASH
     * are shown integers built the same way as ARMOR.
     */
    public static final VaultGearAttribute<Integer> BECKON = integer("beckon", "Beckon", 0x4E7B39, false);
    public static final VaultGearAttribute<Float> BLINDSIDE = decimal("blindside", "Blindside", 0x7BE1FE);
    public static final VaultGearAttribute<Float> BLOCK = decimal("block", "Block", 0x4D34F5);
    public static final VaultGearAttribute<Float> BONE_STORM = decimal("bone_storm", "Bone Storm", 0x4C2B39);
    public static final VaultGearAttribute<Float> BULLY = decimal("bully", "Bully", 0x133EE2);
    /**
     * Hidden data holding a single VaultGod constant through an enum type. It uses the identity
     * generator, the none() reader and no comparator.
     */
    public static final VaultGearAttribute<VaultGod> CHARM_VAULT_GOD = hidden("charm_vault_god", VaultGearAttributeType.enumType(VaultGod.class));
    public static final VaultGearAttribute<Float> CHILLING_CLOUD_CHANCE = percent("chilling_cloud_chance", "Chilling Cloud Chance", 0x45A316);
    public static final VaultGearAttribute<Float> CHILLING_CLOUD_WHEN_HIT_CHANCE = percent("chilling_cloud_when_hit_chance", "Chilling Cloud When Hit Chance", 0x193D89);
    public static final VaultGearAttribute<Float> COOLDOWN_REDUCTION = percent("cooldown_reduction", "Cooldown Reduction", 0xD7EFC5);
    public static final VaultGearAttribute<Float> COOLDOWN_REDUCTION_PERCENTILE = percent("cooldown_reduction_percentile", "Cooldown Reduction Percentile", 0xC75EB3);
    public static final VaultGearAttribute<Float> COOLDOWN_SPEED = decimal("cooldown_speed", "Cooldown Speed", 0x565E2F);
    public static final VaultGearAttribute<Float> COOLDOWN_SPEED_PERCENTILE = percent("cooldown_speed_percentile", "Cooldown Speed Percentile", 0x498459);
    public static final VaultGearAttribute<Float> COPIOUSLY = decimal("copiously", "Copiously", 0x08719B);
    /**
     * A hidden string attribute. Like every hidden() attribute, it passes null for the comparator.
     */
    public static final VaultGearAttribute<String> CRAFTED_BY = hidden("crafted_by", VaultGearAttributeType.stringType());
    /**
     * A hidden integer. It is still rolled by IntegerAttributeGenerator and compared with the int
     * comparator, like shown integers, but its reader is none(), so the display name and rgb given
     * here are never used.
     */
    public static final VaultGearAttribute<Integer> CRAFTING_POTENTIAL = integer("crafting_potential", "Crafting Potential", 0xF2C0D4, true);
    /**
     * The registered id is critical_hit_mitigation, not the field name. Any lookup by id must use
     * that string, and renaming the field does not change the id.
     */
    public static final VaultGearAttribute<Float> CRITICAL_HIT_TAKEN_REDUCTION = percent("critical_hit_mitigation", "Critical Hit Taken Reduction", 0x02EBF9);
    public static final VaultGearAttribute<Float> CROWN_OF_THE_STORM = decimal("crown_of_the_storm", "Crown Of The Storm", 0x7A3A4F);
    public static final VaultGearAttribute<Float> DAMAGE_BABY = decimal("damage_baby", "Damage Baby", 0xDA783D);
    public static final VaultGearAttribute<Float> DAMAGE_INCREASE = percent("damage_increase", "Damage Increase", 0x49997B);
    public static final VaultGearAttribute<Integer> DURABILITY = integer("durability", "Durability", 0xC79312, false);
    public static final VaultGearAttribute<Float> DURABILITY_WEAR_REDUCTION = percent("durability_wear_reduction", "Durability Wear Reduction", 0x3F2266);
    public static final VaultGearAttribute<EffectAvoidanceGearAttribute> EFFECT_AVOIDANCE = attr("effect_avoidance", EffectAvoidanceGearAttribute.type(), EffectAvoidanceGearAttribute.generator(), EffectAvoidanceGearAttribute.reader(), EffectAvoidanceGearAttribute.comparator());
    public static final VaultGearAttribute<Float> EFFECT_DURATION = decimal("effect_duration", "Effect Duration", 0xD4BC48);
    /**
     * Holds a MobEffect through a type built on the Forge mob effect registry rather than on an
     * enum or a string.
     */
    public static final VaultGearAttribute<MobEffect> EFFECT_IMMUNITY = hidden("effect_immunity", VaultGearAttributeType.registryType(ForgeRegistries.MOB_EFFECTS));
    public static final VaultGearAttribute<EffectAvoidanceListGearAttribute> EFFECT_LIST_AVOIDANCE = attr("effect_list_avoidance", EffectAvoidanceListGearAttribute.type(), EffectAvoidanceListGearAttribute.generator(), EffectAvoidanceListGearAttribute.reader(), EffectAvoidanceListGearAttribute.comparator());
    public static final VaultGearAttribute<EffectTrialAttribute> EFFECT_TRAIL = attr("effect_trail", EffectTrialAttribute.type(), EffectTrialAttribute.generator(), EffectTrialAttribute.reader(), EffectTrialAttribute.comparator());
    /**
     * ETCHING, GEAR_MODEL, GEAR_UNIQUE_POOL and UNIQUE_ITEM_KEY all store a ResourceLocation
     * through identifierType, each under its own id.
     */
    public static final VaultGearAttribute<ResourceLocation> ETCHING = hidden("etching", VaultGearAttributeType.identifierType());
    public static final VaultGearAttribute<Float> FATAL_STRIKE_CHANCE = percent("fatal_strike_chance", "Fatal Strike Chance", 0xC2263D);
    public static final VaultGearAttribute<Float> FIREBRAND = decimal("firebrand", "Firebrand", 0x1DDF46);
    public static final VaultGearAttribute<Float> FRUIT_EFFECTIVENESS = percent("fruit_effectiveness", "Fruit Effectiveness", 0x908E95);
    /**
     * Although it is named like a visual property, GEAR_COLOR is a hidden integer: its "Gear
     * Color" label and rgb are discarded because the reader is none().
     */
    public static final VaultGearAttribute<Integer> GEAR_COLOR = integer("gear_color", "Gear Color", 0x30F839, true);
    public static final VaultGearAttribute<ResourceLocation> GEAR_MODEL = hidden("gear_model", VaultGearAttributeType.identifierType());
    public static final VaultGearAttribute<String> GEAR_NAME = hidden("gear_name", VaultGearAttributeType.stringType());
    public static final VaultGearAttribute<String> GEAR_ROLL_TYPE = hidden("gear_roll_type", VaultGearAttributeType.stringType());
    public static final VaultGearAttribute<ResourceLocation> GEAR_UNIQUE_POOL = hidden("gear_unique_pool", VaultGearAttributeType.identifierType());
    /**
     * Two floats, each rolled by its own FloatAttributeGenerator inside PairAttributeGenerator and
     * displayed together by PairAdd. No comparator is passed.
     */
    public static final VaultGearAttribute<Pair<Float, Float>> GLASS_CANNON = floatPair("glass_cannon", "Glass Cannon", 0xCCF0EF);
    public static final VaultGearAttribute<Float> GREED_ALL_DAMAGE = decimal("greed_all_damage", "Greed All Damage", 0xD130A0);
    public static final VaultGearAttribute<Float> GREED_ALL_DAMAGE_CHAMPION = decimal("greed_all_damage_champion", "Greed All Damage Champion", 0x772F6D);
    public static final VaultGearAttribute<Float> GREED_ALL_DAMAGE_GREED_MOB = decimal("greed_all_damage_greed_mob", "Greed All Damage Greed Mob", 0x590862);
    public static final VaultGearAttribute<Float> GREED_BAR_GAIN = percent("greed_bar_gain", "Greed Bar Gain", 0xD91F0D);
    public static final VaultGearAttribute<Float> GREED_BOUNTY_HUNTER = decimal("greed_bounty_hunter", "Greed Bounty Hunter", 0x86CAEE);
    /**
     * A shown flag (hidden is false): FlagModifierReader gets the name and rgb. Flags pass null
     * for the comparator whether they are shown or hidden.
     */
    public static final VaultGearAttribute<Boolean> GREED_CARNAGE = flag("greed_carnage", "Greed Carnage", 0xEA62B7, false);
    public static final VaultGearAttribute<Boolean> GREED_CHAMPION_LOOT = flag("greed_champion_loot", "Greed Champion Loot", 0x5215AB, false);
    public static final VaultGearAttribute<Float> GREED_CHEST_DOUBLE_CHANCE = percent("greed_chest_double_chance", "Greed Chest Double Chance", 0x88512D);
    public static final VaultGearAttribute<Float> GREED_CRESCENDO = decimal("greed_crescendo", "Greed Crescendo", 0xD6D262);
    public static final VaultGearAttribute<Boolean> GREED_CRYONIC_LEGENDARY = flag("greed_cryonic_legendary", "Greed Cryonic Legendary", 0xA0D093, false);
    public static final VaultGearAttribute<Float> GREED_DRIP_CHANCE = percent("greed_drip_chance", "Greed Drip Chance", 0x1EA27A);
    public static final VaultGearAttribute<Float> GREED_EXECUTIONER = decimal("greed_executioner", "Greed Executioner", 0x7C0F22);
    public static final VaultGearAttribute<Float> GREED_FLASHPOINT = decimal("greed_flashpoint", "Greed Flashpoint", 0x4E2AF9);
    public static final VaultGearAttribute<Float> GREED_IMBUEMENT_CHANCE = percent("greed_imbuement_chance", "Greed Imbuement Chance", 0x4E0DDA);
    public static final VaultGearAttribute<Float> GREED_LIFEBANE = decimal("greed_lifebane", "Greed Lifebane", 0x80744C);
    public static final VaultGearAttribute<Float> GREED_LIFELINE = decimal("greed_lifeline", "Greed Lifeline", 0x414548);
    public static final VaultGearAttribute<Float> GREED_LUCKY_SEVEN = decimal("greed_lucky_seven", "Greed Lucky Seven", 0xFBC015);
    public static final VaultGearAttribute<Float> GREED_MASTERMIND = decimal("greed_mastermind", "Greed Mastermind", 0x568C10);
    public static final VaultGearAttribute<Float> GREED_MIGHT_OF_HERCULES = decimal("greed_might_of_hercules", "Greed Might Of Hercules", 0xB41A26);
    public static final VaultGearAttribute<Float> GREED_MOB_DAMAGE_REDUCTION = percent("greed_mob_damage_reduction", "Greed Mob Damage Reduction", 0xE5941E);
    public static final VaultGearAttribute<Float> GREED_OVERKILL = decimal("greed_overkill", "Greed Overkill", 0xF0F0F4);
    public static final VaultGearAttribute<Integer> GREED_PARRY = integer("greed_parry", "Greed Parry", 0xD27FFC, false);
    /**
     * The id here is resistance_greed_assassin, which is ordered differently from the field name
     * GREED_RESISTANCE_ASSASSIN. Lookups must use the id string.
     */
    public static final VaultGearAttribute<Float> GREED_RESISTANCE_ASSASSIN = percent("resistance_greed_assassin", "Greed Resistance Assassin", 0xA424FE);
    public static final VaultGearAttribute<Float> GREED_RIPOSTE = decimal("greed_riposte", "Greed Riposte", 0xB81CE8);
    public static final VaultGearAttribute<Float> GREED_SEAL_DISCOUNT = percent("greed_seal_discount", "Greed Seal Discount", 0x10DD2C);
    public static final VaultGearAttribute<Float> GREED_SPELLBLADE = decimal("greed_spellblade", "Greed Spellblade", 0x693716);
    public static final VaultGearAttribute<Float> GREED_STAND_TOGETHER = decimal("greed_stand_together", "Greed Stand Together", 0x2DBE53);
    public static final VaultGearAttribute<Float> GREED_TAXMAN_BOUNTY = decimal("greed_taxman_bounty", "Greed Taxman Bounty", 0x5891AD);
    public static final VaultGearAttribute<Float> GREED_TAX_SHELTER = decimal("greed_tax_shelter", "Greed Tax Shelter", 0x3DD3E8);
    /**
     * A hidden integer, so "Greed Tier" never reaches a reader, even though the other greed fields
     * around it are shown.
     */
    public static final VaultGearAttribute<Integer> GREED_TIER = integer("greed_tier", "Greed Tier", 0x047435, true);
    public static final VaultGearAttribute<Float> GREED_TOUGHNESS = decimal("greed_toughness", "Greed Toughness", 0x98524D);
    public static final VaultGearAttribute<Float> GREED_TOUGHNESS_GREED_MOB = decimal("greed_toughness_greed_mob", "Greed Toughness Greed Mob", 0x4C5F38);
    public static final VaultGearAttribute<Float> GREED_TRADER_DISCOUNT = percent("greed_trader_discount", "Greed Trader Discount", 0x1A831E);
    public static final VaultGearAttribute<Float> GREED_UNTOUCHABLE = decimal("greed_untouchable", "Greed Untouchable", 0xBC3596);
    public static final VaultGearAttribute<Float> GREED_VICTORS_EDGE = decimal("greed_victors_edge", "Greed Victors Edge", 0xDA846F);
    public static final VaultGearAttribute<Boolean> GREED_VIRTUOSO = flag("greed_virtuoso", "Greed Virtuoso", 0x5F10C9, false);
    public static final VaultGearAttribute<Integer> GREED_WARDEN = integer("greed_warden", "Greed Warden", 0xCF8058, false);
    public static final VaultGearAttribute<Float> GREED_XP_GAIN = percent("greed_xp_gain", "Greed Xp Gain", 0x7F5CEB);
    public static final VaultGearAttribute<Float> HEALING_CLOUD_CHANCE = percent("healing_cloud_chance", "Healing Cloud Chance", 0x50FE68);
    public static final VaultGearAttribute<Float> HEALING_CLOUD_WHEN_HIT_CHANCE = percent("healing_cloud_when_hit_chance", "Healing Cloud When Hit Chance", 0x98DD27);
    public static final VaultGearAttribute<Float> HEALING_EFFECTIVENESS = percent("healing_effectiveness", "Healing Effectiveness", 0xBC63AF);
    public static final VaultGearAttribute<Float> HEALING_EFFECTIVENESS_PERCENTILE = percent("healing_effectiveness_percentile", "Healing Effectiveness Percentile", 0x7E5B6F);
    public static final VaultGearAttribute<Float> HEALTH = decimal("health", "Health", 0x785A1E);
    public static final VaultGearAttribute<Float> HEALTH_PERCENTILE = percent("health_percentile", "Health Percentile", 0x426B92);
    /**
     * A hidden flag: boolean data with the none() reader, so the "Imbued" label and its rgb go
     * unused.
     */
    public static final VaultGearAttribute<Boolean> IMBUED = flag("imbued", "Imbued", 0xBFEE8B, true);
    public static final VaultGearAttribute<Float> INFERNO = decimal("inferno", "Inferno", 0x7E1ABD);
    public static final VaultGearAttribute<Pair<Float, Float>> ISKALLIUM = floatPair("iskallium", "Iskallium", 0xE581D3);
    /**
     * IS_BRICKED, IS_CORRUPTED, IS_DUNGEONED, IS_LEGENDARY, IS_LOOT and IS_SEALED are hidden
     * flags. IS_KINETIC_IMMUNE, set with false, is the shown exception in this run.
     */
    public static final VaultGearAttribute<Boolean> IS_BRICKED = flag("is_bricked", "Is Bricked", 0x30DB7D, true);
    public static final VaultGearAttribute<Boolean> IS_CORRUPTED = flag("is_corrupted", "Is Corrupted", 0xA8FC38, true);
    public static final VaultGearAttribute<Boolean> IS_DUNGEONED = flag("is_dungeoned", "Is Dungeoned", 0x3E9F90, true);
    public static final VaultGearAttribute<Boolean> IS_KINETIC_IMMUNE = flag("is_kinetic_immune", "Is Kinetic Immune", 0x8D351E, false);
    public static final VaultGearAttribute<Boolean> IS_LEGENDARY = flag("is_legendary", "Is Legendary", 0x152CB8, true);
    public static final VaultGearAttribute<Boolean> IS_LOOT = flag("is_loot", "Is Loot", 0xE44984, true);
    public static final VaultGearAttribute<Boolean> IS_SEALED = flag("is_sealed", "Is Sealed", 0xB92650, true);
    public static final VaultGearAttribute<Float> ITEM_QUANTITY = percent("item_quantity", "Item Quantity", 0x4A86C6);
    public static final VaultGearAttribute<Float> ITEM_RARITY = percent("item_rarity", "Item Rarity", 0x6CB74B);
    public static final VaultGearAttribute<Float> JESTERS_COIN = decimal("jesters_coin", "Jesters Coin", 0x81CBFB);
    public static final VaultGearAttribute<Float> JESTER_LUCKY_HIT_CHANCE_PERCENTILE = percent("jester_lucky_hit_chance_percentile", "Jester Lucky Hit Chance Percentile", 0xF8F830);
    /**
     * JEWEL_SIZE, MAX_CRAFTING_POTENTIAL, PREFIXES, SUFFIXES and TOOL_CAPACITY are hidden integers
     * built the same way as CRAFTING_POTENTIAL.
     */
    public static final VaultGearAttribute<Integer> JEWEL_SIZE = integer("jewel_size", "Jewel Size", 0xB6F595, true);
    public static final VaultGearAttribute<Boolean> LIVING = flag("living", "Living", 0xF2C5C7, true);
    public static final VaultGearAttribute<Float> LUCKY_HIT_CHANCE = percent("lucky_hit_chance", "Lucky Hit Chance", 0x8C21C7);
    public static final VaultGearAttribute<Float> LUCKY_HIT_CHANCE_PERCENTILE = percent("lucky_hit_chance_percentile", "Lucky Hit Chance Percentile", 0xA1FFF9);
    public static final VaultGearAttribute<Integer> MAGIC_RESISTANCE = integer("magic_resistance", "Magic Resistance", 0x867FD5, false);
    public static final VaultGearAttribute<Float> MANA_ADDITIVE = decimal("mana_additive", "Mana Additive", 0x2755B7);
    public static final VaultGearAttribute<Float> MANA_ADDITIVE_PERCENTILE = percent("mana_additive_percentile", "Mana Additive Percentile", 0xA2099F);
    /**
     * Unlike the other custom-class attributes, this one passes null as its comparator, while
     * type, generator and reader still come from ManaPerLootAttribute.
     */
    public static final VaultGearAttribute<ManaPerLootAttribute> MANA_PER_LOOTED_TILE = attr("mana_per_looted_tile", ManaPerLootAttribute.type(), ManaPerLootAttribute.generator(), ManaPerLootAttribute.reader(), null);
    /**
     * The registered id is mana_regen, much shorter than the field name, and only that string
     * identifies this attribute in the registry.
     */
    public static final VaultGearAttribute<Float> MANA_REGEN_ADDITIVE_PERCENTILE = percent("mana_regen", "Mana Regen Additive Percentile", 0xB2751B);
    public static final VaultGearAttribute<Integer> MAX_CRAFTING_POTENTIAL = integer("max_crafting_potential", "Max Crafting Potential", 0x8C8474, true);
    public static final VaultGearAttribute<Float> MINING_SPEED = decimal("mining_speed", "Mining Speed", 0xC909F2);
    public static final VaultGearAttribute<Float> MOVEMENT_SPEED = decimal("movement_speed", "Movement Speed", 0xC9665B);
    public static final VaultGearAttribute<Boolean> NON_RECYCLABLE = flag("non_recyclable", "Non Recyclable", 0xB56CDC, true);
    public static final VaultGearAttribute<Float> ON_HIT_AOE = decimal("on_hit_aoe", "On Hit Aoe", 0x879CCF);
    public static final VaultGearAttribute<Integer> ON_HIT_CHAIN = integer("on_hit_chain", "On Hit Chain", 0xD15161, false);
    public static final VaultGearAttribute<Float> PLAGUE_BEARER = decimal("plague_bearer", "Plague Bearer", 0x52FF6B);
    public static final VaultGearAttribute<Float> POISON_CLOUD_CHANCE = percent("poison_cloud_chance", "Poison Cloud Chance", 0xC3C620);
    public static final VaultGearAttribute<Float> POISON_CLOUD_WHEN_HIT_CHANCE = percent("poison_cloud_when_hit_chance", "Poison Cloud When Hit Chance", 0x35B7B0);
    public static final VaultGearAttribute<Integer> PREFIXES = integer("prefixes", "Prefixes", 0xC8DD1A, true);
    public static final VaultGearAttribute<RandomGodVaultModifierAttribute> RANDOM_VAULT_GOD_MODIFIER = attr("random_vault_god_modifier", RandomGodVaultModifierAttribute.type(), RandomGodVaultModifierAttribute.generator(), RandomGodVaultModifierAttribute.reader(), RandomGodVaultModifierAttribute.comparator());
    public static final VaultGearAttribute<Float> RANGE = decimal("range", "Range", 0x01036D);
    /**
     * RELENTLESS_STRIKE is a plain decimal under the id relentless_strike. The next field is a
     * separate custom attribute under relentless_strike_attribute, so the two never share a value.
     */
    public static final VaultGearAttribute<Float> RELENTLESS_STRIKE = decimal("relentless_strike", "Relentless Strike", 0xC7A668);
    public static final VaultGearAttribute<RelentlessStrikeAttribute> RELENTLESS_STRIKE_ATTRIBUTE = attr("relentless_strike_attribute", RelentlessStrikeAttribute.type(), RelentlessStrikeAttribute.generator(), RelentlessStrikeAttribute.reader(), RelentlessStrikeAttribute.comparator());
    public static final VaultGearAttribute<Float> RESISTANCE = percent("resistance", "Resistance", 0x9EB2C1);
    /**
     * SHACKLES and WELL_FED are shown flags, while SOULBOUND between them is hidden, even though
     * all three use the same flag helper.
     */
    public static final VaultGearAttribute<Boolean> SHACKLES = flag("shackles", "Shackles", 0xB9CC3A, false);
    public static final VaultGearAttribute<Float> SKYDIVE = decimal("skydive", "Skydive", 0x7D0545);
    public static final VaultGearAttribute<Boolean> SOULBOUND = flag("soulbound", "Soulbound", 0x7A7512, true);
    /**
     * The field reads SOUL_QUANTITY but the id is soul_chance. SOUL_QUANTITY_PERCENTILE below uses
     * its own field-matching id, so the two ids do not form a pair.
     */
    public static final VaultGearAttribute<Float> SOUL_QUANTITY = percent("soul_chance", "Soul Quantity", 0xD4EFBC);
    public static final VaultGearAttribute<Float> SOUL_QUANTITY_PERCENTILE = percent("soul_quantity_percentile", "Soul Quantity Percentile", 0x4742F5);
    public static final VaultGearAttribute<Float> SPEARHEAD = decimal("spearhead", "Spearhead", 0x234963);
    /**
     * The gear's state stored as a VaultGearState enum constant, hidden and compared by nothing.
     */
    public static final VaultGearAttribute<VaultGearState> STATE = hidden("state", VaultGearAttributeType.enumType(VaultGearState.class));
    public static final VaultGearAttribute<Integer> SUFFIXES = integer("suffixes", "Suffixes", 0x3B2EB5, true);
    public static final VaultGearAttribute<TalentLevelAttribute> TALENT_LEVEL = attr("talent_level", TalentLevelAttribute.type(), TalentLevelAttribute.generator(), TalentLevelAttribute.reader(), TalentLevelAttribute.comparator());
    public static final VaultGearAttribute<Float> THIRD_ATTACK = decimal("third_attack", "Third Attack", 0xDE2AAC);
    public static final VaultGearAttribute<Integer> TOOL_CAPACITY = integer("tool_capacity", "Tool Capacity", 0xAEE922, true);
    /**
     * Stores a ToolMaterial enum constant as hidden data, in the same shape as STATE and
     * CHARM_VAULT_GOD.
     */
    public static final VaultGearAttribute<ToolMaterial> TOOL_MATERIAL = hidden("tool_material", VaultGearAttributeType.enumType(ToolMaterial.class));
    /**
     * A wildcard TrinketEffect type, so any effect subtype fits. As with MANA_PER_LOOTED_TILE, no
     * comparator is passed.
     */
    public static final VaultGearAttribute<TrinketEffect<?>> TRINKET_EFFECT = attr("trinket_effect", TrinketEffect.type(), TrinketEffect.generator(), TrinketEffect.reader(), null);
    public static final VaultGearAttribute<ResourceLocation> UNIQUE_ITEM_KEY = hidden("unique_item_key", VaultGearAttributeType.identifierType());
    public static final VaultGearAttribute<Float> WAR_MARK = decimal("war_mark", "War Mark", 0xABA398);
    public static final VaultGearAttribute<Boolean> WELL_FED = flag("well_fed", "Well Fed", 0xE8B3C8, false);
    public static final VaultGearAttribute<Integer> WHIPLASH = integer("whiplash", "Whiplash", 0x1417A5, false);

    // The defensive stats the greed tree's nodes grant (GreedNodesConfig).
    public static final VaultGearAttribute<Float> THORNS_CHANCE = percent("thorns_chance", "Thorns Chance", 0x3E7D4F);
    /**
     * Both defensive greed stats use the percent shape.
     */
    public static final VaultGearAttribute<Float> TRAP_DISARMING = percent("trap_disarming", "Trap Disarming", 0x8C6D3F);

    // The stats the greed tree's nodes grant (GreedNodesConfig).
    public static final VaultGearAttribute<Float> ATTACK_SPEED_PERCENT = percent("attack_speed_percent", "Attack Speed Percent", 0x5B5D8C);
    /**
     * Every field in this section uses percent except REACH, which uses decimal.
     */
    public static final VaultGearAttribute<Float> CRITICAL_HIT_CHANCE = percent("critical_hit_chance", "Critical Hit Chance", 0xE8C547);
    public static final VaultGearAttribute<Float> CRITICAL_HIT_MULTIPLIER = percent("critical_hit_multiplier", "Critical Hit Multiplier", 0xE89A47);
    public static final VaultGearAttribute<Float> DAMAGE_ASSASSIN = percent("damage_assassin", "Damage Assassin", 0x9B3D5A);
    public static final VaultGearAttribute<Float> DAMAGE_CHAMPION = percent("damage_champion", "Damage Champion", 0xC2A23B);
    public static final VaultGearAttribute<Float> DAMAGE_DUNGEON = percent("damage_dungeon", "Damage Dungeon", 0x6B4E2E);
    public static final VaultGearAttribute<Float> DAMAGE_DWELLER = percent("damage_dweller", "Damage Dweller", 0xB5524A);
    public static final VaultGearAttribute<Float> DAMAGE_HORDE = percent("damage_horde", "Damage Horde", 0x4F7A3A);
    public static final VaultGearAttribute<Float> DAMAGE_TANK = percent("damage_tank", "Damage Tank", 0x5E6A73);
    public static final VaultGearAttribute<Float> KNOCKBACK_RESISTANCE = percent("knockback_resistance", "Knockback Resistance", 0x7D6B55);
    public static final VaultGearAttribute<Float> MINING_SPEED_PERCENT = percent("mining_speed_percent", "Mining Speed Percent", 0xA34FD0);
    /**
     * The only added-number stat in this section. Switching it to percent would change how it is
     * shown, but not its Float type.
     */
    public static final VaultGearAttribute<Float> REACH = decimal("reach", "Reach", 0x3C8DAD);
    public static final VaultGearAttribute<Float> THORNS_DAMAGE = percent("thorns_damage", "Thorns Damage", 0x2F8F4E);

    // The greed tree's offensive on-hit stats (GreedNodesConfig).
    public static final VaultGearAttribute<Float> DOUBLE_HIT_CHANCE = percent("double_hit_chance", "Double Hit Chance", 0xB03A2E);
    /**
     * LEECH, DOUBLE_HIT_CHANCE, SHOCKING_HIT_CHANCE and SWEEPING_HIT_CHANCE all use the percent
     * shape with labels that match their ids.
     */
    public static final VaultGearAttribute<Float> LEECH = percent("leech", "Leech", 0x8E1B2C);
    /**
     * The id is on_hit_stun, but the shown label is "Stun Chance"; the display name is free text
     * and is not tied to the id.
     */
    public static final VaultGearAttribute<Float> ON_HIT_STUN = percent("on_hit_stun", "Stun Chance", 0x9A9A6B);
    public static final VaultGearAttribute<Float> SHOCKING_HIT_CHANCE = percent("shocking_hit_chance", "Shocking Hit Chance", 0x4FB3E8);
    public static final VaultGearAttribute<Float> SWEEPING_HIT_CHANCE = percent("sweeping_hit_chance", "Sweeping Hit Chance", 0xC9C2A5);

    /**
     * Every helper ends here. It creates the attribute under VaultMod.id(name) and appends it to
     * ATTRIBUTES before returning, so declaring a field is all it takes to have it registered. An
     * attribute built after the registry event has fired would miss registration, because the list
     * is only walked inside registerAttributes.
     */
    private static <T> VaultGearAttribute<T> attr(String name, VaultGearAttributeType<T> type, ConfigurableAttributeGenerator<T, ?> generator,
                                                  VaultGearModifierReader<T> reader, VaultGearAttributeComparator<T> comparator) {
        VaultGearAttribute<T> attribute = new VaultGearAttribute<>(VaultMod.id(name), type, generator, reader, comparator);
        ATTRIBUTES.add(attribute);
        return attribute;
    }

    /** A number added as it is: "+1.5 Name". */
    private static VaultGearAttribute<Float> decimal(String name, String displayName, int rgb) {
        // decimal and percent share the same type, generator and comparator; only the reader
        // differs. Moving a field between them changes how it is shown, not how it is rolled or
        // compared.
        return attr(name, VaultGearAttributeType.floatType(), new FloatAttributeGenerator(),
                new DecimalModifierReader.Add(displayName, rgb), VaultGearAttributeComparator.floatComparator());
    }

    /** A share shown as a percentage: "+12% Name". */
    private static VaultGearAttribute<Float> percent(String name, String displayName, int rgb) {
        // Both readers receive displayName and rgb. The stored value stays a Float either way, so
        // a percent attribute still holds the rolled number rather than formatted text.
        return attr(name, VaultGearAttributeType.floatType(), new FloatAttributeGenerator(),
                new IncreasedPercentageReader(displayName, rgb), VaultGearAttributeComparator.floatComparator());
    }

    /**
     * The hidden switch only picks the reader; the type, generator and int comparator are the same
     * either way. For example, ARMOR (false) gets IntegerModifierReader.Add with "Armor", while
     * PREFIXES (true) gets none() and its name is dropped.
     */
    private static VaultGearAttribute<Integer> integer(String name, String displayName, int rgb, boolean hidden) {
        return attr(name, VaultGearAttributeType.intType(), new IntegerAttributeGenerator(),
                hidden ? VaultGearModifierReader.none() : new IntegerModifierReader.Add(displayName, rgb), VaultGearAttributeComparator.intComparator());
    }

    /**
     * As in integer(), hidden chooses none() over FlagModifierReader. Shown or not, a flag passes
     * null as its comparator.
     */
    private static VaultGearAttribute<Boolean> flag(String name, String displayName, int rgb, boolean hidden) {
        return attr(name, VaultGearAttributeType.booleanType(), new BooleanFlagGenerator(),
                hidden ? VaultGearModifierReader.none() : new FlagModifierReader(displayName, rgb), null);
    }

    /** Two numbers rolled together (e.g. a damage bonus and its drawback). */
    private static VaultGearAttribute<Pair<Float, Float>> floatPair(String name, String displayName, int rgb) {
        // Builds the pair type from two float types, so both halves are stored together under one
        // id.
        return attr(name, VaultGearAttributeType.pairType(VaultGearAttributeType.floatType(), VaultGearAttributeType.floatType()),
                new PairAttributeGenerator<>(new FloatAttributeGenerator(), new FloatAttributeGenerator()),
                new DecimalModifierReader.PairAdd(displayName, rgb), null);
    }

    /** Data the gear keeps about itself, given as it is and never shown as a modifier. */
    private static <T> VaultGearAttribute<T> hidden(String name, VaultGearAttributeType<T> type) {
        // Used for identifiers, strings, enums and registry objects. All of them pass null as the
        // comparator.
        return attr(name, type, new IdentityObjectGenerator<>(), VaultGearModifierReader.none(), null);
    }

    /**
     * Runs on the mod bus when the gear attribute registry posts its register event. Calling this
     * static method initializes the class first, so ATTRIBUTES is complete before the loop starts.
     */
    @SubscribeEvent
    public static void registerAttributes(RegistryEvent.Register<VaultGearAttribute<?>> event) {
        // Registers in field declaration order. Only attributes created through attr are in the
        // list, so anything built another way is not registered here.
        for (VaultGearAttribute<?> attribute : ATTRIBUTES) {
            event.getRegistry().register(attribute);
        }
    }
}
