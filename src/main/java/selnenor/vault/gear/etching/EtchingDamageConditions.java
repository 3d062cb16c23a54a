/*
 * Scales each player-dealt hit by a single summed share built from the worn etchings whose
 * conditions hold at that moment. The LivingHurtEvent handler rejects self-hits, boost-skipping
 * hits and echo hits, and routes thorns reflects to Bristleback. Every other hit goes to
 * realHitPoolShare, which sums the carried ability share, Spendthrift, Shrine of the Arcane and
 * the conditional etchings. Counterstrike keeps per-player state between events: rememberBlock,
 * then rememberDash within the window, arms it, and the next direct melee hit spends it. The
 * ability-hit tests are also exposed for other damage code.
 */
package selnenor.vault.gear.etching;

import com.mojang.datafixers.util.Pair;

import selnenor.vault.event.ActiveFlags;
import selnenor.vault.event.ActiveFlagsCheck;
import selnenor.vault.gear.attribute.VaultGearAttribute;
import selnenor.vault.gear.cloud.GearClouds;
import selnenor.vault.greed.tree.GreedTreeMechanics;
import selnenor.vault.init.ModEffects;
import selnenor.vault.skill.ability.effect.RampageAbility;
import selnenor.vault.skill.ability.effect.TotemPlayerDamageAbility;
import selnenor.vault.util.damage.ThornsReflectDamageSource;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Applies the etching damage conditions to player-dealt damage as one additive pool share, written
 * only by {@link #applyEtchingPoolOnce}:
 * <ul>
 *   <li>Spendthrift: a 50% chance on each ability hit;
 *   <li>Bristleback: thorns reflected while any shell effect is active;
 *   <li>Fear Damage: hits on taunted mobs;
 *   <li>Bloodrush: direct melee hits while a Rampage effect is active;
 *   <li>Counterstrike: a block followed by a dash within
 *       {@value #COUNTERSTRIKE_DASH_TICKS_AFTER_BLOCK} ticks arms the next direct melee hit;
 *   <li>Ghost Walk Opener: hits while Ghost Walk is active;
 *   <li>Home Ground: direct melee hits while the attacker stands in their own gear cloud;
 *   <li>Clouded: hits on mobs inside any gear cloud, with separate values for ability and other hits.
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "the_vault", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class EtchingDamageConditions {
    public static final float SPENDTHRIFT_PROC_CHANCE = 0.5F;

    /**
     * Inclusive window: a block at game time 1000 arms with a dash at 1040 but not at 1041.
     */
    private static final long COUNTERSTRIKE_DASH_TICKS_AFTER_BLOCK = 40L;
    /**
     * Latest block time per player UUID; a later block overwrites it and a dash removes it.
     * Concurrent collections because they are static and shared across all players and event
     * calls.
     */
    private static final Map<UUID, Long> COUNTERSTRIKE_BLOCK_GAME_TIME_BY_PLAYER = new ConcurrentHashMap<>();
    /**
     * Holds one armed Counterstrike per player: re-arming before spending it changes nothing, and
     * the first direct melee hit that reaches the conditional shares spends it.
     */
    private static final Set<UUID> PLAYERS_WITH_ARMED_COUNTERSTRIKE = ConcurrentHashMap.newKeySet();

    /** Flags that mark the damage being dealt as an ability hit. */
    private static final List<ActiveFlags> ABILITY_HIT_FLAGS = List.of(
        ActiveFlags.IS_AP_ATTACKING,
        ActiveFlags.IS_JAVELIN_ATTACKING,
        ActiveFlags.IS_SMITE_ATTACKING,
        ActiveFlags.IS_SMITE_BASE_ATTACKING,
        ActiveFlags.IS_FIRESHOT_ATTACKING,
        ActiveFlags.IS_ARCANE_RAIL_ATTACKING,
        ActiveFlags.IS_LIGHTNING_ORB_ATTACKING,
        ActiveFlags.IS_IMPLODE_ATTACKING,
        ActiveFlags.IS_TOTEM_ATTACKING
    );

    private EtchingDamageConditions() {
    }

    /**
     * The pool's single writer. Runs at LOW priority and scales player-dealt damage by the pool
     * share; self-hits, hits that skip damage boosts and echo hits are left alone.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void applyEtchingPoolOnce(LivingHurtEvent event) {
        // For thorns, the player taken as the damage source is the one reflecting, so Bristleback
        // is read from that player.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer attacker) || attacker == event.getEntityLiving()) {
            return;
        }

        if (ActiveFlagsCheck.skipsDamageBoosts() || EtchingDamagePool.isEchoHit()) {
            return;
        }

        // A thorns reflect is scored only by Bristleback and never reaches the real-hit
        // composition, so it cannot spend Counterstrike or roll Spendthrift.
        float poolShare = event.getSource() instanceof ThornsReflectDamageSource
            ? bristlebackShare(attacker)
            : realHitPoolShare(event, attacker);
        // A zero share leaves the amount untouched and records nothing; a negative total, possible
        // if any etching value is negative, lowers the damage.
        if (poolShare != 0) {
            EtchingDamagePool.rememberAppliedPoolShare(event, poolShare);
            // Example: 10 damage with a 0.3 share becomes 10 * 1.3 = 13.
            event.setAmount(event.getAmount() * (1 + poolShare));
        }
    }

    /**
     * Multiplier for ability power damage over time: the given etching share plus the caster's
     * Spendthrift and Shrine of the Arcane shares.
     */
    public static float abilityPowerDamageOverTimePoolMultiplier(ServerPlayer caster, float etchingShare) {
        // Spendthrift rolls anew on every call. Example: etching share 0.2, a Spendthrift proc
        // worth 0.1 and a Shrine share of 0.05 give 1.35.
        return 1.0F + etchingShare + spendthriftShare(caster) + shrineOfTheArcaneShare(caster);
    }

    /* ========== Counterstrike arming (block, then dash) ========== */

    /** Remembers the block time for Counterstrike (only while the etching is worn). */
    public static void rememberBlock(ServerPlayer player) {
        if (!EtchingHelper.hasEtching(player, EtchingGearAttributes.COUNTERSTRIKE)) {
            return;
        }

        COUNTERSTRIKE_BLOCK_GAME_TIME_BY_PLAYER.put(player.m_142081_(), player.f_19853_.m_46467_());
    }

    /**
     * Arms Counterstrike when the dash comes within {@code COUNTERSTRIKE_DASH_TICKS_AFTER_BLOCK}
     * ticks of a remembered block; a dash with nothing recently blocked arms nothing.
     */
    public static void rememberDash(ServerPlayer player) {
        // The block time is removed whether or not the dash is in time, so one block can arm at
        // most once.
        Long blockGameTime = COUNTERSTRIKE_BLOCK_GAME_TIME_BY_PLAYER.remove(player.m_142081_());
        if (blockGameTime == null) {
            return;
        }

        long ticksSinceBlock = player.f_19853_.m_46467_() - blockGameTime;
        // The non-negative check rejects a block time later than the current game time.
        if (ticksSinceBlock >= 0 && ticksSinceBlock <= COUNTERSTRIKE_DASH_TICKS_AFTER_BLOCK) {
            PLAYERS_WITH_ARMED_COUNTERSTRIKE.add(player.m_142081_());
        }
    }

    /* ========== Wearer-share helpers ========== */

    /** Spendthrift's coin flip; 0 when the etching is not worn. */
    private static float spendthriftShare(ServerPlayer attacker) {
        // The random draw happens even when the etching is not worn, because the condition is
        // computed before shareIf looks up the value.
        return shareIf(attacker.m_21187_().nextFloat() < SPENDTHRIFT_PROC_CHANCE, attacker, EtchingGearAttributes.SPENDTHRIFT);
    }

    /** Shrine of the Arcane's share for the attacker. */
    private static float shrineOfTheArcaneShare(ServerPlayer attacker) {
        return TotemPlayerDamageAbility.TotemPlayerDamageEffect.shrineOfTheArcaneShare(attacker);
    }

    /** Bristleback: any active shell effect opens the etching for thorns. */
    private static float bristlebackShare(ServerPlayer defender) {
        return shareIf(hasAnyShellEffect(defender), defender, EtchingGearAttributes.SHELL_THORNS);
    }

    /* ========== Pool composition for real (non-thorns) hits ========== */

    /**
     * The share a real player hit enters the pool with; 0 for damage-over-time ticks and
     * reflects. Ability hits get the carried etching share and Spendthrift, AP hits Shrine of the
     * Arcane, and all but effect damage without a carried share also get the conditional shares.
     */
    private static float realHitPoolShare(LivingHurtEvent event, ServerPlayer attacker) {
        LivingEntity target = event.getEntityLiving();
        // Damage-over-time ticks and reflects stop here, before Spendthrift rolls or Counterstrike
        // is spent.
        if (GreedTreeMechanics.isDamageOverTimeTickOrReflect(event.getSource(), target)) {
            return 0;
        }

        Optional<Float> carriedEtchingShare = EtchingDamagePool.carriedEtchingShareFor(target);
        // A carried etching share alone marks an ability hit, even with no ability flag set; this
        // matches isAbilityHit.
        boolean abilityHit = carriedEtchingShare.isPresent() || isFlaggedAbilityHit();
        float poolShare = carriedEtchingShare.orElse(0F);

        if (abilityHit) {
            poolShare += spendthriftShare(attacker);
        }

        if (ActiveFlags.IS_AP_ATTACKING.isSet()) {
            poolShare += shrineOfTheArcaneShare(attacker);
        }

        // Effect damage without a carried etching share gets no conditional shares.
        if (ActiveFlags.IS_EFFECT_ATTACKING.isSet() && carriedEtchingShare.isEmpty()) {
            return poolShare;
        }

        // Every term is evaluated, left to right with no short-circuit, so an armed Counterstrike
        // is spent on any direct melee hit that reaches this sum.
        return poolShare
            + shareIf(target.m_21023_(ModEffects.TAUNT_REPEL_MOB), attacker, EtchingGearAttributes.FEAR_DAMAGE)
            + shareIf(isBloodrushHit(event, attacker), attacker, EtchingGearAttributes.RAMPAGE_DAMAGE)
            + shareIf(spendsArmedCounterstrike(event, attacker), attacker, EtchingGearAttributes.COUNTERSTRIKE)
            + shareIf(endsGhostWalk(attacker), attacker, EtchingGearAttributes.GHOST_WALK_OPENER)
            + homeGroundShare(event, attacker)
            + cloudedShare(target, attacker, abilityHit);
    }

    /* ========== Cloud etchings ========== */

    /**
     * Clouded: while the target stands inside any gear cloud, ability hits get the second value of
     * the etching's pair and other hits the first.
     */
    private static float cloudedShare(LivingEntity target, ServerPlayer attacker, boolean abilityHit) {
        Optional<Pair<Float, Float>> clouded = EtchingHelper.getBestEtchingValue(attacker, EtchingGearAttributes.CLOUDED);
        if (clouded.isEmpty() || !GearClouds.isInsideAnyGearCloud(target)) {
            return 0F;
        }

        // Example: a pair of (0.1, 0.2) adds 0.2 to an ability hit and 0.1 to any other hit.
        return abilityHit ? clouded.get().getSecond() : clouded.get().getFirst();
    }

    /** Home Ground: direct melee hits while the attacker stands in their own gear cloud. */
    private static float homeGroundShare(LivingHurtEvent event, ServerPlayer attacker) {
        Optional<Float> homeGround = EtchingHelper.getBestEtchingValue(attacker, EtchingGearAttributes.CLOUD_ZONE_DAMAGE);
        if (homeGround.isEmpty()
            || !RampageAbility.isDirectMeleeHit(event)
            || !GearClouds.isInsideOwnGearCloud(attacker, attacker)) {
            return 0F;
        }

        return homeGround.get();
    }

    /* ========== Shared helpers ========== */

    private static float shareIf(boolean conditionHolds, ServerPlayer player, VaultGearAttribute<Float> etching) {
        // The etching value is looked up only when the condition holds; a worn-but-absent value
        // yields 0.
        if (!conditionHolds) {
            return 0F;
        }

        return EtchingHelper.getBestEtchingValue(player, etching).orElse(0F);
    }

    private static boolean hasAnyShellEffect(ServerPlayer player) {
        return player.m_21023_(ModEffects.SHELL)
            || player.m_21023_(ModEffects.SHELL_PORCUPINE)
            || player.m_21023_(ModEffects.SHELL_QUILL);
    }

    /** Bloodrush: direct melee hits while any Rampage effect is active. */
    private static boolean isBloodrushHit(LivingHurtEvent event, ServerPlayer attacker) {
        return RampageAbility.RampageEffect.hasAnyRampageEffect(attacker)
            && RampageAbility.isDirectMeleeHit(event);
    }

    /** A direct melee hit spends an armed Counterstrike. */
    private static boolean spendsArmedCounterstrike(LivingHurtEvent event, ServerPlayer attacker) {
        return RampageAbility.isDirectMeleeHit(event)
            && PLAYERS_WITH_ARMED_COUNTERSTRIKE.remove(attacker.m_142081_());
    }

    /** Ghost Walk Opener: hits while Ghost Walk or its Spirit Walk variant is active. */
    private static boolean endsGhostWalk(ServerPlayer attacker) {
        return attacker.m_21023_(ModEffects.GHOST_WALK) || attacker.m_21023_(ModEffects.GHOST_WALK_SPIRIT_WALK);
    }

    /** Whether the current damage is an ability hit: a carried etching share or an ability flag. */
    public static boolean isAbilityHit(LivingEntity target) {
        return EtchingDamagePool.carriedEtchingShareFor(target).isPresent()
            || isFlaggedAbilityHit();
    }

    /** Whether the current damage is ability damage: an ability hit or Poison Nova damage. */
    public static boolean isAbilityDamage(LivingEntity target) {
        // Poison Nova counts as ability damage here but not as an ability hit, since its flag is
        // not in ABILITY_HIT_FLAGS.
        return isAbilityHit(target) || ActiveFlags.IS_POISON_NOVA_ATTACKING.isSet();
    }

    private static boolean isFlaggedAbilityHit() {
        // Effect damage is not in the list, so an effect hit counts as an ability hit only through
        // a carried share.
        for (ActiveFlags flag : ABILITY_HIT_FLAGS) {
            if (flag.isSet()) {
                return true;
            }
        }

        return false;
    }
}
