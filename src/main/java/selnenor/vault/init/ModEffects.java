/*
 * Creates every mob effect as a static field and passes each through register, which appends it to
 * a list in declaration order. The Forge mod-bus registry event later hands that whole list to the
 * game registry. Some effects are plain BasicEffect instances, some carry an attribute modifier
 * set through m_19472_, and others are subclasses with their own behavior. Once all the fields
 * exist, three immutable sets group them for client syncing and HUD timing, and a map pairs ten
 * vanilla effects with their counterparts for ownVersionOf. Field order matters, because each
 * initializer can only use the fields declared above it.
 */
package selnenor.vault.init;

import selnenor.vault.effect.AbsorptionEffect;
import selnenor.vault.effect.ManaRegenEffect;
import selnenor.vault.VaultMod;
import selnenor.vault.effect.BasicEffect;
import selnenor.vault.effect.ChampionAuraEffect;
import selnenor.vault.effect.DigSpeedEffect;
import selnenor.vault.effect.FireResistanceEffect;
import selnenor.vault.effect.GlacialShatterEffect;
import selnenor.vault.effect.GreviousWoundEffect;
import selnenor.vault.effect.GrowEffect;
import selnenor.vault.effect.InfiniteDurationEffect;
import selnenor.vault.effect.InstantDamageEffect;
import selnenor.vault.effect.JumpBoostEffect;
import selnenor.vault.effect.PeriodicEffect;
import selnenor.vault.effect.PoisonEffect;
import selnenor.vault.effect.PurifyingAuraEffect;
import selnenor.vault.effect.PvPProtectionEffect;
import selnenor.vault.effect.PyreticEffect;
import selnenor.vault.effect.ShrinkEffect;
import selnenor.vault.effect.VulnerableEffect;
import selnenor.vault.entity.champion.ChampionAura;
import selnenor.vault.event.EtchingEvents;
import selnenor.vault.gear.unique.GlassCannon;
import selnenor.vault.skill.ability.LaunchGravity;
import selnenor.vault.skill.ability.effect.BlastWaveAbility;
import selnenor.vault.skill.ability.effect.GhostWalkAbility;
import selnenor.vault.skill.ability.effect.GhostWalkSpiritAbility;
import selnenor.vault.skill.ability.effect.RampageBerserkerAbility;
import selnenor.vault.skill.ability.effect.RampageBloodlustAbility;
import selnenor.vault.skill.ability.effect.RampageInstinctAbility;
import selnenor.vault.skill.ability.effect.StonefallAbility;
import selnenor.vault.util.PlayerBerserkHelper;
import selnenor.vault.util.PlayerRelentlessStrikeHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.RegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Every mob effect of the mod, each under the id made of its field name in lower case. The sets
 * at the end say which effects the client must hear about (on other players, on mobs) and which
 * never blink when about to run out; ownVersionOf gives the mod's own version of a vanilla effect.
 */
@Mod.EventBusSubscriber(modid = VaultMod.MOD_ID, bus = Mod.EventBusSubscriber.Bus.MOD)
public class ModEffects {
    /**
     * Must stay the first field. The initializers below call register while the class loads, top
     * to bottom; if this list were declared after them it would still be null, and the first
     * register call would throw NullPointerException.
     */
    private static final List<MobEffect> EFFECTS = new ArrayList<>();

    /** The id of the max health modifier CORRUPTION puts on its target; the health bars look it up. */
    public static final UUID CORRUPTION_HEALTH_MODIFIER_ID = UUID.fromString("3e0d98c2-71b7-5cc2-994a-8e3eb1cfef81");

    public static final MobEffect ABSORPTION = register(new AbsorptionEffect(id("absorption"), 0x2552A5));
    /**
     * Declared with its own subtype, as are PVP_PROTECTION, the three rampage effects and
     * SMITE_BLAST_WAVE. Because register's generic return keeps that type, readers of these fields
     * get the subtype without a cast.
     */
    public static final InfiniteDurationEffect ANGEL = register(new InfiniteDurationEffect(MobEffectCategory.BENEFICIAL, 0xFFF6B5, id("angel")));
    public static final MobEffect ARCHON_BURNOUT = register(new BasicEffect(MobEffectCategory.HARMFUL, 0x7A4BFF, id("archon_burnout")));
    public static final MobEffect ARMOR_SHATTERING = register(new BasicEffect(MobEffectCategory.HARMFUL, 0x9C9C9C, id("armor_shattering")));
    public static final MobEffect BATTLE_CRY = register(new BasicEffect(MobEffectCategory.BENEFICIAL, 0xD9452B, id("battle_cry")));
    public static final MobEffect BERSERK = register(new PlayerBerserkHelper.BerserkEffect(0xB3001B, id("berserk")));
    public static final MobEffect BLEED = register(new BasicEffect(MobEffectCategory.HARMFUL, 0x8A0303, id("bleed")));
    public static final MobEffect BONE_STORM = register(new BasicEffect(MobEffectCategory.BENEFICIAL, 0xE8E2C8, id("bone_storm")));
    public static final MobEffect BURNING = register(new BasicEffect(MobEffectCategory.HARMFUL, 0xFF6A00, id("burning")));
    public static final MobEffect CHALLENGE_ROOM_CURSE = register(new BasicEffect(MobEffectCategory.HARMFUL, 0x4B0F5C, id("challenge_room_curse")));
    public static final MobEffect CHAMPION_AEGIS = register(new ChampionAuraEffect(id("champion_aegis"), MobEffectCategory.BENEFICIAL, 0x7FA8D9));
    public static final MobEffect CHAMPION_BLAST_WAVE = register(new ChampionAuraEffect(id("champion_blast_wave"), MobEffectCategory.HARMFUL, 0xFF8A1F));
    /**
     * The amount comes from a supplier, so the config share is read each time the supplier is
     * called rather than once at class load. It is negated: a share of 0.2 hands -0.2 to
     * changingMoveSpeed, while CHAMPION_SPEED passes its own share unchanged, for example +0.2.
     */
    public static final MobEffect CHAMPION_CHILLING = register(ChampionAuraEffect.changingMoveSpeed(id("champion_chilling"), MobEffectCategory.HARMFUL, 0x62CBF2, "a8b49051-7435-5d7e-8303-77c85f3c467f", () -> -ModConfigs.CHAMPIONS.aura(ChampionAura.CHILLING).getShare()));
    public static final MobEffect CHAMPION_DAMAGE = register(new ChampionAuraEffect(id("champion_damage"), MobEffectCategory.BENEFICIAL, 0xE0301F));
    public static final MobEffect CHAMPION_ETHEREAL = register(new ChampionAuraEffect(id("champion_ethereal"), MobEffectCategory.BENEFICIAL, 0xCFEFFF));
    public static final MobEffect CHAMPION_GRIEVOUS = register(new GreviousWoundEffect(MobEffectCategory.HARMFUL, 0x5C0A0A, id("champion_grievous")));
    public static final MobEffect CHAMPION_MANA_STEAL = register(new ChampionAuraEffect(id("champion_mana_steal"), MobEffectCategory.HARMFUL, 0x3B5BFF));
    public static final MobEffect CHAMPION_POISONOUS = register(new ChampionAuraEffect(id("champion_poisonous"), MobEffectCategory.HARMFUL, 0x8FE33A));
    public static final MobEffect CHAMPION_REFLECT = register(new ChampionAuraEffect(id("champion_reflect"), MobEffectCategory.BENEFICIAL, 0xB05CF2));
    public static final MobEffect CHAMPION_SPEED = register(ChampionAuraEffect.changingMoveSpeed(id("champion_speed"), MobEffectCategory.BENEFICIAL, 0xFFF07A, "a4924840-6b0a-5109-98ab-7f375375e147", () -> ModConfigs.CHAMPIONS.aura(ChampionAura.SPEED).getShare()));
    /**
     * m_19472_ receives an attribute, a fixed UUID string, an amount and an operation; each effect
     * passes its own UUID string. As a MULTIPLY_TOTAL amount, -0.1 gives a factor of 1 + (-0.1) =
     * 0.9 on the total.
     */
    public static final MobEffect CHILLED = register(new BasicEffect(MobEffectCategory.HARMFUL, 0x9ADCF5, id("chilled")).m_19472_(Attributes.f_22279_, "bb1b0418-b02f-5cd5-a41d-119ae79c7b64", -0.1D, AttributeModifier.Operation.MULTIPLY_TOTAL));
    /**
     * Reuses the public constant instead of a literal, so this modifier's UUID always matches
     * CORRUPTION_HEALTH_MODIFIER_ID. ADDITION adds the amount directly, here -2.0.
     */
    public static final MobEffect CORRUPTION = register(new BasicEffect(MobEffectCategory.HARMFUL, 0x2B1B3A, id("corruption")).m_19472_(Attributes.f_22276_, CORRUPTION_HEALTH_MODIFIER_ID.toString(), -2.0D, AttributeModifier.Operation.ADDITION));
    public static final MobEffect CRESCENDO = register(new BasicEffect(MobEffectCategory.BENEFICIAL, 0xF2C14E, id("crescendo")));
    public static final MobEffect DEPLETED = register(new BasicEffect(MobEffectCategory.BENEFICIAL, 0x5E7FA8, id("depleted")));
    public static final MobEffect DRAUGHT_ABILITY_POWER = register(new BasicEffect(MobEffectCategory.BENEFICIAL, 0x6A5ACD, id("draught_ability_power")));
    public static final MobEffect DRAUGHT_AREA_OF_EFFECT = register(new BasicEffect(MobEffectCategory.BENEFICIAL, 0x40E0D0, id("draught_area_of_effect")));
    public static final MobEffect DRAUGHT_ARMOR = register(new BasicEffect(MobEffectCategory.BENEFICIAL, 0xA9A9A9, id("draught_armor")));
    public static final MobEffect DRAUGHT_ATTACK_DAMAGE = register(new BasicEffect(MobEffectCategory.BENEFICIAL, 0xC0392B, id("draught_attack_damage")));
    public static final MobEffect DRAUGHT_LUCKY_HIT = register(new BasicEffect(MobEffectCategory.BENEFICIAL, 0x2ECC71, id("draught_lucky_hit")));
    public static final MobEffect DRAUGHT_MOVEMENT_SPEED = register(new BasicEffect(MobEffectCategory.BENEFICIAL, 0x7CAFC6, id("draught_movement_speed")));
    public static final MobEffect EMBER_ORBIT = register(new BasicEffect(MobEffectCategory.BENEFICIAL, 0xFF7F27, id("ember_orbit")));
    public static final MobEffect FIRE_RESISTANCE = register(new FireResistanceEffect(0xE49A3A, id("fire_resistance")));
    public static final MobEffect FLASHPOINT = register(new BasicEffect(MobEffectCategory.BENEFICIAL, 0xFFD23F, id("flashpoint")));
    public static final MobEffect FLASHPOINT_CHARGE = register(new BasicEffect(MobEffectCategory.BENEFICIAL, 0xFFB000, id("flashpoint_charge")));
    /**
     * An amount of -1.0 with MULTIPLY_TOTAL gives a factor of 1 + (-1.0) = 0. On the same
     * attribute, CHILLED gives 0.9 and SLOWNESS gives 0.85.
     */
    public static final MobEffect FREEZE = register(new BasicEffect(MobEffectCategory.HARMFUL, 0xBFEFFF, id("freeze")).m_19472_(Attributes.f_22279_, "bdcffe3e-ebfd-59da-8661-c30251f34e36", -1.0D, AttributeModifier.Operation.MULTIPLY_TOTAL));
    public static final MobEffect GHOST_WALK = register(new GhostWalkAbility.GhostWalkEffect(MobEffectCategory.BENEFICIAL, 0xD4D4FF, id("ghost_walk")));
    public static final MobEffect GHOST_WALK_SPIRIT_WALK = register(new GhostWalkSpiritAbility.SpiritWalkEffect(MobEffectCategory.BENEFICIAL, 0xA8A8FF, id("ghost_walk_spirit_walk")));
    public static final MobEffect GLACIAL_SHATTER = register(new GlacialShatterEffect(MobEffectCategory.HARMFUL, 0x7FD7FF, id("glacial_shatter")));
    public static final MobEffect GLASS_CANNON = register(new GlassCannon.StacksEffect(0xE6F7FF, id("glass_cannon")));
    public static final MobEffect GROW = register(new GrowEffect(MobEffectCategory.NEUTRAL, 0x4CAF50, id("grow")));
    /**
     * PeriodicEffect takes an id, a category, a color, an int and the action to run. HUNGER passes
     * 1, REGENERATION 50 and WITHER 40, and each passes its own PeriodicEffect method reference.
     */
    public static final MobEffect HUNGER = register(new PeriodicEffect(id("hunger"), MobEffectCategory.HARMFUL, 0x587653, 1, PeriodicEffect::drainFood));
    public static final MobEffect IMMORTALITY = register(new BasicEffect(MobEffectCategory.BENEFICIAL, 0xFFE680, id("immortality")));
    public static final MobEffect IMPLODE_MANA_REGEN = register(new EtchingEvents.ImplodeManaRegenEffect(0x3C8DFF, id("implode_mana_regen")));
    public static final MobEffect INSTANT_DAMAGE = register(new InstantDamageEffect(id("instant_damage"), 0x430A09));
    public static final MobEffect ISKALLIUM = register(new BasicEffect(MobEffectCategory.HARMFUL, 0x5BE3C9, id("iskallium")));
    public static final MobEffect JUMP_BOOST = register(new JumpBoostEffect(0x22FF4C, id("jump_boost")));
    public static final MobEffect LAUNCH_GRAVITY = register(new LaunchGravity.Effect(id("launch_gravity")));
    public static final MobEffect LIFE_TAP_LUCKY_HIT = register(new EtchingEvents.LifeTapLuckyHitEffect(0xB22222, id("life_tap_lucky_hit")));
    public static final MobEffect MANA_REGEN = register(new ManaRegenEffect(id("mana_regen"), MobEffectCategory.BENEFICIAL, 0x3C8DFF));
    public static final MobEffect MANA_STEAL = register(new BasicEffect(MobEffectCategory.HARMFUL, 0x2F4FD8, id("mana_steal")));
    /**
     * The factor function is handed to DigSpeedEffect as a method reference on that same class.
     */
    public static final MobEffect MINING_FATIGUE = register(new DigSpeedEffect(MobEffectCategory.HARMFUL, 0x4A4217, id("mining_fatigue"), DigSpeedEffect::miningFatigueFactor));
    public static final MobEffect NECROMANCY_CURSE = register(new BasicEffect(MobEffectCategory.HARMFUL, 0x3D2B56, id("necromancy_curse")));
    public static final MobEffect NECROMANCY_SOULS = register(new BasicEffect(MobEffectCategory.BENEFICIAL, 0x7FFFD4, id("necromancy_souls")));
    public static final MobEffect NECROMANCY_SUMMONS = register(new BasicEffect(MobEffectCategory.BENEFICIAL, 0x6B8E23, id("necromancy_summons")));
    public static final MobEffect NOVA_DOT = register(new BasicEffect(MobEffectCategory.HARMFUL, 0x8BC34A, id("nova_dot")));
    public static final MobEffect NO_AI = register(new BasicEffect(MobEffectCategory.HARMFUL, 0x808080, id("no_ai")));
    public static final MobEffect PLAGUE_BEARER = register(new BasicEffect(MobEffectCategory.BENEFICIAL, 0x7D9A3C, id("plague_bearer")));
    public static final MobEffect POISON = register(new PoisonEffect(id("poison")));
    public static final MobEffect PURIFYING_AURA = register(new PurifyingAuraEffect(id("purifying_aura"), 0xFFFFE0));
    public static final PvPProtectionEffect PVP_PROTECTION = register(new PvPProtectionEffect(MobEffectCategory.BENEFICIAL, 0x87CEEB, id("pvp_protection")));
    public static final MobEffect PYRETIC = register(new PyreticEffect(id("pyretic")));
    public static final MobEffect QUICKENING = register(new BasicEffect(MobEffectCategory.BENEFICIAL, 0x00BFFF, id("quickening")));
    public static final RampageBerserkerAbility.RampageBerserkerEffect RAMPAGE_BERSERKER = register(new RampageBerserkerAbility.RampageBerserkerEffect(0x8B0000, id("rampage_berserker")));
    public static final RampageBloodlustAbility.RampageBloodlustEffect RAMPAGE_BLOODLUST = register(new RampageBloodlustAbility.RampageBloodlustEffect(0xA40000, id("rampage_bloodlust")));
    public static final MobEffect RAMPAGE_BLOODLUST_SPEED = register(new RampageBloodlustAbility.BloodlustSpeedEffect(0xD24D57, id("rampage_bloodlust_speed")));
    public static final RampageInstinctAbility.RampageInstinctEffect RAMPAGE_INSTINCT = register(new RampageInstinctAbility.RampageInstinctEffect(0xC71585, id("rampage_instinct")));
    public static final MobEffect REGENERATION = register(new PeriodicEffect(id("regeneration"), MobEffectCategory.BENEFICIAL, 0xCD5CAB, 50, PeriodicEffect::healWhenHurt));
    public static final MobEffect RELENTLESS_STRIKE = register(new PlayerRelentlessStrikeHelper.RelentlessStrikeEffect(0xCD5C5C, id("relentless_strike")));
    public static final MobEffect RESISTANCE = register(new BasicEffect(MobEffectCategory.BENEFICIAL, 0x99453A, id("resistance")));
    public static final MobEffect SANCTUARY = register(new BasicEffect(MobEffectCategory.BENEFICIAL, 0xF5F5DC, id("sanctuary")));
    public static final MobEffect SHADOW_CLOAK = register(new BasicEffect(MobEffectCategory.BENEFICIAL, 0x2F2F3F, id("shadow_cloak")));
    public static final MobEffect SHELL = register(new BasicEffect(MobEffectCategory.BENEFICIAL, 0x8B7355, id("shell")));
    public static final MobEffect SHELL_PORCUPINE = register(new BasicEffect(MobEffectCategory.BENEFICIAL, 0x8B6914, id("shell_porcupine")));
    public static final MobEffect SHELL_QUILL = register(new BasicEffect(MobEffectCategory.BENEFICIAL, 0xA0522D, id("shell_quill")));
    public static final MobEffect SHRINK = register(new ShrinkEffect(MobEffectCategory.NEUTRAL, 0xAB47BC, id("shrink")));
    public static final MobEffect SKYDIVE = register(new BasicEffect(MobEffectCategory.BENEFICIAL, 0x87CEFA, id("skydive")));
    public static final MobEffect SLOWNESS = register(new BasicEffect(MobEffectCategory.HARMFUL, 0x5A6C81, id("slowness")).m_19472_(Attributes.f_22279_, "2cd41a66-4e6a-5aa1-b7a3-0b29dfc89572", -0.15D, AttributeModifier.Operation.MULTIPLY_TOTAL));
    public static final BlastWaveAbility.BlastWaveEffect SMITE_BLAST_WAVE = register(new BlastWaveAbility.BlastWaveEffect(0xFFE97F, id("smite_blast_wave")));
    /**
     * +0.2 with MULTIPLY_TOTAL gives a factor of 1.2. This is the same attribute as CHILLED,
     * FREEZE and SLOWNESS, and MULTIPLY_TOTAL factors multiply together, so SPEED and SLOWNESS at
     * these amounts give 1.2 × 0.85 = 1.02.
     */
    public static final MobEffect SPEED = register(new BasicEffect(MobEffectCategory.BENEFICIAL, 0x7CAFC6, id("speed")).m_19472_(Attributes.f_22279_, "704a8672-f350-4e5a-8764-8dda711fd72f", 0.2D, AttributeModifier.Operation.MULTIPLY_TOTAL));
    public static final MobEffect STONEFALL = register(new StonefallAbility.StonefallEffect(0x7D7D7D, id("stonefall")));
    /**
     * STRENGTH scales f_22281_ by 1.1, while WEAKNESS subtracts 4.0 from the same attribute with
     * ADDITION, which Minecraft applies before the multiplying operations. At these amounts, a
     * value of 10 becomes (10 - 4) × 1.1 = 6.6.
     */
    public static final MobEffect STRENGTH = register(new BasicEffect(MobEffectCategory.BENEFICIAL, 0x932423, id("strength")).m_19472_(Attributes.f_22281_, "95796173-c899-51ee-84e8-c9ab9fed7c5c", 0.1D, AttributeModifier.Operation.MULTIPLY_TOTAL));
    public static final MobEffect TAUNT_REPEL_MOB = register(new BasicEffect(MobEffectCategory.HARMFUL, 0x6B4226, id("taunt_repel_mob")));
    public static final MobEffect TREASURE = register(new BasicEffect(MobEffectCategory.BENEFICIAL, 0xFFD700, id("treasure")));
    public static final MobEffect UNLUCKY = register(new BasicEffect(MobEffectCategory.HARMFUL, 0x556B2F, id("unlucky")));
    public static final MobEffect UNTOUCHABLE = register(new BasicEffect(MobEffectCategory.BENEFICIAL, 0xE0E0FF, id("untouchable")));
    public static final MobEffect VULNERABLE = register(new VulnerableEffect(MobEffectCategory.HARMFUL, 0xE34234, id("vulnerable")));
    public static final MobEffect WEAKNESS = register(new BasicEffect(MobEffectCategory.HARMFUL, 0x484D48, id("weakness")).m_19472_(Attributes.f_22281_, "ac897c62-b887-5f31-8581-52abbe416eb1", -4.0D, AttributeModifier.Operation.ADDITION));
    /**
     * This is the last effect. The sets and the map below are built after it and read these
     * fields. Set.of and Map.of throw on a null or repeated element, so an effect may appear only
     * once per set, and only fields declared above can appear at all.
     */
    public static final MobEffect WITHER = register(new PeriodicEffect(id("wither"), MobEffectCategory.HARMFUL, 0x352A27, 40, PeriodicEffect::witherDamage));

    /** Effects whose instances on a player are sent to the other players tracking them. */
    public static final Set<MobEffect> SYNC_TO_TRACKING_ON_PLAYER = Set.of(
            ANGEL, BONE_STORM, EMBER_ORBIT, GHOST_WALK, GHOST_WALK_SPIRIT_WALK, GLASS_CANNON, ISKALLIUM,
            PLAGUE_BEARER, SHADOW_CLOAK, SHELL, SHELL_PORCUPINE, SHELL_QUILL, SKYDIVE, STONEFALL, CHILLED,
            FREEZE, BLEED, POISON, NOVA_DOT, GROW, SHRINK, BURNING, CORRUPTION, WITHER);

    /** Effects whose instances on a mob are sent to the clients tracking it. */
    public static final Set<MobEffect> SYNC_TO_CLIENT_ON_MOB = Set.of(
            NOVA_DOT, CHILLED, FREEZE, GLACIAL_SHATTER, NECROMANCY_CURSE, TAUNT_REPEL_MOB, BLEED, POISON,
            ISKALLIUM, EMBER_ORBIT, NO_AI, VULNERABLE, WITHER, CORRUPTION, BURNING, GROW, SHRINK,
            CHAMPION_AEGIS, CHAMPION_DAMAGE, CHAMPION_ETHEREAL, CHAMPION_SPEED, CHAMPION_REFLECT);

    /** Effects whose remaining time the HUD never blinks: they last as long as what keeps them up. */
    public static final Set<MobEffect> PREVENT_DURATION_FLASH = Set.of(
            ANGEL, PVP_PROTECTION, RAMPAGE_BERSERKER, RAMPAGE_BLOODLUST, RAMPAGE_INSTINCT, SMITE_BLAST_WAVE,
            CRESCENDO, FLASHPOINT_CHARGE, UNTOUCHABLE, DEPLETED, NECROMANCY_SOULS, NECROMANCY_SUMMONS,
            GLASS_CANNON, BONE_STORM, TREASURE, LAUNCH_GRAVITY, IMPLODE_MANA_REGEN, IMMORTALITY);

    /** The vanilla effects the mod has its own version of, and that version. */
    private static final Map<MobEffect, MobEffect> OWN_VERSIONS = Map.of(
            MobEffects.f_19614_, POISON,
            MobEffects.f_19615_, WITHER,
            MobEffects.f_19613_, WEAKNESS,
            MobEffects.f_19597_, SLOWNESS,
            MobEffects.f_19599_, MINING_FATIGUE,
            MobEffects.f_19612_, HUNGER,
            MobEffects.f_19602_, INSTANT_DAMAGE,
            MobEffects.f_19603_, JUMP_BOOST,
            MobEffects.f_19607_, FIRE_RESISTANCE,
            MobEffects.f_19606_, RESISTANCE);

    /**
     * Only delegates to VaultMod.id, the same method ModDynamicModels uses for its gear ids.
     */
    private static ResourceLocation id(String name) {
        return VaultMod.id(name);
    }

    /**
     * Returns its argument with its own static type T, which lets fields such as ANGEL and
     * PVP_PROTECTION keep their subtypes. It only records the effect; nothing reaches the game
     * registry until registerEffects runs.
     */
    private static <T extends MobEffect> T register(T effect) {
        EFFECTS.add(effect);
        return effect;
    }

    /** The mod's own version of a vanilla effect, or the effect itself when there is none. */
    public static MobEffect ownVersionOf(MobEffect effect) {
        // Any effect that is not a key, including every one of the mod's own, comes back
        // unchanged, so a second call gives the same result as the first. A null argument makes
        // the immutable map throw NullPointerException. The Map.of table already holds ten pairs,
        // the most Map.of accepts, so an eleventh pair would need Map.ofEntries.
        return OWN_VERSIONS.getOrDefault(effect, effect);
    }

    /**
     * Forge calls this on the mod event bus during MobEffect registration. The class's static
     * initializers have finished before this static method can run, so EFFECTS holds every effect
     * declared above.
     */
    @SubscribeEvent
    public static void registerEffects(RegistryEvent.Register<MobEffect> event) {
        for (MobEffect effect : EFFECTS) {
            // Registers the effects one call each, in declaration order, the same order in which
            // register recorded them.
            event.getRegistry().register(effect);
        }
    }
}
