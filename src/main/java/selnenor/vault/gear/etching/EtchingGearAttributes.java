/*
 * Builds each etching attribute at class initialization through a small set of factories that pick
 * the value type, the config generator and, for plain numbers, a comparator. Every factory funnels
 * into attr, which gives the attribute its id and reader and appends it to a shared list. When the
 * mod event bus fires the attribute registry event, registerAttributes hands that list to the
 * registry. Compound values use pairType or the local throupleType, whose seven functions keep the
 * three parts in a fixed order across buffers, network, JSON and NBT.
 */
package selnenor.vault.gear.etching;

import com.google.gson.JsonObject;
import com.mojang.datafixers.util.Pair;

import selnenor.vault.VaultMod;
import selnenor.vault.gear.attribute.VaultGearAttribute;
import selnenor.vault.gear.attribute.config.BooleanFlagGenerator;
import selnenor.vault.gear.attribute.config.ConfigurableAttributeGenerator;
import selnenor.vault.gear.attribute.config.FloatAttributeGenerator;
import selnenor.vault.gear.attribute.config.IdentityObjectGenerator;
import selnenor.vault.gear.attribute.config.IntegerAttributeGenerator;
import selnenor.vault.gear.attribute.config.PairAttributeGenerator;
import selnenor.vault.gear.attribute.config.ThroupleAttributeGenerator;
import selnenor.vault.gear.attribute.type.VaultGearAttributeType;
import selnenor.vault.gear.comparator.VaultGearAttributeComparator;
import selnenor.vault.gear.reader.VaultGearModifierReader;
import selnenor.vault.util.Throuple;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.event.RegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The etching attributes: one per etching, registered under {@code the_vault:etching_<field name
 * in lower case>} (EtchingMigration.isEtchingAttribute knows them by that prefix). They are rolled
 * as implicit modifiers of etched gear from the ranges in the etching config, read back through
 * EtchingHelper, and shown by EtchingTooltipLines from the etching's description, so their readers
 * show nothing. Values are shares (floats), counts or levels (integers), pairs, and effect rolls
 * kept as Throuples of effect id, chance or duration, and duration or stacks.
 */
@Mod.EventBusSubscriber(modid = VaultMod.MOD_ID, bus = Mod.EventBusSubscriber.Bus.MOD)
public class EtchingGearAttributes {
    /**
     * Must stay declared above the attribute fields: static initializers run top to bottom, and
     * each field's factory call adds to this list, which would still be null if it were declared
     * later.
     */
    private static final List<VaultGearAttribute<?>> ATTRIBUTES = new ArrayList<>();

    /**
     * Integer etchings get the int type, integer generator and int comparator; the flag, pair and
     * triple etchings below get no comparator.
     */
    public static final VaultGearAttribute<Integer> ARCANE_PIERCE = integer("etching_arcane_pierce");
    /**
     * Float etchings go through decimal: float type, float generator and float comparator.
     */
    public static final VaultGearAttribute<Float> ARCANE_RAIL_KILL_COOLDOWN = decimal("etching_arcane_rail_kill_cooldown");
    public static final VaultGearAttribute<Float> ARCANE_RAIL_SIZE = decimal("etching_arcane_rail_size");
    public static final VaultGearAttribute<Float> ARCANE_RAMP = decimal("etching_arcane_ramp");
    public static final VaultGearAttribute<Integer> BLOCKING_MANA = integer("etching_blocking_mana");
    public static final VaultGearAttribute<Float> CALL_TO_ARMS = decimal("etching_call_to_arms");
    public static final VaultGearAttribute<Integer> CASCADING_CHAOS_CUBE = integer("etching_cascading_chaos_cube");
    public static final VaultGearAttribute<Float> CHARGED_BOLTS_REPEAT = decimal("etching_charged_bolts_repeat");
    /**
     * The two keys name the pair's halves in the etching config; hitShare is the first value of
     * the pair, abilityHitShare the second.
     */
    public static final VaultGearAttribute<Pair<Float, Float>> CLOUDED = floatPair("etching_clouded", "hitShare", "abilityHitShare");
    public static final VaultGearAttribute<Float> CLOUD_PROC_CHANCE = decimal("etching_cloud_proc_chance");
    public static final VaultGearAttribute<Float> CLOUD_ZONE_DAMAGE = decimal("etching_cloud_zone_damage");
    public static final VaultGearAttribute<Float> COUNTERSTRIKE = decimal("etching_counterstrike");
    public static final VaultGearAttribute<Float> CURSE_VULNERABLE = decimal("etching_curse_vulnerable");
    public static final VaultGearAttribute<Float> DECOY_BURST = decimal("etching_decoy_burst");
    public static final VaultGearAttribute<Float> EARTHQUAKE_CHEST_LOOT = decimal("etching_earthquake_chest_loot");
    public static final VaultGearAttribute<Float> EARTHQUAKE_RECAST_DELAY = decimal("etching_earthquake_recast_delay");
    public static final VaultGearAttribute<Float> EMBER_ORBIT = decimal("etching_ember_orbit");
    public static final VaultGearAttribute<Float> FEAR_DAMAGE = decimal("etching_fear_damage");
    public static final VaultGearAttribute<Float> FIRESHOT_STREAK = decimal("etching_fireshot_streak");
    public static final VaultGearAttribute<Float> FOCUSED_SHAKE = decimal("etching_focused_shake");
    public static final VaultGearAttribute<Float> GHOST_WALK_OPENER = decimal("etching_ghost_walk_opener");
    /**
     * Config keys percentAD then range, in that order inside the pair.
     */
    public static final VaultGearAttribute<Pair<Float, Float>> GLACIAL_SHATTER_EXPLOSION = floatPair("etching_glacial_shatter_explosion", "percentAD", "range");
    public static final VaultGearAttribute<Float> GOLEM_STACKS = decimal("etching_golem_stacks");
    public static final VaultGearAttribute<Integer> GROUND_ZERO = integer("etching_ground_zero");
    public static final VaultGearAttribute<Float> HEALING_CLOUD_GUARD = decimal("etching_healing_cloud_guard");
    public static final VaultGearAttribute<Float> HIT_CAP_PROTECTION = decimal("etching_hit_cap_protection");
    public static final VaultGearAttribute<Float> HIT_SPREAD = decimal("etching_hit_spread");
    /**
     * Value order is effect id, chance, duration; STONE_FALL_STUN below uses a different order, so
     * check the factory before reading the parts.
     */
    public static final VaultGearAttribute<Throuple<String, Float, Integer>> ICE_BOLT_EFFECT_ETCHING = effectChance("etching_ice_bolt_effect_etching");
    public static final VaultGearAttribute<Float> ICE_BOLT_LUCKY_SHARE = decimal("etching_ice_bolt_lucky_share");
    public static final VaultGearAttribute<Integer> ICE_BOLT_MULTICAST = integer("etching_ice_bolt_multicast");
    public static final VaultGearAttribute<Integer> ICE_BOLT_PIERCE = integer("etching_ice_bolt_pierce");
    /**
     * A flag whose only value is the boolean, with no comparator.
     */
    public static final VaultGearAttribute<Boolean> LANDMINE_SPAWN = flag("etching_landmine_spawn");
    public static final VaultGearAttribute<Float> LAUNCH_PAD = decimal("etching_launch_pad");
    /**
     * Share first, then ticks as an int, under the fixed config keys share and ticks.
     */
    public static final VaultGearAttribute<Pair<Float, Integer>> LIFE_TAP_LUCKY_HIT = floatIntPair("etching_life_tap_lucky_hit");
    public static final VaultGearAttribute<Float> LIGHTNING_ORB_KILL_COOLDOWN = decimal("etching_lightning_orb_kill_cooldown");
    public static final VaultGearAttribute<Float> LIGHTNING_ORB_SIZE = decimal("etching_lightning_orb_size");
    public static final VaultGearAttribute<Float> LIGHTNING_ORB_TRIPLE_DAMAGE = decimal("etching_lightning_orb_triple_damage");
    public static final VaultGearAttribute<Float> LIGHTNING_STRIKE_DELAY = decimal("etching_lightning_strike_delay");
    public static final VaultGearAttribute<Float> LUCKY_COOLDOWN_RESET_PERCENT = decimal("etching_lucky_cooldown_reset_percent");
    public static final VaultGearAttribute<Float> LUCKY_HIT_DAMAGE = decimal("etching_lucky_hit_damage");
    public static final VaultGearAttribute<Pair<Float, Float>> LUCKY_LOW_HEALTH = floatPair("etching_lucky_low_health", "share", "belowHealth");
    /**
     * Effect id, duration, stacks; STORM_ARROW_BLIZZARD_EFFECT and TOTEM_PLAYER_DAMAGE_EFFECT use
     * the same factory and layout.
     */
    public static final VaultGearAttribute<Throuple<String, Integer, Integer>> LUCKY_VULNERABLE = effectStacks("etching_lucky_vulnerable");
    public static final VaultGearAttribute<Float> MANA_BARRIER_AP_DAMAGE = decimal("etching_mana_barrier_ap_damage");
    public static final VaultGearAttribute<Integer> METEOR_CAGE = integer("etching_meteor_cage");
    public static final VaultGearAttribute<Float> METEOR_SCORCHED_EARTH = decimal("etching_meteor_scorched_earth");
    public static final VaultGearAttribute<Float> METEOR_SHOWER = decimal("etching_meteor_shower");
    public static final VaultGearAttribute<Float> MINEFIELD = decimal("etching_minefield");
    public static final VaultGearAttribute<Integer> MINION_COUNT = integer("etching_minion_count");
    public static final VaultGearAttribute<Float> MINION_DAMAGE = decimal("etching_minion_damage");
    public static final VaultGearAttribute<Float> ONE_WITH_THE_STORM = decimal("etching_one_with_the_storm");
    public static final VaultGearAttribute<Float> ORB_REBOUND = decimal("etching_orb_rebound");
    public static final VaultGearAttribute<Float> ORB_STATIC_FIELD = decimal("etching_orb_static_field");
    public static final VaultGearAttribute<Float> POISON_CLOUD_DAMAGE = decimal("etching_poison_cloud_damage");
    public static final VaultGearAttribute<Float> PRISM_ANCHOR_DAMAGE = decimal("etching_prism_anchor_damage");
    public static final VaultGearAttribute<Float> PRISM_SPLIT_DAMAGE = decimal("etching_prism_split_damage");
    public static final VaultGearAttribute<Integer> RAIL_PIERCE = integer("etching_rail_pierce");
    public static final VaultGearAttribute<Float> RAIL_RESONANCE = decimal("etching_rail_resonance");
    public static final VaultGearAttribute<Float> RAIL_STREAK = decimal("etching_rail_streak");
    public static final VaultGearAttribute<Float> RAMPAGE_DAMAGE = decimal("etching_rampage_damage");
    public static final VaultGearAttribute<Float> RAMPAGE_LUCKY_HIT = decimal("etching_rampage_lucky_hit");
    public static final VaultGearAttribute<Float> RIFT_SIPHON = decimal("etching_rift_siphon");
    public static final VaultGearAttribute<Float> SHELL_THORNS = decimal("etching_shell_thorns");
    public static final VaultGearAttribute<Float> SPENDTHRIFT = decimal("etching_spendthrift");
    /**
     * Ability key and cast level, kept under the config keys ability and level.
     */
    public static final VaultGearAttribute<Pair<String, Integer>> SPIRIT_WALK_ABILITY = abilityLevel("etching_spirit_walk_ability");
    public static final VaultGearAttribute<Float> STATIC_BLOOM = decimal("etching_static_bloom");
    public static final VaultGearAttribute<Integer> STICKY_VULNERABLE = integer("etching_sticky_vulnerable");
    /** The chance to stun, the stun's duration and the effect id to stun with (empty for the plain stun). */
    public static final VaultGearAttribute<Throuple<Float, Integer, String>> STONE_FALL_STUN = chanceDurationEffect("etching_stone_fall_stun");
    public static final VaultGearAttribute<Float> STORMBREAKER = decimal("etching_stormbreaker");
    public static final VaultGearAttribute<Throuple<String, Integer, Integer>> STORM_ARROW_BLIZZARD_EFFECT = effectStacks("etching_storm_arrow_blizzard_effect");
    public static final VaultGearAttribute<Float> STORM_ARROW_RATE = decimal("etching_storm_arrow_rate");
    public static final VaultGearAttribute<Float> SWORD_DEEP_WOUNDS = decimal("etching_sword_deep_wounds");
    public static final VaultGearAttribute<Float> TOTEM_DURATION = decimal("etching_totem_duration");
    public static final VaultGearAttribute<Throuple<String, Integer, Integer>> TOTEM_PLAYER_DAMAGE_EFFECT = effectStacks("etching_totem_player_damage_effect");
    public static final VaultGearAttribute<Float> TOXIC_VIAL_CATALYST = decimal("etching_toxic_vial_catalyst");
    public static final VaultGearAttribute<Integer> TOXIC_VIAL_LEVITATION = integer("etching_toxic_vial_levitation");
    public static final VaultGearAttribute<Integer> TREMOR_VULNERABLE = integer("etching_tremor_vulnerable");
    public static final VaultGearAttribute<Float> UNLUCKY = decimal("etching_unlucky");

    private static <T> VaultGearAttribute<T> attr(String name, VaultGearAttributeType<T> type, ConfigurableAttributeGenerator<T, ?> generator,
                                                  VaultGearAttributeComparator<T> comparator) {
        // VaultMod.id turns the name into the attribute's id; the comparator is null for every
        // factory below that passes none. Each call appends once, so a name built twice would be
        // listed and registered twice.
        VaultGearAttribute<T> attribute = new VaultGearAttribute<>(VaultMod.id(name), type, generator, VaultGearModifierReader.none(), comparator);
        ATTRIBUTES.add(attribute);
        return attribute;
    }

    /** A share or multiplier, e.g. 0.25 for a quarter of the hit. */
    private static VaultGearAttribute<Float> decimal(String name) {
        // Type, generator and comparator all work on Float, which the generic signature of attr
        // enforces.
        return attr(name, VaultGearAttributeType.floatType(), new FloatAttributeGenerator(), VaultGearAttributeComparator.floatComparator());
    }

    /** A count, a level or a number of ticks/seconds. */
    private static VaultGearAttribute<Integer> integer(String name) {
        // The same pattern on Integer: int type, integer generator, int comparator.
        return attr(name, VaultGearAttributeType.intType(), new IntegerAttributeGenerator(), VaultGearAttributeComparator.intComparator());
    }

    /** An etching that only needs to be worn. */
    private static VaultGearAttribute<Boolean> flag(String name) {
        // Null comparator: booleans get no ordering here.
        return attr(name, VaultGearAttributeType.booleanType(), new BooleanFlagGenerator(), null);
    }

    /** Two numbers, written in the etching config under the given keys. */
    private static VaultGearAttribute<Pair<Float, Float>> floatPair(String name, String firstKey, String secondKey) {
        // Each half has its own float generator; firstKey and secondKey are handed to the pair
        // generator with them.
        return attr(name, VaultGearAttributeType.pairType(VaultGearAttributeType.floatType(), VaultGearAttributeType.floatType()),
                new PairAttributeGenerator<>(new FloatAttributeGenerator(), new FloatAttributeGenerator(), firstKey, secondKey), null);
    }

    /** A share or chance with a duration in ticks. */
    private static VaultGearAttribute<Pair<Float, Integer>> floatIntPair(String name) {
        // Float half then int half, with the keys share and ticks fixed here.
        return attr(name, VaultGearAttributeType.pairType(VaultGearAttributeType.floatType(), VaultGearAttributeType.intType()),
                new PairAttributeGenerator<>(new FloatAttributeGenerator(), new IntegerAttributeGenerator(), "share", "ticks"), null);
    }

    /** A chance, a duration and an effect id. */
    private static VaultGearAttribute<Throuple<Float, Integer, String>> chanceDurationEffect(String name) {
        // Type parts and generators line up position by position: float chance, int duration, then
        // a String effect id through IdentityObjectGenerator.
        return attr(name, throupleType(VaultGearAttributeType.floatType(), VaultGearAttributeType.intType(), VaultGearAttributeType.stringType()),
                new ThroupleAttributeGenerator<>(new FloatAttributeGenerator(), new IntegerAttributeGenerator(), new IdentityObjectGenerator<>(String.class)), null);
    }

    /** An ability key with the level it is cast at. */
    private static VaultGearAttribute<Pair<String, Integer>> abilityLevel(String name) {
        // String ability key first, int level second, under the keys ability and level.
        return attr(name, VaultGearAttributeType.pairType(VaultGearAttributeType.stringType(), VaultGearAttributeType.intType()),
                new PairAttributeGenerator<>(new IdentityObjectGenerator<>(String.class), new IntegerAttributeGenerator(), "ability", "level"), null);
    }

    /** An effect id, the chance to apply it and its duration in ticks. */
    private static VaultGearAttribute<Throuple<String, Float, Integer>> effectChance(String name) {
        // Type parts and generators line up position by position: String, float, int.
        return attr(name, throupleType(VaultGearAttributeType.stringType(), VaultGearAttributeType.floatType(), VaultGearAttributeType.intType()),
                new ThroupleAttributeGenerator<>(new IdentityObjectGenerator<>(String.class), new FloatAttributeGenerator(), new IntegerAttributeGenerator()), null);
    }

    /** An effect id, its duration in ticks and its stacks (the level these etchings are ranked by). */
    private static VaultGearAttribute<Throuple<String, Integer, Integer>> effectStacks(String name) {
        // A String then two ints; the second int is the stacks value.
        return attr(name, throupleType(VaultGearAttributeType.stringType(), VaultGearAttributeType.intType(), VaultGearAttributeType.intType()),
                new ThroupleAttributeGenerator<>(new IdentityObjectGenerator<>(String.class), new IntegerAttributeGenerator(), new IntegerAttributeGenerator()), null);
    }

    /** Three values written one after the other, like VaultGearAttributeType.pairType. */
    private static <A, B, C> VaultGearAttributeType<Throuple<A, B, C>> throupleType(VaultGearAttributeType<A> first, VaultGearAttributeType<B> second,
                                                                                   VaultGearAttributeType<C> third) {
        // The seven functions are, in order: buffer write, buffer read, network write, network
        // read, JSON serialize, NBT read and NBT write. Each buffer pair handles first, second,
        // third in the same order, so each reader must consume parts exactly as its writer
        // produced them.
        return VaultGearAttributeType.of((buf, value) -> {
                    first.writeValue(buf, value.getFirst());
                    second.writeValue(buf, value.getSecond());
                    third.writeValue(buf, value.getThird());
                }, buf -> {
                    // The locals make the read order explicit; swapping two reads would misread
                    // every part after the first.
                    A a = first.readValue(buf);
                    B b = second.readValue(buf);
                    return Throuple.of(a, b, third.readValue(buf));
                }, (buf, value) -> {
                    first.netWrite(buf, value.getFirst());
                    second.netWrite(buf, value.getSecond());
                    third.netWrite(buf, value.getThird());
                }, buf -> {
                    A a = first.netRead(buf);
                    B b = second.netRead(buf);
                    return Throuple.of(a, b, third.netRead(buf));
                }, value -> {
                    // JSON keys first, second and third hold each part's own serialized form.
                    JsonObject object = new JsonObject();
                    object.add("first", first.serialize(value.getFirst()));
                    object.add("second", second.serialize(value.getSecond()));
                    object.add("third", third.serialize(value.getThird()));
                    return object;
                }, tag -> {
                    // The cast assumes an NBT compound, as the writer below produces; any other
                    // tag type throws ClassCastException.
                    CompoundTag nbt = (CompoundTag) tag;
                    // Parts are looked up by key, so their order does not matter here, unlike in
                    // the buffers.
                    return Throuple.of(first.nbtRead(nbt.m_128423_("first")), second.nbtRead(nbt.m_128423_("second")),
                            third.nbtRead(nbt.m_128423_("third")));
                }, value -> {
                    // Stored under the same three keys the NBT reader expects; renaming a key on
                    // one side only would stop saved values from loading.
                    CompoundTag nbt = new CompoundTag();
                    nbt.m_128365_("first", first.nbtWrite(value.getFirst()));
                    nbt.m_128365_("second", second.nbtWrite(value.getSecond()));
                    nbt.m_128365_("third", third.nbtWrite(value.getThird()));
                    return nbt;
                });
    }

    @SubscribeEvent
    public static void registerAttributes(RegistryEvent.Register<VaultGearAttribute<?>> event) {
        // Registration follows list order, which is the field declaration order above.
        for (VaultGearAttribute<?> attribute : ATTRIBUTES) {
            event.getRegistry().register(attribute);
        }
    }
}
