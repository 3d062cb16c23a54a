package selnenor.vault.gear.etching;

import com.mojang.datafixers.util.Pair;

import selnenor.vault.init.ModEffects;
import selnenor.vault.skill.ability.effect.RampageAbility;
import selnenor.vault.skill.ability.effect.spi.core.Ability;
import selnenor.vault.skill.tree.AbilityTree;
import selnenor.vault.world.data.PlayerAbilitiesData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Lucky Hit etchings: the extra lucky hit damage share, Bloodluck, the Ice Bolt share and the random
 * cooldown reduction.
 */
@Mod.EventBusSubscriber(modid = "the_vault", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LuckyHitEtchings {

    // Active Bloodluck buff per player.
    private static final Map<UUID, BloodluckBuff> BLOODLUCK_BY_PLAYER = new ConcurrentHashMap<>();
    // The time of the last cooldown reduction, per player per ability id
    private static final Map<UUID, Map<String, Long>> LUCKY_RESET_CUT_TIMES_BY_PLAYER =
            new ConcurrentHashMap<>();

    /**
     * Each ability can have its cooldown cut at most once per 20 ticks.
     */
    private static final long LUCKY_RESET_TICKS_BETWEEN_CUTS_PER_ABILITY = 20L;

    private LuckyHitEtchings() {}

    /**
     * The extra share of a lucky hit's damage: the base etching, Desperate Fortune below its health
     * threshold, the Rampage bonus while Rampage is active, and any active Bloodluck buff.
     */
    public static float damageShare(ServerPlayer attacker) {
        // The shares add up. For example, base 0.2, plus Desperate Fortune 0.1 at 30% health with
        // a 0.5 threshold, plus Bloodluck 0.15, gives 0.45.
        float share = EtchingHelper.getBestEtchingValue(attacker, EtchingGearAttributes.LUCKY_HIT_DAMAGE)
                .orElse(0.0F);

        // With zero max health the player counts as full health. This avoids dividing by zero and
        // keeps Desperate Fortune off.
        float healthShare = attacker.m_21233_() > 0.0F
                ? attacker.m_21223_() / attacker.m_21233_()
                : 1.0F;

        // The Desperate Fortune value pairs a share with a health threshold. It applies only
        // strictly below the threshold.
        share += EtchingHelper.getBestEtchingValue(attacker, EtchingGearAttributes.LUCKY_LOW_HEALTH)
                .filter(desperateFortune -> healthShare < desperateFortune.getSecond())
                .map(Pair::getFirst)
                .orElse(0.0F);

        if (RampageAbility.RampageEffect.hasAnyRampageEffect(attacker)) {
            share += EtchingHelper.getBestEtchingValue(attacker, EtchingGearAttributes.RAMPAGE_LUCKY_HIT)
                    .orElse(0.0F);
        }

        // Reading the buff also removes it once it has expired.
        share += activeBloodluckShare(attacker);

        return share;
    }

    /** Whether the caster's Ice Bolt can trigger a lucky hit. */
    public static boolean letsIceBoltProcLuckyHit(ServerPlayer caster) {
        // Only the presence of the etching matters here, not its value.
        return EtchingHelper.getBestEtching(caster, EtchingGearAttributes.ICE_BOLT_LUCKY_SHARE).isPresent();
    }

    /** The share of the lucky hit damage an Ice Bolt lucky hit deals, or zero without the etching. */
    public static float iceBoltShareOfLuckyHitDamage(ServerPlayer attacker) {
        return EtchingHelper.getBestEtchingValue(attacker, EtchingGearAttributes.ICE_BOLT_LUCKY_SHARE)
                .orElse(0.0F);
    }

    /**
     * Grants the player a Bloodluck buff. An unexpired buff keeps the larger share and takes the new
     * expiry; an expired one is replaced.
     */
    public static void grantBloodluck(ServerPlayer player, float damageShare, int durationTicks) {
        long gameTime = player.f_19853_.m_46467_();
        // For example, a buff of 0.3 until tick 500, refreshed at tick 450 with 0.2 for 100 ticks,
        // becomes 0.3 until tick 550.
        BLOODLUCK_BY_PLAYER.merge(
                player.m_142081_(),
                new BloodluckBuff(damageShare, gameTime + durationTicks),
                (current, fresh) -> gameTime > current.expiresAtGameTime()
                        ? fresh
                        : new BloodluckBuff(Math.max(current.damageShare(), fresh.damageShare()),
                                fresh.expiresAtGameTime()));
        // The effect only mirrors the duration. The share itself is always read from the map.
        player.m_7292_(new MobEffectInstance(
                ModEffects.LIFE_TAP_LUCKY_HIT, durationTicks, 0, false, false, true));
    }

    /**
     * Both per-player maps are cleared on logout, so they do not keep entries for absent players.
     */
    @SubscribeEvent
    public static void forgetBloodluckOnLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        BLOODLUCK_BY_PLAYER.remove(event.getPlayer().m_142081_());
        LUCKY_RESET_CUT_TIMES_BY_PLAYER.remove(event.getPlayer().m_142081_());
    }

    /** The active Bloodluck share; an expired buff is removed on the way. */
    private static float activeBloodluckShare(ServerPlayer attacker) {
        BloodluckBuff buff = BLOODLUCK_BY_PLAYER.get(attacker.m_142081_());
        if (buff == null) {
            return 0.0F;
        }
        // The comparison is strict, so the buff still applies on its expiry tick.
        if (attacker.f_19853_.m_46467_() > buff.expiresAtGameTime()) {
            BLOODLUCK_BY_PLAYER.remove(attacker.m_142081_());
            return 0.0F;
        }
        return buff.damageShare();
    }

    /**
     * Cuts a share of the remaining cooldown of one randomly chosen unlocked ability that has a cooldown.
     * Each ability can be cut at most once every {@code LUCKY_RESET_TICKS_BETWEEN_CUTS_PER_ABILITY} ticks.
     */
    public static void reduceRandomCooldown(ServerPlayer attacker) {
        EtchingHelper.getBestEtchingValue(attacker, EtchingGearAttributes.LUCKY_COOLDOWN_RESET_PERCENT)
                .ifPresent(shareOfRemainingCooldown -> {
                    AbilityTree abilities = PlayerAbilitiesData.get((ServerLevel) attacker.f_19853_)
                            .getAbilities(attacker);
                    long gameTime = attacker.f_19853_.m_46467_();
                    Map<String, Long> lastCutTimes = LUCKY_RESET_CUT_TIMES_BY_PLAYER.computeIfAbsent(
                            attacker.m_142081_(), uuid -> new HashMap<>());

                    // A never-cut ability defaults far enough in the past that the subtraction can't overflow.
                    List<selnenor.vault.skill.ability.effect.spi.core.Ability> abilitiesOnCooldown =
                            abilities.getAll(
                                    Ability.class,
                                    ability -> ability.isUnlocked()
                                            && ability.getCooldown().isPresent()
                                            && gameTime - lastCutTimes.getOrDefault(
                                                            ability.getId(), Long.MIN_VALUE / 2)
                                                    >= LUCKY_RESET_TICKS_BETWEEN_CUTS_PER_ABILITY);

                    // When no ability qualifies, no cut time is recorded.
                    if (abilitiesOnCooldown.isEmpty()) {
                        return;
                    }
                    selnenor.vault.skill.ability.effect.spi.core.Ability chosen =
                            abilitiesOnCooldown.get(
                            attacker.m_21187_().nextInt(abilitiesOnCooldown.size()));
                    // The time is recorded before the cut, so it counts even when the cut rounds
                    // to zero ticks.
                    lastCutTimes.put(chosen.getId(), gameTime);
                    // For example, 90 remaining ticks with a share of 0.25 gives 22.5, which
                    // rounds to a cut of 23 ticks.
                    chosen.getCooldown().ifPresent(cooldown -> chosen.reduceCooldownBy(Math.round(
                            cooldown.getRemainingTicks() * shareOfRemainingCooldown)));
                });
    }

    private record BloodluckBuff(float damageShare, long expiresAtGameTime) {}
}
