/*
 * Rewrites gear modifiers of reworked unique items in two places. While gear data is read, convert
 * handles one modifier at a time, keyed on the version the data was written with. It first renames
 * seal ids back to their effect ids. It leaves retired card lines as they are, and dropsOnRead
 * tells the reader to remove the non-legendary ones. Lines older than each rework are rebuilt as
 * their new effects, with the old value's place inside its band carried onto the new band and
 * rounded. Separately, fillChangedUniqueCards works on a whole identified unique stack, driven by
 * an integer stamp in its tag: it drops retired lines, moves and adds the lines each rework gave
 * the card, rolls empty choice slots, writes the data back and stamps the current fill version so
 * the work runs once.
 */
package selnenor.vault.gear.data;

import com.mojang.datafixers.util.Pair;

import selnenor.vault.VaultMod;
import selnenor.vault.config.UniqueGearConfig;
import selnenor.vault.config.gear.VaultGearTierConfig;
import selnenor.vault.gear.GearRollHelper;
import selnenor.vault.gear.VaultGearLegendaryHelper;
import selnenor.vault.gear.VaultGearState;
import selnenor.vault.gear.attribute.VaultGearAttribute;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.attribute.ability.AbilityAreaOfEffectPercentAttribute;
import selnenor.vault.gear.attribute.ability.AbilityCooldownPercentAttribute;
import selnenor.vault.gear.attribute.ability.AbilityCooldownSpeedAttribute;
import selnenor.vault.gear.attribute.ability.AbilityLevelAttribute;
import selnenor.vault.gear.attribute.ability.special.EntropyPoisonModification;
import selnenor.vault.gear.attribute.ability.special.base.SpecialAbilityGearAttribute;
import selnenor.vault.gear.attribute.ability.special.base.template.value.IntValue;
import selnenor.vault.gear.attribute.custom.loot.AbilityCastOnLootAttribute;
import selnenor.vault.gear.marks.GearMarks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModGearAttributes;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * Converts modifiers of reworked unique effects when old gear data is read, and brings the lines of
 * changed unique cards on existing items up to date.
 */
public final class RetiredUniqueEffects {

    // ----- ids the converted lines land on ---------------------------------------------------------

    public static final ResourceLocation ISKALLIUM_ID = VaultMod.id("u_iskallium");
    /**
     * Targets of the conversions below; replacement writes one of these as the modifier identifier
     * of each converted line.
     */
    public static final ResourceLocation PLAGUE_BEARER_ID = VaultMod.id("u_plague_bearer");
    public static final ResourceLocation INFERNO_ID = VaultMod.id("u_inferno");
    public static final ResourceLocation GLASS_CANNON_ID = VaultMod.id("u_glass_cannon");
    public static final ResourceLocation BONE_STORM_ID = VaultMod.id("u_bone_storm");
    public static final ResourceLocation JESTERS_COIN_ID = VaultMod.id("u_jesters_coin");
    public static final ResourceLocation WELL_FED_ID = VaultMod.id("u_well_fed");
    public static final ResourceLocation HEALING_EFFICIENCY_ID = VaultMod.id("mod_healing_efficiency");
    public static final ResourceLocation SHIELD_BASH_LEVELS_ID = VaultMod.id("u_added_ability_level_shield_bash");
    public static final ResourceLocation HEAL_LEVELS_ID = VaultMod.id("u_added_ability_level_heal");
    public static final ResourceLocation SKYDIVE_ID = VaultMod.id("u_skydive");
    public static final ResourceLocation BULLY_ID = VaultMod.id("u_bully");
    public static final ResourceLocation WHIPLASH_ID = VaultMod.id("u_whiplash");
    public static final ResourceLocation SPEARHEAD_ID = VaultMod.id("u_spearhead");
    public static final ResourceLocation CROWN_OF_THE_STORM_ID = VaultMod.id("u_crown_of_the_storm");

    // ----- modifier groups of the converted lines --------------------------------------------------
    private static final String GROUP_ISKALLIUM = "ModIskallium";
    /**
     * Modifier group names written by replacement onto the converted lines, paired with the ids
     * above and used verbatim.
     */
    private static final String GROUP_PLAGUE_BEARER = "ModPlagueBearer";
    private static final String GROUP_INFERNO = "ModInferno";
    private static final String GROUP_GLASS_CANNON = "ModGlassCannon";
    private static final String GROUP_BONE_STORM = "ModBoneStorm";
    private static final String GROUP_JESTERS_COIN = "ModJestersCoin";
    private static final String GROUP_WELL_FED = "uWellFed";
    private static final String GROUP_HEALING_EFFICIENCY = "ModHealthEff";
    private static final String GROUP_SKYDIVE = "ModSkydive";
    private static final String GROUP_BULLY = "ModBully";
    private static final String GROUP_SPEARHEAD = "ModSpearhead";
    private static final String GROUP_CROWN_OF_THE_STORM = "ModCrownOfTheStorm";

    /**
     * Rolled tier written onto a converted line: 0 for a result on a normal band, 1 for one on a
     * legendary band; healing efficiency also writes 1 for its wide band.
     */
    private static final int NORMAL_TIER = 0;
    private static final int LEGENDARY_TIER = 1;

    /** Tolerance for float round-trip error when judging whether a legacy value fits its band. */
    private static final float LEGENDARY_SLACK = 0.005F;
    /** Position used where the old line has no value to map from. */
    private static final float MIDDLE_POSITION = 0.5F;

    // ----- value ranges: old values' bands and the new lines' bands (normal, legendary) ------------

    private static final Range SKYDIVE = new Range(0.25F, 0.5F);
    /**
     * Old bands are listed from lowest to highest. byTierPosition takes the last entry as the top
     * of normal rolls and picks the first entry whose high end plus LEGENDARY_SLACK reaches the
     * value. Example: 0.45 fails 0.2 to 0.39 (limit 0.395) and lands in 0.4 to 0.59.
     */
    private static final List<Range> OLD_BULLY_TIERS = List.of(
            new Range(0.2F, 0.39F), new Range(0.4F, 0.59F), new Range(0.6F, 1.0F));
    /**
     * Old values above 1.0 plus the slack count as legendary and are placed inside this band.
     */
    private static final Range OLD_BULLY_LEGENDARY = new Range(1.01F, 2.0F);
    private static final Range BULLY = new Range(0.5F, 2.0F);
    private static final Range BULLY_LEGENDARY = new Range(2.01F, 2.5F);
    /**
     * War Mark stores an integer level; 1 to 3 maps onto Spearhead's normal band, and anything
     * above 3.005 or flagged legendary maps onto its legendary band.
     */
    private static final Range WAR_MARK = new Range(1.0F, 3.0F);
    private static final Range WAR_MARK_LEGENDARY = new Range(4.0F, 5.0F);
    private static final Range SPEARHEAD = new Range(0.1F, 0.3F);
    private static final Range SPEARHEAD_LEGENDARY = new Range(0.31F, 0.5F);
    private static final Range SHACKLES = new Range(1.0F, 4.0F);
    /**
     * Seeker's Sight has one old band for every line; only the legendary category decides which of
     * the two new bands the position lands in.
     */
    private static final Range SEEKERS_SIGHT_OLD = new Range(0.2F, 0.4F);
    private static final Range SEEKERS_SIGHT = new Range(0.05F, 0.2F);
    private static final Range SEEKERS_SIGHT_LEGENDARY = new Range(0.21F, 0.3F);
    /**
     * Focused Storm and Stormcaller pass their single band as both the normal and the legendary
     * old band, so a value past it is legendary and clamps to position 1 of the legendary Crown
     * band.
     */
    private static final Range FOCUSED_STORM = new Range(0.6F, 0.8F);
    private static final Range STORMCALLER = new Range(2.5F, 3.75F);
    private static final Range CROWN_OF_THE_STORM = new Range(0.3F, 0.6F);
    private static final Range CROWN_OF_THE_STORM_LEGENDARY = new Range(0.61F, 0.8F);

    /**
     * Relentless Strike values up to 0.165 stay normal; above that, or when flagged legendary, the
     * legendary bands apply to both halves of the Iskallium pair.
     */
    private static final Range RELENTLESS = new Range(0.08F, 0.16F);
    private static final Range RELENTLESS_LEGENDARY = new Range(0.17F, 0.22F);

    private static final Range ISKALLIUM_STAGE = new Range(0.1F, 0.2F);
    private static final Range ISKALLIUM_STAGE_LEGENDARY = new Range(0.21F, 0.25F);
    private static final Range ISKALLIUM_BURST = new Range(3.0F, 5.0F);
    private static final Range ISKALLIUM_BURST_LEGENDARY = new Range(5.5F, 7.0F);

    /**
     * Entropic poison is an int: below 7 it is read on the early band, 7 to 12 on the main band,
     * and 13 or more is legendary. The early and main bands both map onto the same normal Plague
     * band.
     */
    private static final int ENTROPIC_LOW = 7;
    private static final int ENTROPIC_LEGENDARY_LOW = 13;
    private static final Range ENTROPIC_EARLY = new Range(1.0F, 6.0F);
    private static final Range ENTROPIC = new Range(7.0F, 12.0F);
    private static final Range ENTROPIC_LEGENDARY = new Range(13.0F, 16.0F);
    private static final Range PLAGUE = new Range(1.0F, 2.0F);
    private static final Range PLAGUE_LEGENDARY = new Range(2.5F, 3.0F);

    /**
     * Fireball area of two normal bands; a value above 0.505 is legendary. Example: 0.3 sits in
     * the second band at position 0.2 and gives 0.15 + 0.15 × 0.2 = 0.18.
     */
    private static final List<Range> FIREBALL_AREA_TIERS = List.of(
            new Range(0.1F, 0.24F), new Range(0.25F, 0.5F));
    private static final Range FIREBALL_AREA_LEGENDARY = new Range(0.51F, 0.75F);
    private static final Range INFERNO = new Range(0.15F, 0.3F);
    private static final Range INFERNO_LEGENDARY = new Range(0.31F, 0.4F);

    /**
     * Fear area tiers; anything above 1.005 is read on the legendary band and becomes a legendary
     * Bone Storm line.
     */
    private static final List<Range> FEAR_AREA_TIERS = List.of(
            new Range(0.2F, 0.4F), new Range(0.41F, 0.6F), new Range(0.61F, 1.0F));
    private static final Range FEAR_AREA_LEGENDARY = new Range(1.01F, 1.3F);
    private static final Range BONE_STORM = new Range(0.1F, 0.2F);
    private static final Range BONE_STORM_LEGENDARY = new Range(0.21F, 0.25F);

    /**
     * Old Jester luck band. Only the category chooses between the two Jester's Coin bands, so a
     * chance above 1.0 just clamps to position 1.
     */
    private static final Range JESTERS_LUCK = new Range(0.5F, 1.0F);
    private static final Range JESTERS_COIN = new Range(1.0F, 1.5F);
    private static final Range JESTERS_COIN_LEGENDARY = new Range(1.51F, 1.75F);

    /**
     * Band of the old heal cooldown reduction, matched against its absolute value.
     */
    private static final Range SWIFT_MENDING = new Range(0.25F, 0.75F);
    /** Gear from this level converts onto the wide healing efficiency band. */
    private static final int HEALING_EFFICIENCY_WIDE_TIER_LEVEL = 51;
    /**
     * Narrow band below item level 51 and wide band from 51 up; both start at 0.05, so a small old
     * reduction gives the same value either way.
     */
    private static final Range HEALING_EFFICIENCY = new Range(0.05F, 0.26F);
    private static final Range HEALING_EFFICIENCY_WIDE = new Range(0.05F, 0.42F);
    /** Gear from this level read its old area of effect on the wide band. */
    private static final int AREA_OF_EFFECT_WIDE_TIER_LEVEL = 51;
    /**
     * Plate area is read on the narrow or wide band by item level. A value past the chosen band's
     * top plus slack is read on the legendary band, where anything below 0.21 clamps to position
     * 0.
     */
    private static final Range PLATE_AREA = new Range(0.03F, 0.11F);
    private static final Range PLATE_AREA_WIDE = new Range(0.03F, 0.2F);
    private static final Range PLATE_AREA_LEGENDARY = new Range(0.21F, 0.32F);
    private static final Range GLASS_CANNON_AREA = new Range(0.04F, 0.08F);
    private static final Range GLASS_CANNON_AREA_LEGENDARY = new Range(0.09F, 0.1F);
    private static final Range GLASS_CANNON_MANA = new Range(0.1F, 0.3F);
    private static final Range GLASS_CANNON_MANA_LEGENDARY = new Range(0.31F, 0.4F);

    // ----- old line ids -----------------------------------------------------------------------------

    private static final ResourceLocation FIREBALL_AREA_ID = VaultMod.id("fireball_aoe_increase");
    /**
     * Identifiers of lines from before the reworks. The conversions match on these together with
     * the value or attribute type, so a line with the right id but another value type passes
     * through unchanged.
     */
    private static final ResourceLocation GRIM_PRESENCE_ID = VaultMod.id("fear_effect_increase");
    private static final ResourceLocation SWIFT_MENDING_ID = VaultMod.id("heal_cooldown");
    private static final ResourceLocation SATURATION_ID = VaultMod.id("u_saturation");
    private static final ResourceLocation FEAR_LEVELS_ID = VaultMod.id("mod_fear");
    private static final ResourceLocation GROUP_HEAL_LEVELS_ID = VaultMod.id("mod_added_ability_level_groupheal");
    private static final ResourceLocation AREA_OF_EFFECT_ID = VaultMod.id("mod_area_of_effect");
    private static final ResourceLocation CRASH_PROOF_ID = VaultMod.id("mod_kinetic_immunity");
    private static final ResourceLocation OLD_BULLY_ID = VaultMod.id("mod_damage_baby");
    private static final ResourceLocation GAVEL_ID = VaultMod.id("u_on_hit_aoe");
    private static final ResourceLocation SHACKLES_ID = VaultMod.id("u_shackles");
    private static final ResourceLocation WAR_MARK_ID = VaultMod.id("u_war_mark");
    private static final ResourceLocation CHAINING_ID = VaultMod.id("mod_on_hit_chain");
    private static final ResourceLocation FOCUSED_STORM_ID = VaultMod.id("storm_aoe_reduce");
    private static final ResourceLocation STORMCALLER_ID = VaultMod.id("storm_cooldown");

    // ----- unique card ids ----------------------------------------------------------------------------

    private static final ResourceLocation PESTILENCE_WALL = VaultMod.id("pestilence_wall");
    /**
     * Unique item keys, compared with the key passed to convert and with the UNIQUE_ITEM_KEY value
     * read from a stack.
     */
    private static final ResourceLocation CRYSTAL_PLATE = VaultMod.id("crystalplate");
    private static final ResourceLocation BAGUETTE = VaultMod.id("baguette");
    private static final ResourceLocation JESTER_HAT = VaultMod.id("jester");
    private static final ResourceLocation QUICKSTONE = VaultMod.id("quickstone");
    private static final ResourceLocation CRASHGUARDS = VaultMod.id("crashguards");
    private static final ResourceLocation ECHOFLARE = VaultMod.id("echoflare");
    private static final ResourceLocation INFLATED_JUSTICE = VaultMod.id("inflated_justice");
    private static final ResourceLocation CHAINLASH = VaultMod.id("chainlash");
    private static final ResourceLocation HELM_OF_THE_WARBOUND = VaultMod.id("warbound_helmet");
    private static final ResourceLocation STORMCROWN = VaultMod.id("stormcrown");

    private static final UniqueRework FIRST_REWORK = new UniqueRework(GearDataVersion.V0_13, 1);
    private static final UniqueRework SECOND_REWORK = new UniqueRework(GearDataVersion.V0_17, 2);
    /** Rework after which missing modifier choices of a unique are rolled onto the card. */
    private static final UniqueRework CHOICE_ROLL_REWORK = FIRST_REWORK;

    /** Lines that no longer belong to a unique's card after the given rework. */
    private static final Map<ResourceLocation, RetiredLines> RETIRED_CARD_LINES = Map.ofEntries(
            Map.entry(JESTER_HAT, new RetiredLines(FIRST_REWORK, Set.of(
                    VaultMod.id("mod_mana_regen"), VaultMod.id("u_item_rarity")))),
            Map.entry(CRASHGUARDS, new RetiredLines(SECOND_REWORK, Set.of(
                    VaultMod.id("base_mana_additive")))),
            Map.entry(ECHOFLARE, new RetiredLines(SECOND_REWORK, Set.of(
                    VaultMod.id("base_offhand_mana_additive")))),
            Map.entry(INFLATED_JUSTICE, new RetiredLines(SECOND_REWORK, Set.of(
                    GAVEL_ID))),
            Map.entry(CHAINLASH, new RetiredLines(SECOND_REWORK, Set.of(
                    SHACKLES_ID, VaultMod.id("mod_mana_regen"), VaultMod.id("mod_cooldown_reduction")))),
            Map.entry(HELM_OF_THE_WARBOUND, new RetiredLines(SECOND_REWORK, Set.of(
                    VaultMod.id("mod_jav_scatter")))),
            Map.entry(STORMCROWN, new RetiredLines(SECOND_REWORK, Set.of(
                    FOCUSED_STORM_ID))));

    /** Tag holding the card fill version last stamped onto an item. */
    private static final String CARD_FILL_VERSION_TAG = "the_vault:unique_card_fill";
    /**
     * Current stamp, 2; stacks already stamped with 2 or more are skipped by
     * fillChangedUniqueCards.
     */
    private static final int CARD_FILL_VERSION = SECOND_REWORK.cardFillVersion();

    /** Lines added to or moved on a unique's card by a rework. */
    private static final Map<ResourceLocation, CardFill> CARD_FILLS = Map.ofEntries(
            Map.entry(PESTILENCE_WALL, new CardFill(FIRST_REWORK,
                    Map.of(VaultGearModifier.AffixType.PREFIX,
                            List.of(VaultMod.id("mod_health"), VaultMod.id("mod_resistance"))),
                    Map.of(VaultMod.id("u_knockback_resistance"), VaultGearModifier.AffixType.SUFFIX))),
            Map.entry(BAGUETTE, new CardFill(FIRST_REWORK,
                    Map.of(VaultGearModifier.AffixType.IMPLICIT, List.of(VaultMod.id("base_ap")),
                            VaultGearModifier.AffixType.PREFIX,
                            List.of(VaultMod.id("mod_health"), HEALING_EFFICIENCY_ID),
                            VaultGearModifier.AffixType.SUFFIX,
                            List.of(VaultMod.id("mod_mana_regen"), VaultMod.id("mod_cooldown_reduction"))),
                    Map.of())),
            Map.entry(QUICKSTONE, new CardFill(SECOND_REWORK,
                    Map.of(VaultGearModifier.AffixType.PREFIX, List.of(VaultMod.id("mod_mining_speed")),
                            VaultGearModifier.AffixType.SUFFIX, List.of(VaultMod.id("mod_durability"))),
                    Map.of())),
            Map.entry(CRASHGUARDS, new CardFill(SECOND_REWORK,
                    Map.of(VaultGearModifier.AffixType.PREFIX, List.of(VaultMod.id("mod_health"))),
                    Map.of())),
            Map.entry(ECHOFLARE, new CardFill(SECOND_REWORK,
                    Map.of(VaultGearModifier.AffixType.IMPLICIT, List.of(VaultMod.id("base_cooldown_speed"))),
                    Map.of())),
            Map.entry(INFLATED_JUSTICE, new CardFill(SECOND_REWORK,
                    Map.of(VaultGearModifier.AffixType.SUFFIX, List.of(VaultMod.id("mod_attack_speed_percent"))),
                    Map.of(VaultMod.id("mod_attack_damage"), VaultGearModifier.AffixType.SUFFIX))),
            Map.entry(CHAINLASH, new CardFill(SECOND_REWORK,
                    Map.of(VaultGearModifier.AffixType.IMPLICIT, List.of(VaultMod.id("base_ap")),
                            VaultGearModifier.AffixType.PREFIX, List.of(VaultMod.id("mod_ability_increase")),
                            VaultGearModifier.AffixType.SUFFIX,
                            List.of(VaultMod.id("unique_area_of_effect"), VaultMod.id("unique_lucky_hit_chance"))),
                    Map.of(WHIPLASH_ID, VaultGearModifier.AffixType.PREFIX))),
            Map.entry(STORMCROWN, new CardFill(SECOND_REWORK,
                    Map.of(VaultGearModifier.AffixType.SUFFIX,
                            List.of(VaultMod.id("mod_cooldown_reduction"), VaultMod.id("unique_area_of_effect"))),
                    Map.of())));

    /**
     * Map.of gives no set iteration order, so added lines are walked in this fixed affix order
     * instead.
     */
    private static final List<VaultGearModifier.AffixType> CARD_FILL_ORDER = List.of(
            VaultGearModifier.AffixType.IMPLICIT, VaultGearModifier.AffixType.PREFIX, VaultGearModifier.AffixType.SUFFIX);

    /** Seal identifiers that map back to the ids of their original unique effects. */
    private static final Map<ResourceLocation, ResourceLocation> OLD_SEAL_IDS = Map.ofEntries(
            Map.entry(VaultMod.id("seal_lucky_thorns"), VaultMod.id("u_lucky_thorns")),
            Map.entry(VaultMod.id("seal_kinetic_immunity"), VaultMod.id("mod_kinetic_immunity")),
            Map.entry(VaultMod.id("seal_chilled_effect_trail"), VaultMod.id("u_chilled_effect_trail")),
            Map.entry(VaultMod.id("seal_warp_projectile_speed"), VaultMod.id("mod_warp_projectile_speed")),
            Map.entry(VaultMod.id("seal_mana_looting"), VaultMod.id("u_mana_looting")),
            Map.entry(VaultMod.id("seal_third_attack"), VaultMod.id("u_third_attack")),
            Map.entry(VaultMod.id("seal_frost_nova_on_damage"), VaultMod.id("u_frost_nova_on_damage")),
            Map.entry(VaultMod.id("seal_fireball_aoe_increase"), FIREBALL_AREA_ID),
            Map.entry(VaultMod.id("seal_storm_aoe_reduce"), VaultMod.id("storm_aoe_reduce")),
            Map.entry(VaultMod.id("seal_fear_effect_increase"), GRIM_PRESENCE_ID),
            Map.entry(VaultMod.id("seal_frost_nova_vulnerability"), VaultMod.id("unique_frost_nova_vulnerability")),
            Map.entry(VaultMod.id("seal_storm_cooldown"), VaultMod.id("storm_cooldown")),
            Map.entry(VaultMod.id("seal_heal_cooldown"), SWIFT_MENDING_ID),
            Map.entry(VaultMod.id("seal_warp_cooldown"), VaultMod.id("warp_cooldown")),
            Map.entry(VaultMod.id("seal_on_hit_aoe"), VaultMod.id("u_on_hit_aoe")),
            Map.entry(VaultMod.id("seal_all_skills"), VaultMod.id("u_all_skills")),
            Map.entry(VaultMod.id("seal_cloud_mana"), VaultMod.id("u_cloud_mana")),
            Map.entry(VaultMod.id("seal_crystal_edge"), VaultMod.id("u_crystal_edge")),
            Map.entry(VaultMod.id("seal_overflowing_heart"), VaultMod.id("u_overflowing_heart")),
            Map.entry(VaultMod.id("seal_shackles"), VaultMod.id("u_shackles")),
            Map.entry(VaultMod.id("seal_war_mark"), VaultMod.id("u_war_mark")),
            Map.entry(VaultMod.id("seal_sticky_honey"), VaultMod.id("u_sticky_honey")),
            Map.entry(VaultMod.id("seal_pacifist"), VaultMod.id("u_pacifist")),
            Map.entry(VaultMod.id("seal_pox"), VaultMod.id("u_pox")));

    /**
     * Holds static helpers only and is never instantiated.
     */
    private RetiredUniqueEffects() {}

    /**
     * Float band. positionOf and at together carry a value from one band to the same relative spot
     * in another. holds tests only the upper end, so a value below low still counts as held and
     * clamps to position 0.
     */
    public record Range(float low, float high) {
        /** Where a value sits in this band: 0 = low end, 1 = high end. */
        private float positionOf(float oldValue) {
            // A degenerate band (high not above low) puts every value at the top. Example: 0.45 in
            // 0.4 to 0.59 gives 0.05 / 0.19 ≈ 0.263; values outside the band clamp to 0 or 1.
            return this.high <= this.low ? 1F : Mth.m_14036_((oldValue - this.low) / (this.high - this.low), 0F, 1F);
        }

        /** The value this range deals at {@code position} (0 = low end, 1 = high end). */
        private boolean holds(float oldValue) {
            // The upper end is widened by LEGENDARY_SLACK so a value stored as 0.3900001 still
            // fits a band ending at 0.39.
            return oldValue <= this.high + LEGENDARY_SLACK;
        }

        private float at(float position) {
            // Linear interpolation: position 0.5 on 0.25 to 0.5 gives 0.375. Callers pass clamped
            // positions or MIDDLE_POSITION, so the result stays inside the band.
            return this.low + (this.high - this.low) * position;
        }
    }

    /** A rework: the gear data version it applies before, and the card fill version it stamps. */
    public record UniqueRework(GearDataVersion gearVersion, int cardFillVersion) {
        /**
         * True when the rework's gear data version is later than the version being read, so the
         * data predates the rework and still needs its conversions.
         */
        private boolean reachesRead(GearDataVersion readVersion) {
            return this.gearVersion.isLaterThan(readVersion);
        }

        private boolean reachesFill(int stampedVersion) {
            // Stamps count up per rework: a stamp of 0 is reached by both reworks, a stamp of 1
            // only by the second, and a stamp of 2 by neither.
            return this.cardFillVersion > stampedVersion;
        }
    }

    /**
     * Line ids dropped from a unique's card once the given rework applies.
     */
    public record RetiredLines(UniqueRework rework, Set<ResourceLocation> lines) {}

    /**
     * addedLines are rolled fresh by affix type when the card lacks them; movedLines map an id to
     * the affix it must sit in.
     */
    public record CardFill(UniqueRework rework, Map<VaultGearModifier.AffixType, List<ResourceLocation>> addedLines,
                           Map<ResourceLocation, VaultGearModifier.AffixType> movedLines) {}

    /**
     * Order matters. Seal ids are renamed first so the old-id checks below see the effect id. A
     * retired card line is returned untouched, leaving dropsOnRead to decide its fate. A line
     * rebuilt by the first rework skips the second, while a line the first rework leaves alone
     * still goes through the second-rework checks.
     */
    public static VaultGearModifier<?> convert(VaultGearModifier<?> modifier, @Nullable ResourceLocation uniqueKey, int ilvl, GearDataVersion readVersion) {
        ResourceLocation identifier = modifier.getModifierIdentifier() == null ? null : OLD_SEAL_IDS.get(modifier.getModifierIdentifier());
        if (identifier != null) {
            modifier.setModifierIdentifier(identifier);
        }

        if (isRetiredCardLine(modifier, retiredLinesOnRead(uniqueKey, readVersion))) {
            return modifier;
        }
        if (FIRST_REWORK.reachesRead(readVersion)) {
            VaultGearModifier<?> converted = convertFirstRework(modifier, uniqueKey, ilvl);
            // convertFirstRework returns the same instance when none of its conversions applies.
            if (converted != modifier) {
                return converted;
            }
        }
        return SECOND_REWORK.reachesRead(readVersion)
                ? convertSecondRework(modifier, uniqueKey, ilvl) : modifier;
    }

    /**
     * The checks run in order and the first match wins; the Float casts assume the matched
     * attribute stores a Float. Returns the same instance when nothing matches, which convert
     * relies on to fall through to the second rework.
     */
    private static VaultGearModifier<?> convertFirstRework(VaultGearModifier<?> modifier, @Nullable ResourceLocation uniqueKey, int ilvl) {
        if (modifier.getAttribute() == ModGearAttributes.RELENTLESS_STRIKE) {
            return toIskallium(modifier, (Float) modifier.getValue());
        }
        // Entropic poison is found by the shape of its value rather than by identifier, so any
        // special ability line with an entropy poison modification and an int value converts.
        if (modifier.getValue() instanceof SpecialAbilityGearAttribute<?, ?> special
                && special.getModification() instanceof EntropyPoisonModification
                && special.getValue() instanceof IntValue poison) {
            return toPlagueBearer(modifier, poison.getValue());
        }
        if (modifier.getAttribute() == ModGearAttributes.JESTER_LUCKY_HIT_CHANCE_PERCENTILE) {
            return toJestersCoin(modifier, (Float) modifier.getValue());
        }

        ResourceLocation identifier = modifier.getModifierIdentifier();
        if (FIREBALL_AREA_ID.equals(identifier) && modifier.getValue() instanceof AbilityAreaOfEffectPercentAttribute aoe) {
            return byTierPosition(modifier, aoe.getAmount(), FIREBALL_AREA_TIERS, FIREBALL_AREA_LEGENDARY,
                    INFERNO, INFERNO_LEGENDARY, ModGearAttributes.INFERNO, INFERNO_ID, GROUP_INFERNO);
        }
        if (GRIM_PRESENCE_ID.equals(identifier) && modifier.getValue() instanceof AbilityAreaOfEffectPercentAttribute aoe) {
            return byTierPosition(modifier, aoe.getAmount(), FEAR_AREA_TIERS, FEAR_AREA_LEGENDARY,
                    BONE_STORM, BONE_STORM_LEGENDARY, ModGearAttributes.BONE_STORM, BONE_STORM_ID, GROUP_BONE_STORM);
        }
        if (SWIFT_MENDING_ID.equals(identifier) && modifier.getValue() instanceof AbilityCooldownPercentAttribute cooldown) {
            // The cooldown amount may be stored with a sign, so its magnitude is placed on the
            // Swift Mending band.
            return toHealingEfficiency(modifier, Math.abs(cooldown.getAmount()), ilvl);
        }
        if (SATURATION_ID.equals(identifier)) {
            // Well Fed takes a fixed true value; nothing of the old saturation value carries over.
            return replacement(modifier, ModGearAttributes.WELL_FED, true, WELL_FED_ID, GROUP_WELL_FED, NORMAL_TIER);
        }
        if (FEAR_LEVELS_ID.equals(identifier) && modifier.getValue() instanceof AbilityLevelAttribute levels) {
            // Only the ability key changes; withAbilityKey keeps the level change, group, tier,
            // time added and categories.
            return withAbilityKey(modifier, levels, "Shield_Bash", SHIELD_BASH_LEVELS_ID);
        }

        if (GROUP_HEAL_LEVELS_ID.equals(identifier) && modifier.getValue() instanceof AbilityLevelAttribute levels) {
            return withAbilityKey(modifier, levels, "Heal_Base", HEAL_LEVELS_ID);
        }
        // Only Crystal Plate's area line becomes Glass Cannon; area of effect lines on other
        // uniques stay as they are.
        if (CRYSTAL_PLATE.equals(uniqueKey) && AREA_OF_EFFECT_ID.equals(identifier) && modifier.getAttribute() == ModGearAttributes.AREA_OF_EFFECT) {
            return toGlassCannon(modifier, (Float) modifier.getValue(), ilvl);
        }
        return modifier;
    }

    /**
     * The same first-match-wins chain for data from before the second rework; unmatched lines come
     * back as the same instance.
     */
    private static VaultGearModifier<?> convertSecondRework(VaultGearModifier<?> modifier, @Nullable ResourceLocation uniqueKey, int ilvl) {

        ResourceLocation identifier = modifier.getModifierIdentifier();
        if (CRASH_PROOF_ID.equals(identifier) && modifier.getAttribute() == ModGearAttributes.IS_KINETIC_IMMUNE) {
            // Crash-proof carried no value, so Skydive takes the middle of its band: 0.375,
            // rounded to 0.38.
            return replacement(modifier, ModGearAttributes.SKYDIVE, roundTo(SKYDIVE.at(MIDDLE_POSITION), 100F), SKYDIVE_ID, GROUP_SKYDIVE, NORMAL_TIER);
        }
        if (OLD_BULLY_ID.equals(identifier) && modifier.getAttribute() == ModGearAttributes.DAMAGE_BABY) {
            // Example: old 0.45 sits at about 0.263 of 0.4 to 0.59, giving 0.5 + 1.5 × 0.263 ≈
            // 0.894, stored as 0.89 with tier 0; old 1.5 is above 1.005 and maps onto the
            // legendary band.
            return byTierPosition(modifier, (Float) modifier.getValue(), OLD_BULLY_TIERS, OLD_BULLY_LEGENDARY,
                    BULLY, BULLY_LEGENDARY, ModGearAttributes.BULLY, BULLY_ID, GROUP_BULLY);
        }

        if (GAVEL_ID.equals(identifier) && modifier.getAttribute() == ModGearAttributes.ON_HIT_AOE) {
            // Gavel's value is not read; the line becomes Bully at the middle of the normal band,
            // 1.25.
            return replacement(modifier, ModGearAttributes.BULLY, roundTo(BULLY.at(MIDDLE_POSITION), 100F), BULLY_ID, GROUP_BULLY, NORMAL_TIER);
        }
        if (WAR_MARK_ID.equals(identifier) && modifier.getAttribute() == ModGearAttributes.WAR_MARK) {
            // The integer level is widened to float. Example: level 2 is position 0.5 of 1 to 3
            // and gives 0.2; level 5 is legendary at position 1 of 4 to 5 and gives 0.5.
            return byTierPosition(modifier, (Integer) modifier.getValue(), List.of(WAR_MARK),
                    WAR_MARK_LEGENDARY, SPEARHEAD, SPEARHEAD_LEGENDARY, ModGearAttributes.SPEARHEAD, SPEARHEAD_ID, GROUP_SPEARHEAD);
        }

        if (SHACKLES_ID.equals(identifier) && modifier.getAttribute() == ModGearAttributes.SHACKLES) {
            int level = (Integer) modifier.getValue();
            // Level 3 is position 2 / 3 ≈ 0.667 of the Shackles band. Legendary lines, and levels
            // above 4.005, take the top of Whiplash's legendary tier.
            boolean legendary = modifier.hasCategory(VaultGearModifier.AffixCategory.LEGENDARY) || !SHACKLES.holds(level);
            return toWhiplash(modifier, ilvl, legendary, legendary ? 1F : SHACKLES.positionOf(level), null);
        }
        // Only a non-corrupted chaining line on Chainlash converts, and always onto a normal
        // Whiplash tier; the middle position passed along is unused because the chain count is
        // kept.
        if (CHAINLASH.equals(uniqueKey) && CHAINING_ID.equals(identifier) && modifier.getAttribute() == ModGearAttributes.ON_HIT_CHAIN
                && !modifier.hasCategory(VaultGearModifier.AffixCategory.CORRUPTED)) {
            // Chainlash's own chaining line keeps its chain count on the new line.
            return toWhiplash(modifier, ilvl, false, MIDDLE_POSITION, (Integer) modifier.getValue());
        }

        // Matched by ability id alone, so every Hunter_Base cast-on-loot line in old data is
        // lowered, whatever its identifier.
        if (modifier.getValue() instanceof AbilityCastOnLootAttribute cast && "Hunter_Base".equals(cast.getAbilityId())) {
            return toLowerSeekersSight(modifier, cast);
        }

        // Older Stormcaller lines stored a cooldown reduction percentage, newer ones a cooldown speed.
        if (STORMCALLER_ID.equals(identifier) && modifier.getValue() instanceof AbilityCooldownPercentAttribute percent) {
            // The old percentage is negated before CooldownSpeedMigration turns it into a speed,
            // after which both forms share toCrownOfTheStorm.
            return toCrownOfTheStorm(modifier, CooldownSpeedMigration.cooldownSpeedOf(-percent.getAmount()));
        }
        if (STORMCALLER_ID.equals(identifier) && modifier.getValue() instanceof AbilityCooldownSpeedAttribute speed) {
            return toCrownOfTheStorm(modifier, speed.getAmount());
        }

        if (FOCUSED_STORM_ID.equals(identifier) && modifier.getValue() instanceof AbilityAreaOfEffectPercentAttribute aoe) {
            // The amount may be stored negative, so its magnitude is used. Example: 0.7 is
            // position 0.5 and gives 0.45, while anything above 0.805 is legendary and clamps to
            // position 1, giving 0.8.
            return byTierPosition(modifier, Math.abs(aoe.getAmount()), List.of(FOCUSED_STORM), FOCUSED_STORM,
                    CROWN_OF_THE_STORM, CROWN_OF_THE_STORM_LEGENDARY,
                    ModGearAttributes.CROWN_OF_THE_STORM, CROWN_OF_THE_STORM_ID, GROUP_CROWN_OF_THE_STORM);
        }
        return modifier;
    }

    /** Whether {@code modifier} is one of the retired lines and not corrupted. */
    private static boolean isRetiredCardLine(VaultGearModifier<?> modifier, @Nullable RetiredLines rule) {
        // Corrupted lines are never treated as retired, so they survive both reading and card
        // filling.
        return rule != null && modifier.getModifierIdentifier() != null
                && rule.lines().contains(modifier.getModifierIdentifier())
                && !modifier.hasCategory(VaultGearModifier.AffixCategory.CORRUPTED);
    }

    /**
     * Returns the unique's rule only when its rework is later than the version being read; a null
     * key or no rule gives null.
     */
    @Nullable
    private static RetiredLines retiredLinesOnRead(@Nullable ResourceLocation uniqueKey, GearDataVersion readVersion) {
        RetiredLines rule = uniqueKey == null ? null : RETIRED_CARD_LINES.get(uniqueKey);
        return rule != null && rule.rework().reachesRead(readVersion) ? rule : null;
    }

    /**
     * The same lookup, but tested against the stamped card fill version instead of the gear data
     * version.
     */
    @Nullable
    private static RetiredLines retiredLinesOnFill(@Nullable ResourceLocation uniqueKey, int cardFillVersion) {
        RetiredLines rule = uniqueKey == null ? null : RETIRED_CARD_LINES.get(uniqueKey);
        return rule != null && rule.rework().reachesFill(cardFillVersion) ? rule : null;
    }

    /**
     * Returns the unique's fill only while the stamp is below that rework's fill version, so each
     * fill is applied once per item.
     */
    @Nullable
    private static CardFill cardFillOnFill(@Nullable ResourceLocation uniqueKey, int cardFillVersion) {
        CardFill fill = uniqueKey == null ? null : CARD_FILLS.get(uniqueKey);
        return fill != null && fill.rework().reachesFill(cardFillVersion) ? fill : null;
    }

    /** True for a non-legendary retired card line, which is dropped when the gear data is read. */
    public static boolean dropsOnRead(VaultGearModifier<?> modifier, @Nullable ResourceLocation uniqueKey,
                                      GearDataVersion readVersion) {
        // Legendary retired lines are kept on read; convert returns them unchanged, and
        // fillChangedUniqueCards later removes them and flags a pending greedy star.
        return isRetiredCardLine(modifier, retiredLinesOnRead(uniqueKey, readVersion))
                && !modifier.hasCategory(VaultGearModifier.AffixCategory.LEGENDARY);
    }

    /**
     * Brings an identified unique's card up to the current card fill version: drops retired lines,
     * moves and adds lines of the card fill, rolls missing modifier choices, then stamps the version.
     */
    public static void fillChangedUniqueCards(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // These early returns leave the item unstamped, so the check runs again on a later call:
        // no tag, a stamp already at 2 or more (getInt gives 0 when the tag is absent), or configs
        // not yet loaded.
        if (tag == null || tag.m_128451_(CARD_FILL_VERSION_TAG) >= CARD_FILL_VERSION || !ModConfigs.isInitialized()) {
            return;
        }
        int stampedCardFill = tag.m_128451_(CARD_FILL_VERSION_TAG);
        GearDataCache cache = GearDataCache.of(stack);
        // Unidentified or non-unique gear is also left unstamped, so it is picked up once it
        // becomes an identified unique.
        if (!GearMarks.isRealUnique(cache) || cache.getState() != VaultGearState.IDENTIFIED) {
            return;
        }
        // Without a key there is no config entry, and the retired lines and fill below resolve to
        // null too, so such an item is only stamped.
        ResourceLocation uniqueKey = GearDataCache.readVaultGear(stack)
                .getFirstValue(ModGearAttributes.UNIQUE_ITEM_KEY).orElse(null);
        Optional<UniqueGearConfig.Entry> entry = uniqueKey == null ? Optional.empty()
                : ModConfigs.UNIQUE_GEAR.getEntry(uniqueKey);
        RetiredLines retiredLines = retiredLinesOnFill(uniqueKey, stampedCardFill);
        CardFill fill = cardFillOnFill(uniqueKey, stampedCardFill);
        // Choices are rolled only for items stamped below 1 whose unique config lists choice
        // slots.
        boolean rollsChoices = CHOICE_ROLL_REWORK.reachesFill(stampedCardFill)
                && entry.map(unique -> !unique.getModifierChoices().isEmpty()).orElse(false);
        Optional<VaultGearTierConfig> uniqueConfig = VaultGearTierConfig.getUniqueConfig();
        // Without the unique tier config nothing can be rolled, so the item is left unstamped for
        // a later call.
        if (uniqueConfig.isEmpty()) {
            return;
        }
        // Nothing applies to this unique at its stamp, so only the stamp is written.
        if (retiredLines == null && fill == null && !rollsChoices) {
            markCardCurrent(stack);
            return;
        }
        VaultGearData data = VaultGearData.read(stack);
        // Retired lines go first, so the move, add and choice checks below see the card without
        // them.
        boolean lostLegendaryLine = dropRetiredLines(data, retiredLines);
        Random random = new Random();
        if (fill != null) {
            moveLines(data, fill);
            addMissingLines(data, fill, uniqueConfig.get(), random);
        }
        // Choices are rolled after the fill, so a line the fill just added already fills a choice
        // slot it belongs to.
        if (rollsChoices) {
            entry.ifPresent(unique -> rollMissingChoices(data, unique, uniqueConfig.get(), random));
        }
        data.write(stack);
        // Losing a legendary retired line flags a pending greedy star on the stack.
        if (lostLegendaryLine) {
            VaultGearLegendaryHelper.markGreedyStarPending(stack);
        }
        markCardCurrent(stack);
    }

    /**
     * Creates the tag when absent and writes the current fill version, so later fill calls return
     * at once.
     */
    public static void markCardCurrent(ItemStack stack) {
        stack.m_41784_().m_128405_(CARD_FILL_VERSION_TAG, CARD_FILL_VERSION);
    }

    /** Removes the retired lines; returns whether one of them was legendary. */
    private static boolean dropRetiredLines(VaultGearData data, @Nullable RetiredLines retiredLines) {
        // Every matching line is removed, not just the first; corrupted ones are kept because
        // isRetiredCardLine excludes them.
        if (retiredLines == null) {
            return false;
        }
        List<VaultGearModifier<?>> retired = data.getModifiersFulfilling(modifier -> isRetiredCardLine(modifier, retiredLines));
        retired.forEach(modifier -> data.removeModifier(modifier, true));
        return retired.stream().anyMatch(modifier -> modifier.hasCategory(VaultGearModifier.AffixCategory.LEGENDARY));
    }

    /** Moves the first non-corrupted line of each moved id that is not already in its target affix. */
    private static void moveLines(VaultGearData data, CardFill fill) {
        // At most one line per moved id is moved: the first non-corrupted one not already in the
        // target affix. A second run therefore finds nothing to move.
        fill.movedLines().forEach((identifier, target) -> data.getModifiersFulfilling(
                        modifier -> identifier.equals(modifier.getModifierIdentifier())
                                && !modifier.hasCategory(VaultGearModifier.AffixCategory.CORRUPTED))
                .stream()
                .filter(modifier -> !data.getModifiers(target).contains(modifier))
                .findFirst()
                .ifPresent(modifier -> data.moveModifier(modifier, target)));
    }

    private static void addMissingLines(VaultGearData data, CardFill fill, VaultGearTierConfig uniqueConfig, Random random) {
        // An id present in any affix is skipped, and a null roll from the config is dropped
        // silently, so the card can end up without that line.
        for (VaultGearModifier.AffixType type : CARD_FILL_ORDER) {
            for (ResourceLocation identifier : fill.addedLines().getOrDefault(type, List.of())) {
                if (!data.hasModifier(identifier)) {
                    VaultGearModifier<?> rolled = uniqueConfig.generateModifier(identifier, data.getItemLevel(), random);
                    if (rolled != null) {
                        data.addModifier(type, rolled, true);
                    }
                }
            }
        }
    }

    /** Rolls one option for every choice slot of which the card holds none. */
    private static void rollMissingChoices(VaultGearData data, UniqueGearConfig.Entry unique,
                                           VaultGearTierConfig uniqueConfig, Random random) {
        // A slot counts as filled when any one of its options is anywhere on the card; otherwise
        // GearRollHelper picks one option, which goes into the slot's affix type.
        unique.getModifierChoices().forEach((affix, choiceSlots) -> {
            for (List<ResourceLocation> oneOf : choiceSlots) {
                if (oneOf.stream().noneMatch(data::hasModifier)) {
                    GearRollHelper.rollOneOf(uniqueConfig, oneOf, data.getItemLevel(), random)
                            .ifPresent(rolled -> data.addModifier(affix.affixType(), rolled, true));
                }
            }
        });
    }

    /**
     * Unlike replacement, the new ability level line keeps the old group and rolled tier as well
     * as the time added and categories.
     */
    private static VaultGearModifier<?> withAbilityKey(VaultGearModifier<?> old, AbilityLevelAttribute levels,
                                                       String abilityKey, ResourceLocation identifier) {
        VaultGearModifier<AbilityLevelAttribute> converted = new VaultGearModifier<>(
                ModGearAttributes.ABILITY_LEVEL, new AbilityLevelAttribute(abilityKey, levels.getLevelChange()));
        converted.setModifierIdentifier(identifier);
        converted.setModifierGroup(old.getModifierGroup());
        converted.setRolledTier(old.getRolledTier());
        converted.setGameTimeAdded(old.getGameTimeAdded());
        converted.getCategories().addAll(old.getCategories());
        return converted;
    }

    /**
     * The converted modifier keeps the old line's game time added and categories.
     */
    static <T> VaultGearModifier<T> replacement(VaultGearModifier<?> old,
                                                VaultGearAttribute<T> attribute, final T value, ResourceLocation identifier,
                                                String group, int tier) {

        // Group and tier come from the arguments, not the old line; only the time added and the
        // categories, such as legendary or corrupted, carry over, which keeps later category
        // checks on the new line working.
        final VaultGearModifier<T> converted = new VaultGearModifier<>(attribute, value);
        converted.setModifierIdentifier(identifier);
        converted.setModifierGroup(group);
        converted.setRolledTier(tier);
        converted.setGameTimeAdded(old.getGameTimeAdded());
        converted.getCategories().addAll(old.getCategories());

        return converted;
    }

    /** Maps the old value's position in its tier onto the same position in the new range. */
    private static VaultGearModifier<?> byTierPosition(VaultGearModifier<?> old, float oldValue, List<Range> oldNormal,
                                                       Range oldLegendary, Range newNormal, Range newLegendary,
                                                       VaultGearAttribute<Float> attribute, ResourceLocation id,
                                                       String group) {

        // The last listed band is the highest normal one. A line is legendary when flagged so or
        // when its value passes that band's top plus slack. A flagged line is always placed on
        // oldLegendary, even if its value lies in a normal band, where it clamps to 0.
        Range lowestOld = oldNormal.get(oldNormal.size() - 1);
        boolean legendary = old.hasCategory(VaultGearModifier.AffixCategory.LEGENDARY) || !lowestOld.holds(oldValue);

        // For a non-legendary line the last band always holds the value, so the fallback is
        // reached only by values a filter miss cannot produce.
        Range oldBand = legendary ? oldLegendary : oldNormal.stream()
                .filter(band -> band.holds(oldValue)).findFirst().orElse(lowestOld);
        float value = (legendary ? newLegendary : newNormal).at(oldBand.positionOf(oldValue));
        // The result is rounded to two decimals; tier 1 marks a result on the legendary band.
        return replacement(old, attribute, roundTo(value, 100F), id, group, legendary ? LEGENDARY_TIER : NORMAL_TIER);
    }

    /**
     * Example: 0.12 is position 0.5 of 0.08 to 0.16 and gives stage 0.15 and burst 4.0. A value of
     * 0.2 is above 0.165, so it is legendary at position 0.6 and gives stage 0.23 and burst 6.4.
     */
    private static VaultGearModifier<?> toIskallium(VaultGearModifier<?> old, float relentless) {
        boolean legendary = old.hasCategory(VaultGearModifier.AffixCategory.LEGENDARY) || !RELENTLESS.holds(relentless);
        float position = legendary ? RELENTLESS_LEGENDARY.positionOf(relentless) : RELENTLESS.positionOf(relentless);
        float stage = (legendary ? ISKALLIUM_STAGE_LEGENDARY : ISKALLIUM_STAGE).at(position);
        float burst = (legendary ? ISKALLIUM_BURST_LEGENDARY : ISKALLIUM_BURST).at(position);

        Pair<Float, Float> value = Pair.of(roundTo(stage, 100F), roundTo(burst, 10F));
        return replacement(old, ModGearAttributes.ISKALLIUM, value, ISKALLIUM_ID, GROUP_ISKALLIUM,
                legendary ? LEGENDARY_TIER : NORMAL_TIER);
    }

    /**
     * Example: 9 is position 0.4 of 7 to 12 and gives 1.4; 3 is position 0.4 of the early band and
     * also gives 1.4; 14 is legendary at position 1 / 3 and gives 2.67.
     */
    private static VaultGearModifier<?> toPlagueBearer(VaultGearModifier<?> old, int entropic) {
        boolean legendary = old.hasCategory(VaultGearModifier.AffixCategory.LEGENDARY) || entropic >= ENTROPIC_LEGENDARY_LOW;
        float position = legendary ? ENTROPIC_LEGENDARY.positionOf(entropic)
                : entropic < ENTROPIC_LOW ? (ENTROPIC_EARLY.positionOf(entropic)) : ENTROPIC.positionOf(entropic);
        float damage = (legendary ? PLAGUE_LEGENDARY : PLAGUE).at(position);

        return replacement(old, ModGearAttributes.PLAGUE_BEARER, roundTo(damage, 100F), PLAGUE_BEARER_ID, GROUP_PLAGUE_BEARER,
                legendary ? LEGENDARY_TIER : NORMAL_TIER);
    }

    /**
     * Example: a chance of 0.75 is position 0.5 and gives 1.25, or 1.63 when the line is
     * legendary.
     */
    private static VaultGearModifier<?> toJestersCoin(VaultGearModifier<?> old, float chance) {
        boolean legendary = old.hasCategory(VaultGearModifier.AffixCategory.LEGENDARY);

        float heads = (legendary ? JESTERS_COIN_LEGENDARY : JESTERS_COIN).at(JESTERS_LUCK.positionOf(chance));
        return replacement(old, ModGearAttributes.JESTERS_COIN, roundTo(heads, 100F), JESTERS_COIN_ID,
                GROUP_JESTERS_COIN, legendary ? LEGENDARY_TIER : NORMAL_TIER);
    }

    /**
     * From item level 51 the wide band is used and tier 1 is written, even for a line that was not
     * legendary. Example: a reduction of 0.75 is position 1 and gives 0.26, or 0.42 from level 51.
     */
    private static VaultGearModifier<?> toHealingEfficiency(VaultGearModifier<?> old, float reduction, int ilvl) {
        boolean wide = ilvl >= HEALING_EFFICIENCY_WIDE_TIER_LEVEL;
        Range range = wide ? HEALING_EFFICIENCY_WIDE : HEALING_EFFICIENCY;
        return replacement(old, ModGearAttributes.HEALING_EFFECTIVENESS,
                roundTo(range.at(SWIFT_MENDING.positionOf(reduction)), 100F),
                HEALING_EFFICIENCY_ID, GROUP_HEALING_EFFICIENCY, wide ? LEGENDARY_TIER : NORMAL_TIER);
    }

    /**
     * Example: at item level 60, 0.115 is position 0.5 of 0.03 to 0.2 and gives area 0.06 and mana
     * 0.2. At level 40, 0.15 passes 0.115 and is legendary; it clamps to position 0 of 0.21 to
     * 0.32, giving area 0.09 and mana 0.31.
     */
    private static VaultGearModifier<?> toGlassCannon(VaultGearModifier<?> old, float plateArea, int ilvl) {
        Range oldNormal = ilvl >= AREA_OF_EFFECT_WIDE_TIER_LEVEL ? PLATE_AREA_WIDE : PLATE_AREA;
        boolean legendary = old.hasCategory(VaultGearModifier.AffixCategory.LEGENDARY) || !oldNormal.holds(plateArea);
        float position = legendary ? PLATE_AREA_LEGENDARY.positionOf(plateArea) : oldNormal.positionOf(plateArea);

        float area = (legendary ? GLASS_CANNON_AREA_LEGENDARY : GLASS_CANNON_AREA).at(position);
        float mana = (legendary ? GLASS_CANNON_MANA_LEGENDARY : GLASS_CANNON_MANA).at(position);

        Pair<Float, Float> value = Pair.of(roundTo(area, 100F), roundTo(mana, 100F));
        return replacement(old, ModGearAttributes.GLASS_CANNON, value, GLASS_CANNON_ID, GROUP_GLASS_CANNON,
                legendary ? LEGENDARY_TIER : NORMAL_TIER);
    }

    /**
     * Rebuilds the old line as Whiplash from the unique config's tier at the item level (or its
     * legendary tier), at the given roll position. A {@code keptChains} value is used as is instead.
     * Returns the old line when no fitting tier or value exists.
     */
    private static VaultGearModifier<?> toWhiplash(VaultGearModifier<?> old, int ilvl, boolean legendary,
                                                   float position, @Nullable Integer keptChains) {

        // Whiplash tiers come from the unique config. With configs not loaded, no Whiplash group,
        // or no tier for the level, the old line comes back unchanged. Legendary rebuilds take the
        // first tier whose minimum level is at least 101.
        Optional<VaultGearTierConfig.ModifierTierGroup> group = !ModConfigs.isInitialized() ? Optional.empty() : VaultGearTierConfig
                .getUniqueConfig().map(config -> config.getTierGroup(WHIPLASH_ID));
        Optional<VaultGearTierConfig.ModifierTier<?>> tier = group.flatMap(tiers -> legendary
                ? tiers.stream().filter(candidate -> candidate.getMinLevel() >= 101).findFirst()
                : GearRollQuality.normalTiersAt(tiers, ilvl).stream().findFirst());

        if (group.isEmpty() || tier.isEmpty()) {
            return old;
        }

        // A kept chain count bypasses the roll position entirely; otherwise GearRollQuality picks
        // the value at that position within the tier, and an empty result again keeps the old
        // line.
        Optional<Object> value = keptChains != null ? Optional.of(keptChains) : GearRollQuality.valueAtQuality(tier.get().getModifierConfiguration(), position);
        if (value.isEmpty()) {
            return old;
        }
        return GearRollQuality.rebuild(old, group.get(), tier.get(), value.get());
    }

    /**
     * Only the chance changes: its place on 0.2 to 0.4 maps onto the new band, so 0.4 gives 0.2,
     * or 0.3 when legendary. The identifier and group come from the old line.
     */
    private static VaultGearModifier<?> toLowerSeekersSight(VaultGearModifier<?> old, AbilityCastOnLootAttribute cast) {
        boolean legendary = old.hasCategory(VaultGearModifier.AffixCategory.LEGENDARY);
        boolean tool = old.getModifierIdentifier() == null;
        float chance = (legendary ? SEEKERS_SIGHT_LEGENDARY : SEEKERS_SIGHT).at(SEEKERS_SIGHT_OLD.positionOf(cast.getChance()));
        AbilityCastOnLootAttribute value = new AbilityCastOnLootAttribute(cast.getTileGroupId(), cast.getDisplayName(),
                cast.getAbilityId(), roundTo(chance, 100F), cast.getLevel());

        // Lines without an identifier keep their rolled tier.
        return replacement(old, ModGearAttributes.ABILITY_CAST_ON_LOOT, value, old.getModifierIdentifier(),
                old.getModifierGroup(), tool ? old.getRolledTier() : (legendary ? LEGENDARY_TIER : NORMAL_TIER));
    }

    /**
     * Stormcaller's single band is used for both normal and legendary reads. Example: speed 3.125
     * is position 0.5 and gives 0.45; a line flagged legendary at 3.75 is position 1 of the
     * legendary band and gives 0.8.
     */
    private static VaultGearModifier<?> toCrownOfTheStorm(VaultGearModifier<?> stormcaller, float speed) {
        return byTierPosition(stormcaller, speed, List.of(STORMCALLER), STORMCALLER, CROWN_OF_THE_STORM,
                CROWN_OF_THE_STORM_LEGENDARY, ModGearAttributes.CROWN_OF_THE_STORM, CROWN_OF_THE_STORM_ID,
                GROUP_CROWN_OF_THE_STORM);
    }

    /**
     * Rounds half up to the nearest step of 1 / stepsPerUnit: 0.894 with 100 steps becomes 0.89,
     * and 6.44 with 10 steps becomes 6.4. Math.round on a float returns an int, which is divided
     * back as a float.
     */
    private static float roundTo(float value, float stepsPerUnit) {
        return Math.round(value * stepsPerUnit) / stepsPerUnit;
    }
}
