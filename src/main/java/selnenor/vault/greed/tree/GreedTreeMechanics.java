/*
 * Applies the greed skill-tree node effects to combat and to the economy values that other code
 * asks for. Forge listeners change damage a player deals and takes, cancel parried hits, spill
 * overkill damage, buffer Might of Hercules damage, heal through Lifebane and refill Warden.
 * Public helpers scale coin costs, bounties, greed bar gain and revive values, and count
 * Mastermind casts. State shared across calls is held in static per-player maps. A parry in
 * parryHit opens a riposte window that boostPlayerDamage later consumes, and a Mastermind window
 * opened by the cast hooks is read by the ability power stat listener and by
 * abilityDamageIncrease.
 */
package selnenor.vault.greed.tree;

import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.effect.PoisonKnockbackHandler;
import selnenor.vault.entity.IPlayerAttackIgnore;
import selnenor.vault.entity.champion.ChampionLogic;
import selnenor.vault.entity.entity.PetEntity;
import selnenor.vault.entity.entity.greed.GreedEntity;
import selnenor.vault.event.ActiveFlags;
import selnenor.vault.event.ActiveFlagsCheck;
import selnenor.vault.gear.attribute.VaultGearAttribute;
import selnenor.vault.gear.attribute.type.VaultGearAttributeTypeMerger;
import selnenor.vault.gear.drip.DripPower;
import selnenor.vault.gear.etching.EtchingDamageConditions;
import selnenor.vault.greed.charm.GreedyCharmPower;
import selnenor.vault.init.ModEffects;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.mana.Mana;
import selnenor.vault.network.message.ChainingParticleMessage;
import selnenor.vault.network.message.ClientboundMastermindReadyMessage;
import selnenor.vault.network.message.GreedPixelBurstMessage;
import selnenor.vault.skill.ability.effect.spi.core.Ability;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.base.SpecializedSkill;
import selnenor.vault.snapshot.AttributeSnapshotHelper;
import selnenor.vault.util.EntityHelper;
import selnenor.vault.util.Entropy;
import selnenor.vault.util.PlayerBerserkHelper;
import selnenor.vault.util.VaultDamageHelper;
import selnenor.vault.util.calc.PlayerStat;
import selnenor.vault.util.damage.DamageUtil;
import selnenor.vault.util.damage.ThornsReflectDamageSource;
import selnenor.vault.util.damage.VesselMechanicDamageSource;
import selnenor.vault.world.data.DownedPlayerManager;
import selnenor.vault.world.data.VaultPartyData;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Combat and passive mechanics for the Greed skill tree nodes. Node values are read from the
 * player's gear attribute snapshot; nodes that need state are tracked in per-player maps here.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GreedTreeMechanics {
    /**
     * Executioner applies when the target's m_21223_ is at most 0.30 times its m_21233_; with
     * m_21233_ at 40 that means 12 or less.
     */
    public static final float EXECUTIONER_HEALTH_THRESHOLD = 0.30F;
    /**
     * A party member counts only within this distance, compared against its square (100) in
     * getStandTogetherReduction.
     */
    public static final float STAND_TOGETHER_RANGE = 10F;
    /**
     * Upper bound on the Stand Together fraction however many members are near, so that factor
     * always leaves at least 55% of the damage.
     */
    public static final float STAND_TOGETHER_MAX_REDUCTION = 0.45F;
    /**
     * Minimum gap in game time between two Lifebane heals for one player.
     */
    public static final int LIFEBANE_TICKS_BETWEEN_HEALS = 5;
    /**
     * Every fourth counted cast is free: paidCasts climbs 0, 1, 2, 3 and the cast that finds it at
     * 3 resets it to 0.
     */
    public static final int MASTERMIND_CAST_INTERVAL = 4;
    /**
     * Matched against the id of the ability's nearest SpecializedSkill ancestor, or the ability's
     * own id when it has none.
     */
    private static final Set<String> ABILITY_FAMILIES_MASTERMIND_IGNORES = Set.of("Dash", "Mega_Jump", "Heal");
    /**
     * Starting from zero, a channel reaches its free empowered cast on its 320th counted tick,
     * after three paid 80-tick counts.
     */
    public static final int MASTERMIND_CHANNEL_TICKS_PER_CAST = 80;
    /**
     * Length of the empowerment window opened by a free cast, added to the game time at which the
     * cast happens.
     */
    private static final int MASTERMIND_EMPOWERED_TICKS = 40;

    private static final int PARRY_PIXEL_COUNT = 28;
    private static final float PARRY_PUFF_RADIUS = 1.4F;

    /**
     * Warden is checked only on ticks where the player's f_19797_ is a multiple of this value.
     */
    private static final int WARDEN_CHECK_INTERVAL_TICKS = 10;
    /**
     * Added to the current game time when a parry opens a riposte window.
     */
    public static final int RIPOSTE_WINDOW_TICKS = 60;
    private static final int RIPOSTE_PIXEL_COUNT = 20;
    private static final float RIPOSTE_PUFF_RADIUS = 1F;

    /**
     * Every tenth counted hit on a target is the strike; the nine hits before it only fill the
     * tally.
     */
    public static final int HERCULES_HIT_INTERVAL = 10;
    /** Cap on tracked targets per player; the oldest entry is dropped when it is reached. */
    private static final int HERCULES_TRACKED_TARGETS = 32;
    private static final int HERCULES_PIXEL_COUNT = 32;
    private static final float HERCULES_PUFF_RADIUS = 1.6F;

    public static final int LUCKY_SEVEN_HITS = 7;
    private static final int DOUBLE_HIT_HITS = 2;
    private static final int LUCKY_SEVEN_PIXEL_COUNT = 24;
    private static final float LUCKY_SEVEN_PUFF_RADIUS = 1.2F;

    /**
     * Real hits taken since the last parry, per player; put back to 0 when a parry fires.
     */
    private static final Map<UUID, Integer> HITS_SINCE_PARRY = new HashMap<>();
    /**
     * Game time of each player's last Lifebane heal, used to space heals out.
     */
    private static final Map<UUID, Long> LAST_LIFEBANE_HEAL_TICK = new HashMap<>();
    /**
     * Created on first use and removed by forgetMastermind once the player's Mastermind value is
     * zero or less.
     */
    private static final Map<UUID, MastermindState> MASTERMIND_STATES = new HashMap<>();
    /**
     * At most one pending riposte per player; a later parry overwrites the earlier window.
     */
    private static final Map<UUID, RiposteWindow> RIPOSTE_WINDOWS = new HashMap<>();
    /**
     * Per player, a map from the target's m_142049_ value to its tally; the inner map is a
     * LinkedHashMap so the earliest-inserted target can be evicted first.
     */
    private static final Map<UUID, Map<Integer, HerculesTally>> HERCULES_TALLIES = new HashMap<>();

    private GreedTreeMechanics() {
    }

    public static void registerStatListeners() {
        CommonEvents.PLAYER_STAT.of(PlayerStat.ABILITY_POWER_MULTIPLIER)
                .filter(data -> data.getEntity() instanceof ServerPlayer player
                        && isEmpoweredByMastermindNode(player))
                .register(GreedTreeMechanics.class, data -> data.setValue(data.getValue()
                        * (1F + empoweredShareOf((ServerPlayer) data.getEntity()))));
    }

    /**
     * Sums every instance of the attribute in the entity's snapshot, so values from several gear
     * sources stack additively.
     */
    static float floatValue(LivingEntity entity, VaultGearAttribute<Float> attribute) {
        return AttributeSnapshotHelper.getInstance().getSnapshot(entity)
                .getAttributeValue(attribute, VaultGearAttributeTypeMerger.floatSum());
    }

    private static int intValue(LivingEntity entity, VaultGearAttribute<Integer> attribute) {
        return AttributeSnapshotHelper.getInstance().getSnapshot(entity)
                .getAttributeValue(attribute, VaultGearAttributeTypeMerger.intSum());
    }

    /**
     * True as soon as any source in the snapshot sets the flag.
     */
    private static boolean flagValue(LivingEntity entity, VaultGearAttribute<Boolean> attribute) {
        return AttributeSnapshotHelper.getInstance().getSnapshot(entity)
                .getAttributeValue(attribute, VaultGearAttributeTypeMerger.anyTrue());
    }

    public static boolean hasCarnage(Player player) {
        return flagValue(player, ModGearAttributes.GREED_CARNAGE);
    }

    public static boolean hasVirtuoso(Player player) {
        return flagValue(player, ModGearAttributes.GREED_VIRTUOSO);
    }

    public static boolean hasChampionLootRoll(Player player) {
        return flagValue(player, ModGearAttributes.GREED_CHAMPION_LOOT);
    }

    @SubscribeEvent
    public static void refillWardenAbsorption(TickEvent.PlayerTickEvent event) {
        // Acts only in the END phase, only for a ServerPlayer, and only when f_19797_ is a
        // multiple of 10, so the lookups below run at most once every 10 ticks.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)
                || player.f_19797_ % WARDEN_CHECK_INTERVAL_TICKS != 0) {
            return;
        }
        // GREED_WARDEN holds a wait in ticks, and zero or less means the node is absent. The
        // refill needs at least that much game time to have passed since f_20930_.
        int waitTicks = intValue(player, ModGearAttributes.GREED_WARDEN);
        if (waitTicks <= 0 || player.f_19853_.m_46467_() - player.f_20930_ < waitTicks) {
            return;
        }
        float maxHealth = player.m_21233_();
        // Raises the m_6103_ value to maxHealth through m_7911_ only when it is below, so a value
        // already at or above maxHealth is never lowered.
        if (player.m_6103_() < maxHealth) {
            player.m_7911_(maxHealth);
        }
    }

    /** True for damage-over-time ticks, reflected damage and effect attacks. */
    public static boolean isTickOrReflected(DamageSource source, LivingEntity victim) {
        // Wider than isDamageOverTimeTickOrReflect because it also excludes effect attacks;
        // isRealHit uses this wider test, while isGreedNodeHit does not exclude effect attacks.
        return isDamageOverTimeTickOrReflect(source, victim) || ActiveFlags.IS_EFFECT_ATTACKING.isSet();
    }

    public static boolean isDamageOverTimeTickOrReflect(DamageSource source, LivingEntity victim) {
        return isDamageOverTimeTick(victim) || isReflected(source);
    }

    private static boolean isDamageOverTimeTick(LivingEntity victim) {
        // A tick is recognised either by the active DoT flag or by a poison tick currently running
        // on the victim.
        return ActiveFlags.IS_DOT_ATTACKING.isSet() || PoisonKnockbackHandler.isPoisonTickOn(victim);
    }

    private static boolean isReflected(DamageSource source) {
        // Either reflect flag being set is enough, as is a ThornsReflectDamageSource even with no
        // flag set.
        return ActiveFlags.IS_THORNS_REFLECTING.isSet()
                || ActiveFlags.IS_REFLECT_ATTACKING.isSet()
                || source instanceof ThornsReflectDamageSource;
    }

    private static boolean isGreedNodeHit(DamageSource source, LivingEntity victim) {
        // A node-triggering hit is anything that is neither a damage-over-time tick nor reflected;
        // effect attacks still count here.
        return !isDamageOverTimeTick(victim) && !isReflected(source);
    }

    /** Player damage-increase multipliers. Reflected damage and damage that already carries a
     * boost are skipped; damage-over-time ticks only get the general multipliers. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void boostPlayerDamage(LivingHurtEvent event) {
        // Only damage whose m_7639_ is a ServerPlayer gets these multipliers.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player)) {
            return;
        }
        LivingEntity target = event.getEntityLiving();
        if (ActiveFlagsCheck.carriesBoostedDamage() || isReflected(event.getSource())) {
            return;
        }
        // Example: all damage 0.2 and ability increase 0.1, with drip and charm at 1, give 1.3; a
        // 0.5 Executioner on a low-health target then makes it 1.3 × 1.5 = 1.95.
        float multiplier = (1F + getAllDamage(player, target) + abilityDamageIncrease(event.getSource(), target))
                * DripPower.heldDamageMultiplier(player)
                * GreedyCharmPower.damageMultiplier(player);
        // Damage-over-time ticks skip the major multipliers and never call consumeRiposte, so a
        // tick cannot use up a pending riposte.
        if (!isDamageOverTimeTick(target)) {
            multiplier *= getMajorDamageMultiplier(player, target) * consumeRiposte(player, target);
        }
        // The amount is rewritten for any multiplier other than exactly 1, which includes values
        // below 1 if the drip or charm multipliers fall under 1.
        if (multiplier != 1F) {
            event.setAmount(event.getAmount() * multiplier);
        }
    }

    /**
     * Additive ability-damage bonus for the caster: the caster's ability damage increase plus any
     * potion-primed Mastermind share. Zero for reflected damage or non-ability damage.
     */
    public static float abilityDamageIncrease(DamageSource source, LivingEntity target) {
        // Non-player sources and reflected damage give 0 before any attribute is read.
        if (!(source.m_7639_() instanceof ServerPlayer player) || isReflected(source)) {
            return 0F;
        }
        // EtchingDamageConditions decides per target whether the damage counts as ability damage.
        if (!EtchingDamageConditions.isAbilityDamage(target)) {
            return 0F;
        }
        // Both terms are additive fractions, and boostPlayerDamage adds the sum to 1 together with
        // getAllDamage.
        return CasterGreedPowers.abilityDamageIncrease(player) + potionPrimedAbilityDamageIncrease(player);
    }

    /**
     * Total extra damage dealt to {@code target}, as a fraction. Reads All Damage, plus the
     * champion-only and greed-mob-only buckets when {@code target} belongs to that bucket.
     */
    public static float getAllDamage(LivingEntity attacker, @Nullable LivingEntity target) {
        // The base bucket applies to every target, including a null one; the two extra buckets
        // need a non-null target of the matching kind.
        float allDamage = floatValue(attacker, ModGearAttributes.GREED_ALL_DAMAGE);
        if (target != null && ChampionLogic.isChampion(target)) {
            allDamage += floatValue(attacker, ModGearAttributes.GREED_ALL_DAMAGE_CHAMPION);
        }
        if (target instanceof GreedEntity) {
            allDamage += floatValue(attacker, ModGearAttributes.GREED_ALL_DAMAGE_GREED_MOB);
        }
        // A negative total is clamped to 0, so gear values summing to -0.1 cannot lower damage
        // through this term.
        return Math.max(0F, allDamage);
    }

    /**
     * Riposte: the attack that follows a parry deals bonus damage. Consumes the pending window
     * when the riposte attack actually connects with the target that was parried.
     */
    private static float consumeRiposte(ServerPlayer player, LivingEntity target) {
        // Chained hits are not the riposte strike; let the next real hit connect.
        if (ActiveFlags.IS_CHAINING_ATTACKING.isSet()) {
            return 1F;
        }
        RiposteWindow window = RIPOSTE_WINDOWS.get(player.m_142081_());
        if (window == null) {
            return 1F;
        }
        // An expired window is removed here, on the next check; besides this, only logout removes
        // it and only a new parry replaces it.
        if (player.f_19853_.m_46467_() > window.readyUntilGameTime()) {
            RIPOSTE_WINDOWS.remove(player.m_142081_());
            return 1F;
        }
        // A pending riposte is reserved for the parried attacker; other targets leave it intact.
        if (!window.parriedAttackerId().equals(target.m_142081_())) {
            return 1F;
        }
        // The window is used up as soon as the parried attacker is hit, even if the riposte value
        // is now zero, in which case that hit gets no bonus.
        RIPOSTE_WINDOWS.remove(player.m_142081_());
        float riposte = floatValue(player, ModGearAttributes.GREED_RIPOSTE);
        if (riposte <= 0F) {
            return 1F;
        }
        // With a riposte value of 0.5, the hit is multiplied by 1.5 after the puff is sent and the
        // target is marked as a greed proc.
        GreedPixelBurstMessage.sendGroundPuff(player.m_183503_(), target.m_20182_(),
                false, RIPOSTE_PIXEL_COUNT, RIPOSTE_PUFF_RADIUS);
        VaultDamageHelper.markGreedProc(target);
        return 1F + riposte;
    }

    private static float getMajorDamageMultiplier(ServerPlayer player, LivingEntity target) {
        // The factors multiply rather than add: Executioner 0.5 and Bounty Hunter 0.2 on a
        // low-health greed mob give 1.5 × 1.2 = 1.8.
        float multiplier = 1F;
        float executioner = floatValue(player, ModGearAttributes.GREED_EXECUTIONER);
        if (executioner > 0F && target.m_21223_() <= target.m_21233_() * EXECUTIONER_HEALTH_THRESHOLD) {
            multiplier *= 1F + executioner;
        }
        float bountyHunter = floatValue(player, ModGearAttributes.GREED_BOUNTY_HUNTER);
        if (bountyHunter > 0F && target instanceof GreedEntity) {
            multiplier *= 1F + bountyHunter;
        }
        float victorsEdge = floatValue(player, ModGearAttributes.GREED_VICTORS_EDGE);
        if (victorsEdge > 0F && ChampionLogic.isChampion(target)) {
            multiplier *= 1F + victorsEdge;
        }
        float spellblade = floatValue(player, ModGearAttributes.GREED_SPELLBLADE);
        float maxMana = Mana.getMax(player);
        // Spellblade scales with the mana fraction clamped to [0, 1]; a value of 0.4 at 50 of 100
        // mana gives 1 + 0.4 × 0.5 = 1.2. A maximum of zero or less skips it, which also avoids
        // dividing by zero.
        if (spellblade > 0F && maxMana > 0F) {
            multiplier *= 1F + spellblade * Mth.m_14036_(Mana.get(player) / maxMana, 0F, 1F);
        }
        // Scale the hit by the Berserk effect's damage bonus for its amplifier.
        MobEffectInstance carnage = player.m_21124_(ModEffects.BERSERK);
        if (carnage != null) {
            multiplier *= 1F + PlayerBerserkHelper.getDamageBonus(carnage.m_19564_());
        }
        return multiplier;
    }

    /** Spills excess damage from a killing blow to the nearest other mob within the node radius.
     * Spilled and chained hits do not spill again. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void spillOverkill(LivingDamageEvent event) {
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player)) {
            return;
        }
        // The spilled attack raises its own damage events with IS_OVERKILL_SPILLING set, so they
        // return here and a spill never spills again.
        if (ActiveFlags.IS_OVERKILL_SPILLING.isSet() || ActiveFlags.IS_CHAINING_ATTACKING.isSet()) {
            return;
        }
        LivingEntity victim = event.getEntityLiving();
        // Players never spill damage onto others, and neither damage-over-time ticks nor reflected
        // killing blows spill.
        if (victim instanceof Player || !isGreedNodeHit(event.getSource(), victim)) {
            return;
        }
        float radius = floatValue(player, ModGearAttributes.GREED_OVERKILL);
        // Overkill is the part of the hit beyond the victim's m_21223_; 30 damage against 12
        // spills 18. A radius of zero or less means the node is absent.
        float overkill = event.getAmount() - victim.m_21223_();
        if (radius <= 0F || overkill <= 0F) {
            return;
        }
        DamageSource spillSource = DamageSource.m_19344_(player);
        // getNearby is narrowed again by squared distance from the victim, so only mobs within the
        // exact radius remain.
        EntityHelper.getNearby(victim.f_19853_, victim.m_142538_(), radius, Mob.class).stream()
                .filter(mob -> mob != victim && mob.m_20280_(victim) <= radius * radius)
                .filter(mob -> !(mob instanceof PetEntity)
                        && !IPlayerAttackIgnore.isIgnoredByPlayerAttack(spillSource, mob))
                .filter(mob -> !mob.m_6673_(spillSource))
                .min(Comparator.comparingDouble(mob -> mob.m_20280_(victim)))
                .ifPresent(target -> {
                    // Both flags are pushed before the attack and popped in reverse order in the
                    // finally block, so they are cleared even if the attack throws.
                    ActiveFlags.IS_OVERKILL_SPILLING.push();
                    ActiveFlags.IS_AOE_ATTACKING.push();
                    try {
                        DamageUtil.shotgunAttack(target, mob -> mob.m_6469_(spillSource, overkill));
                    } finally {
                        ActiveFlags.IS_AOE_ATTACKING.pop();
                        ActiveFlags.IS_OVERKILL_SPILLING.pop();
                    }
                    // Draw the connection between the two mobs so the spill reads as linked.
                    ModNetwork.sendTrackingAndSelf(new ChainingParticleMessage(
                            List.of(victim.m_20182_(), target.m_20182_())), player);
                });
    }

    /**
     * Might of Hercules: hits on a target buffer their damage; every {@link #HERCULES_HIT_INTERVAL}th
     * hit on that target has the buffer (times the node share) added to it. This listener marks
     * the hit that is about to receive the buffer.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void markMightOfHerculesStrike(LivingDamageEvent event) {
        // At LOW priority this runs before strikeWithMightOfHercules at LOWEST on the same event,
        // so the tally it reads has not been reset yet. The hits >= 9 test matches the one that
        // decides the strike below.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player) || !countsForMightOfHercules(event)) {
            return;
        }
        LivingEntity target = event.getEntityLiving();
        Map<Integer, HerculesTally> tallies = HERCULES_TALLIES.get(player.m_142081_());
        HerculesTally tally = tallies == null ? null : tallies.get(target.m_142049_());
        if (tally != null && tally.hits >= HERCULES_HIT_INTERVAL - 1
                && floatValue(player, ModGearAttributes.GREED_MIGHT_OF_HERCULES) > 0F) {
            VaultDamageHelper.markGreedProc(target);
        }
    }

    private static boolean countsForMightOfHercules(LivingDamageEvent event) {
        LivingEntity target = event.getEntityLiving();
        // A hit counts only with a positive amount, a non-player target, outside an overkill
        // spill, and when isGreedNodeHit holds.
        return event.getAmount() > 0F
                && !(target instanceof Player)
                && !ActiveFlags.IS_OVERKILL_SPILLING.isSet()
                && isGreedNodeHit(event.getSource(), target);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void strikeWithMightOfHercules(LivingDamageEvent event) {
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player) || !countsForMightOfHercules(event)) {
            return;
        }
        LivingEntity target = event.getEntityLiving();
        float share = floatValue(player, ModGearAttributes.GREED_MIGHT_OF_HERCULES);
        if (share <= 0F) {
            // Without the node, drop all tally state.
            HERCULES_TALLIES.remove(player.m_142081_());
            return;
        }
        // One tally map per player, created on the first counted hit while the node is present.
        Map<Integer, HerculesTally> tallies = HERCULES_TALLIES.computeIfAbsent(player.m_142081_(), id -> new LinkedHashMap<>());
        HerculesTally tally = tallies.get(target.m_142049_());
        if (tally == null) {
            // The map keeps insertion order, so the first key is the earliest target added, even
            // if it was hit recently; a 33rd new target evicts it.
            if (tallies.size() >= HERCULES_TRACKED_TARGETS) {
                tallies.remove(tallies.keySet().iterator().next());
            }
            tally = new HerculesTally();
            tallies.put(target.m_142049_(), tally);
        }
        // Hits one to nine only buffer: hits goes 1…9 and damage sums their amounts.
        if (tally.hits < HERCULES_HIT_INTERVAL - 1) {
            tally.hits++;
            tally.damage += event.getAmount();
            return;
        }
        // Example: nine hits of 10 damage and a share of 0.5 add 45 to the tenth hit. The strike's
        // own damage is not buffered, and the next hit starts a fresh count.
        float collected = tally.damage * share;
        tally.hits = 0;
        tally.damage = 0F;
        event.setAmount(event.getAmount() + collected);
        GreedPixelBurstMessage.sendGroundPuff(player.m_183503_(), target.m_20182_(),
                false, HERCULES_PIXEL_COUNT, HERCULES_PUFF_RADIUS);
    }

    /**
     * Lucky Seven: each hit has the node chance to proc.
     *
     * @return the number of extra hits for this attack (0 without a proc)
     */
    public static float rollLuckySevenExtraHits(Player player, LivingEntity target) {
        float chance = floatValue(player, ModGearAttributes.GREED_LUCKY_SEVEN);
        // With a chance of 0.15, a proc needs nextFloat below 0.15, which is about 15% of calls; a
        // chance of 1 or more always procs.
        if (chance <= 0F || player.m_21187_().nextFloat() >= chance) {
            return 0F;
        }
        // Feedback only on a proc.
        if (player.f_19853_ instanceof ServerLevel level) {
            GreedPixelBurstMessage.sendGroundPuff(level, target.m_20182_(),
                    false, LUCKY_SEVEN_PIXEL_COUNT, LUCKY_SEVEN_PUFF_RADIUS);
            VaultDamageHelper.markGreedProc(target);
        }
        return 5.0F;
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void parryHit(LivingAttackEvent event) {
        // The parry protects the player being attacked, not the attacker.
        if (!(event.getEntityLiving() instanceof ServerPlayer player)) {
            return;
        }
        int interval = intValue(player, ModGearAttributes.GREED_PARRY);
        // GREED_PARRY holds the interval, and every interval-th real hit is parried.
        if (interval <= 0 || !isRealHit(event.getSource(), player, event.getAmount())) {
            return;
        }
        // With an interval of 4, hits one to three pass; the fourth is cancelled and the counter
        // goes back to 0.
        int hits = HITS_SINCE_PARRY.merge(player.m_142081_(), 1, Integer::sum);
        if (hits < interval) {
            return;
        }
        HITS_SINCE_PARRY.put(player.m_142081_(), 0);
        event.setCanceled(true);
        if (floatValue(player, ModGearAttributes.GREED_RIPOSTE) > 0F) {
            // m_7639_ is non-null here because isRealHit required it to be a LivingEntity.
            UUID parriedAttackerId = event.getSource().m_7639_().m_142081_();
            RIPOSTE_WINDOWS.put(player.m_142081_(), new RiposteWindow(
                    parriedAttackerId, player.f_19853_.m_46467_() + RIPOSTE_WINDOW_TICKS));
        }
        GreedPixelBurstMessage.sendGroundPuff(player.m_183503_(), player.m_20182_(),
                false, PARRY_PIXEL_COUNT, PARRY_PUFF_RADIUS);
    }

    private static boolean isRealHit(DamageSource source, LivingEntity victim, float amount) {
        // Zero damage, attackers that are not living, ticks, reflects and effect attacks never
        // count toward a parry.
        if (amount <= 0F || !(source.m_7639_() instanceof LivingEntity) || isTickOrReflected(source, victim)) {
            return false;
        }
        if (victim.m_6673_(source) || victim.m_21224_()) {
            return false;
        }
        // A hit that gets past the earlier checks counts when f_19802_ is at most 10 or when the
        // amount exceeds f_20898_.
        return victim.f_19802_ <= 10 || amount > victim.f_20898_;
    }

    /**
     * Defensive multipliers that shape how much incoming damage lands. Toughness divides the
     * damage by {@code 1 + x}; the other factors are multiplied in, and the amount is only ever
     * reduced.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void reducePlayerDamageTaken(LivingHurtEvent event) {
        // Only damage to a ServerPlayer is reduced, and sources whose m_19378_ is true are left
        // alone.
        if (!(event.getEntityLiving() instanceof ServerPlayer player) || event.getSource().m_19378_()) {
            return;
        }
        if (VesselMechanicDamageSource.isUnreducible(event.getSource())) {
            return;
        }
        boolean fromGreedMob = event.getSource().m_7639_() instanceof GreedEntity;
        // Toughness divides: a toughness of 1 with drip and charm at 1 gives a multiplier of 0.5,
        // so 20 damage becomes 10.
        float multiplier = DripPower.wornDamageTakenMultiplier(player)
                * GreedyCharmPower.damageTakenMultiplier(player)
                / (1F + getToughness(player, fromGreedMob));
        // The greed mob reduction is clamped to [0, 1], so a value of 0.3 multiplies by 0.7 and
        // anything above 1 zeroes the damage.
        if (fromGreedMob) {
            multiplier *= 1F - Mth.m_14036_(
                    floatValue(player, ModGearAttributes.GREED_MOB_DAMAGE_REDUCTION), 0F, 1F);
        }
        // Combined example: 0.5 from toughness with a Stand Together of 0.3 gives 0.5 × 0.7 =
        // 0.35.
        multiplier *= 1F - getStandTogetherReduction(player);
        // Multipliers at or above 1 are ignored, so this listener can only lower the damage.
        if (multiplier < 1F) {
            event.setAmount(event.getAmount() * multiplier);
        }
    }

    // Toughness divides incoming damage by {@code 1 + x}. Damage from greed mobs additionally
    // counts the Greed Mob toughness bucket.
    public static float getToughness(LivingEntity victim, boolean fromGreedMob) {
        // Both buckets are summed and then clamped at 0, so negative toughness never raises damage
        // through the divisor.
        float toughness = floatValue(victim, ModGearAttributes.GREED_TOUGHNESS);
        if (fromGreedMob) {
            toughness += floatValue(victim, ModGearAttributes.GREED_TOUGHNESS_GREED_MOB);
        }
        return Math.max(0F, toughness);
    }

    private static float getStandTogetherReduction(ServerPlayer victim) {
        // A player outside any party gets no reduction.
        Optional<VaultPartyData.Party> party = VaultPartyData.get(victim.m_183503_()).getParty(victim.m_142081_());
        if (party.isEmpty()) {
            return 0F;
        }
        // The victim's own value seeds the best value, but the victim does not count toward
        // within.
        float best = floatValue(victim, ModGearAttributes.GREED_STAND_TOGETHER);
        int within = 0;
        for (UUID memberId : party.get().getMembers()) {
            if (memberId.equals(victim.m_142081_())) {
                continue;
            }
            ServerPlayer member = victim.m_20194_().m_6846_().m_11259_(memberId);
            // Members who are offline, in another level, have m_6084_ false, are downed, or are
            // beyond 10 blocks (checked on squared distance) are skipped.
            if (member == null || member.f_19853_ != victim.f_19853_ || !member.m_6084_()
                    || DownedPlayerManager.isPlayerDowned(member)
                    || member.m_20280_(victim) > STAND_TOGETHER_RANGE * STAND_TOGETHER_RANGE) {
                continue;
            }
            within++;
            best = Math.max(best, floatValue(member, ModGearAttributes.GREED_STAND_TOGETHER));
        }
        if (within == 0 || best <= 0F) {
            return 0F;
        }
        // The best value is multiplied by the number of nearby members: 0.1 with three near gives
        // 0.3, and with five near it gives 0.5, capped at 0.45.
        return Math.min(STAND_TOGETHER_MAX_REDUCTION, best * within);
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void lifebaneHeal(LivingDamageEvent event) {
        // Only positive damage from a ServerPlayer that passes isGreedNodeHit can heal.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player) || event.getAmount() <= 0F
                || !isGreedNodeHit(event.getSource(), event.getEntityLiving())) {
            return;
        }
        float share = floatValue(player, ModGearAttributes.GREED_LIFEBANE);
        if (share <= 0F) {
            return;
        }
        long gameTime = player.f_19853_.m_46467_();
        Long lastHeal = LAST_LIFEBANE_HEAL_TICK.get(player.m_142081_());
        // The first heal always passes; after that, a hit less than 5 game time units after the
        // last heal does not heal.
        if (lastHeal != null && gameTime - lastHeal < LIFEBANE_TICKS_BETWEEN_HEALS) {
            return;
        }
        LAST_LIFEBANE_HEAL_TICK.put(player.m_142081_(), gameTime);
        // Heals the share times m_21233_; a share of 0.02 with m_21233_ at 40 heals 0.8.
        player.m_5634_(player.m_21233_() * share);
    }

    public static int reduceTaxmanSteal(ServerPlayer victim, int stolen) {
        float shelter = Mth.m_14036_(
                floatValue(victim, ModGearAttributes.GREED_TAX_SHELTER), 0F, 1F);
        // A shelter of 0.25 on 10 stolen gives round(7.5) = 8. With any positive shelter the
        // result is at least 1.
        return shelter <= 0F ? stolen : Math.max(1, Math.round(stolen * (1F - shelter)));
    }

    public static int applyTaxmanBounty(Player killer, int bounty) {
        float bonus = floatValue(killer, ModGearAttributes.GREED_TAXMAN_BOUNTY);
        // Rounded to the nearest integer: a bonus of 0.5 on 7 gives round(10.5) = 11.
        return bonus <= 0F ? bounty : Math.round(bounty * (1F + bonus));
    }

    public static int applySealDiscount(Player payer, int cost) {
        float discount = Mth.m_14036_(
                floatValue(payer, ModGearAttributes.GREED_SEAL_DISCOUNT), 0F, 1F);
        // Unlike the trader price, this has no floor of 1: a discount of 0.3 on 10 gives 7, and a
        // discount of 1 gives 0.
        return discount <= 0F ? cost : Math.round(cost * (1F - discount));
    }

    /** Trader price discount as a fraction, clamped to [0, 1]. */
    public static float getTraderDiscount(Player buyer) {
        return Mth.m_14036_(floatValue(buyer, ModGearAttributes.GREED_TRADER_DISCOUNT), 0F, 1F);
    }

    public static int getTraderPrice(Player buyer, int coinCost) {
        float discount = getTraderDiscount(buyer);
        // Zero or negative costs are returned unchanged.
        if (discount <= 0F || coinCost <= 0) {
            return coinCost;
        }
        // Positive prices stay at least 1: a cost of 3 with a 0.9 discount rounds to 0 and is
        // raised to 1.
        return Math.max(1, Math.round(coinCost * (1F - discount)));
    }

    public static int applyGreedBarGain(Player collector, int amount, Random random) {
        float bonus = floatValue(collector, ModGearAttributes.GREED_BAR_GAIN);
        if (bonus <= 0F || amount <= 0) {
            return amount;
        }
        // Fractional gain is rounded randomly: an amount of 3 with a bonus of 0.5 gives 4.5, so
        // the result is 4 or, half the time, 5, and the expected value stays 4.5.
        float boosted = amount * (1F + bonus);
        int whole = (int) boosted;
        return whole + (random.nextFloat() < boosted - whole ? 1 : 0);
    }

    public static boolean rollsGreedChestDouble(ServerPlayer opener) {
        float chance = floatValue(opener, ModGearAttributes.GREED_CHEST_DOUBLE_CHANCE);
        // The roll itself is delegated to Entropy under its GREED_CHEST_DOUBLE stat; a chance of
        // zero or less never reaches it.
        return (chance > 0F)
                && Entropy.canExecute(opener, Entropy.Stat.GREED_CHEST_DOUBLE, chance);
    }

    /** Revive speed bonus from Lifeline, 0 without the node. */
    public static float getReviveSpeedBonus(ServerPlayer rescuer) {
        // Negative totals are clamped to 0.
        return Math.max(0F, floatValue(rescuer, ModGearAttributes.GREED_LIFELINE));
    }

    /** Whether players revived by {@code rescuer} come back at full health (Lifeline). */
    public static boolean revivesAtFullHealth(ServerPlayer rescuer) {
        // Full-health revives and revive speed come from the same attribute, so any positive speed
        // bonus also means a full-health revive.
        return getReviveSpeedBonus(rescuer) > 0F;
    }

    /** Abilities whose specialized family is in the ignore list do not count for Mastermind. */
    public static boolean countsForMastermind(Ability ability) {
        // Climbs the parent chain until it reaches a SpecializedSkill; if none is found, family
        // ends as null.
        Skill family = ability;
        while (family != null && !(family instanceof SpecializedSkill)) {
            family = family.getParent();
        }
        // With no SpecializedSkill ancestor, the ability's own id is checked against the ignore
        // set.
        return !ABILITY_FAMILIES_MASTERMIND_IGNORES.contains(family == null ? ability.getId() : family.getId());
    }

    /**
     * Whether the next mana ability cast would be a Mastermind cast: either primed by a potion, or
     * the paid-cast counter has reached its threshold while the node is present.
     */
    public static boolean isMastermindCastReady(ServerPlayer caster) {
        MastermindState state = MASTERMIND_STATES.get(caster.m_142081_());
        // A player with the node who has not yet had a counted cast has no state, so this reports
        // false until that cast creates it.
        if (state == null) {
            return false;
        }
        // A potion prime makes the cast ready even when the player has no Mastermind node.
        if (state.potionPrimeShare > 0F) {
            return true;
        }
        if (floatValue(caster, ModGearAttributes.GREED_MASTERMIND) <= 0F) {
            return false;
        }
        // Ready once three paid casts have been counted, which matches the free-cast test in
        // onManaAbilityCast.
        return state.paidCasts >= MASTERMIND_CAST_INTERVAL - 1;
    }

    /** Primes Mastermind for one free empowered cast from an ability potion. */
    public static void primeFromPotion(ServerPlayer caster, float bonusShare) {
        MastermindState state = MASTERMIND_STATES.computeIfAbsent(caster.m_142081_(), id -> new MastermindState());
        // Primes keep the larger share and do not add up: priming 0.3 and then 0.2 leaves 0.3.
        state.potionPrimeShare = Math.max(state.potionPrimeShare, bonusShare);
        showMastermindReadyIfChanged(caster, state);
    }

    /**
     * Called before a mana ability cast. A free cast opens a short empowerment window; the
     * empowered share comes from the potion prime if present, otherwise from the node.
     */
    public static void onManaAbilityCastStarting(ServerPlayer caster, boolean freeCast) {
        MastermindState state = MASTERMIND_STATES.get(caster.m_142081_());
        // Without state nothing is recorded, so no empowerment window opens.
        if (state == null) {
            return;
        }
        // A paid cast writes -1, which also closes any window still open from an earlier free
        // cast.
        state.empoweredUntilGameTime = freeCast ? caster.f_19853_.m_46467_() + MASTERMIND_EMPOWERED_TICKS : -1L;
        // onManaAbilityCast zeroes potionPrimeShare when it uses up a prime, so empoweredByPotion
        // is true here only if this runs while the prime is still set; otherwise the share comes
        // from the node value.
        state.empoweredByPotion = state.potionPrimeShare > 0F;
        state.empoweredShare = state.empoweredByPotion
                ? state.potionPrimeShare
                : floatValue(caster, ModGearAttributes.GREED_MASTERMIND);
    }

    public static void onManaAbilityCastFailed(ServerPlayer caster) {
        MastermindState state = MASTERMIND_STATES.get(caster.m_142081_());
        if (state != null) {
            // Writing -1 closes the window opened by onManaAbilityCastStarting, so a failed cast
            // leaves no empowerment.
            state.empoweredUntilGameTime = -1L;
        }
    }

    /**
     * Tracks paid casts for Mastermind and returns whether the current cast is free.
     *
     * <p>A potion prime is consumed first. Otherwise every {@link #MASTERMIND_CAST_INTERVAL}th
     * cast is free and resets the counter.
     */
    public static boolean onManaAbilityCast(ServerPlayer caster) {
        MastermindState primed = MASTERMIND_STATES.get(caster.m_142081_());
        // A prime is used up before the node is checked, so it gives a free cast even without the
        // node and leaves paidCasts unchanged.
        if (primed != null && primed.potionPrimeShare > 0F) {
            primed.potionPrimeShare = 0F;
            showMastermindReadyIfChanged(caster, primed);
            return true;
        }
        // Losing the node deletes the state and, if needed, tells the client it is no longer
        // ready.
        if (floatValue(caster, ModGearAttributes.GREED_MASTERMIND) <= 0F) {
            forgetMastermind(caster);
            return false;
        }
        MastermindState state = MASTERMIND_STATES.computeIfAbsent(caster.m_142081_(), id -> new MastermindState());
        // The fourth counted cast finds paidCasts at 3, resets it and is free.
        if (state.paidCasts >= MASTERMIND_CAST_INTERVAL - 1) {
            state.paidCasts = 0;
            showMastermindReadyIfChanged(caster, state);
            return true;
        }
        state.paidCasts++;
        showMastermindReadyIfChanged(caster, state);
        return false;
    }

    /** Records one channel tick; every {@link #MASTERMIND_CHANNEL_TICKS_PER_CAST} ticks count as one cast. */
    public static void onChannelManaAbilityTick(ServerPlayer caster) {
        long gameTime = caster.f_19853_.m_46467_();
        MastermindState state = MASTERMIND_STATES.computeIfAbsent(caster.m_142081_(), id -> new MastermindState());
        // Count at most one channel tick per game tick.
        if (state.lastChannelGameTime == gameTime) {
            return;
        }
        state.lastChannelGameTime = gameTime;
        state.channelTicks++;
        if (state.channelTicks < MASTERMIND_CHANNEL_TICKS_PER_CAST) {
            return;
        }
        state.channelTicks = 0;
        // When a channel uses up a prime, it opens the empowerment window itself, since no
        // cast-start call sets it on this path.
        if (state.potionPrimeShare > 0F) {
            state.empoweredUntilGameTime = gameTime + MASTERMIND_EMPOWERED_TICKS;
            state.empoweredByPotion = true;
            state.empoweredShare = state.potionPrimeShare;
            state.potionPrimeShare = 0F;
            showMastermindReadyIfChanged(caster, state);
            return;
        }
        if (floatValue(caster, ModGearAttributes.GREED_MASTERMIND) <= 0F) {
            forgetMastermind(caster);
            return;
        }
        // The fourth 80-tick count is the free one and opens a node-empowered window with the
        // current Mastermind value.
        if (state.paidCasts >= MASTERMIND_CAST_INTERVAL - 1) {
            state.paidCasts = 0;
            state.empoweredUntilGameTime = gameTime + MASTERMIND_EMPOWERED_TICKS;
            state.empoweredByPotion = false;
            state.empoweredShare = floatValue(caster, ModGearAttributes.GREED_MASTERMIND);
            showMastermindReadyIfChanged(caster, state);
            return;
        }
        state.paidCasts++;
        showMastermindReadyIfChanged(caster, state);
    }

    private static void showMastermindReadyIfChanged(ServerPlayer caster, MastermindState state) {
        // The same readiness rule as isMastermindCastReady, without the node check.
        boolean ready = state.potionPrimeShare > 0F || state.paidCasts >= MASTERMIND_CAST_INTERVAL - 1;
        // A message is sent only when readiness changes from what the client was last told.
        if (ready == state.readyShownToCaster) {
            return;
        }
        state.readyShownToCaster = ready;
        ModNetwork.sendTo(new ClientboundMastermindReadyMessage(ready), caster);
    }

    private static void forgetMastermind(ServerPlayer caster) {
        MastermindState state = MASTERMIND_STATES.remove(caster.m_142081_());
        // The client is told false only if it was last told true.
        if (state != null && state.readyShownToCaster) {
            ModNetwork.sendTo(new ClientboundMastermindReadyMessage(false), caster);
        }
    }

    private static boolean isEmpoweredByMastermindNode(ServerPlayer player) {
        MastermindState state = MASTERMIND_STATES.get(player.m_142081_());
        // Only node empowerment qualifies, because potion empowerment goes through
        // abilityDamageIncrease instead; empoweredByPotion decides which of the two paths a window
        // uses.
        return state != null && !state.empoweredByPotion && isEmpowered(player, state);
    }

    private static float potionPrimedAbilityDamageIncrease(ServerPlayer player) {
        MastermindState state = MASTERMIND_STATES.get(player.m_142081_());
        // The potion share counts only while the window is open, and it is added as an ability
        // damage fraction.
        return state != null && state.empoweredByPotion && isEmpowered(player, state) ? state.empoweredShare : 0F;
    }

    private static boolean isEmpowered(ServerPlayer player, MastermindState state) {
        // The window includes its end time: a free cast at time T with 40 ticks of empowerment
        // stays active through T + 40.
        return player.f_19853_.m_46467_() <= state.empoweredUntilGameTime;
    }

    private static float empoweredShareOf(ServerPlayer player) {
        MastermindState state = MASTERMIND_STATES.get(player.m_142081_());
        // Does not check the window; the stat listener reaches it only after
        // isEmpoweredByMastermindNode has passed.
        return state == null ? 0F : state.empoweredShare;
    }

    /** Drops the player's per-player mechanic state on logout so the static maps cannot grow
     * across sessions. */
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID playerId = event.getPlayer().m_142081_();
        HITS_SINCE_PARRY.remove(playerId);
        LAST_LIFEBANE_HEAL_TICK.remove(playerId);
        MASTERMIND_STATES.remove(playerId);
        RIPOSTE_WINDOWS.remove(playerId);
        HERCULES_TALLIES.remove(playerId);
    }

    /** Mutable per-target hit tally for Might of Hercules. */
    private static final class HerculesTally {
        /**
         * Ranges from 0 to 9; the hit that finds it at 9 is the strike.
         */
        private int hits;
        /**
         * Sum of the buffered hit amounts since the last strike.
         */
        private float damage;
    }

    /**
     * readyUntilGameTime is inclusive, because consumeRiposte drops the window only once the game
     * time is strictly greater than it.
     */
    private record RiposteWindow(UUID parriedAttackerId, long readyUntilGameTime) {
    }

    private static final class MastermindState {
        /**
         * Ranges from 0 to 3 between free casts.
         */
        private int paidCasts;
        /**
         * -1 marks that no window is open.
         */
        private long empoweredUntilGameTime = -1L;
        /**
         * Set when a window opens and kept after it closes; readers check the window before using
         * it.
         */
        private float empoweredShare;
        /**
         * Chooses which path the open window feeds: the ability damage increase when true, the
         * ability power multiplier when false.
         */
        private boolean empoweredByPotion;
        /**
         * A value above 0 means primed; it is reset to 0 when a cast or a channel count uses it.
         */
        private float potionPrimeShare;
        /**
         * Ranges from 0 to 79, reset each time a channel count is recorded.
         */
        private int channelTicks;
        /** Game time of the last tick folded into {@link #channelTicks}. */
        private long lastChannelGameTime = -1L;
        /**
         * The last readiness value sent to the client.
         */
        private boolean readyShownToCaster;
    }
}
