/*
 * Softens damage to server-side players in two stages, held in weak per-player maps.
 * shapeIncomingHit first caps the damage taken in one game tick using HIT_CAP_PROTECTION and
 * discards the excess. It then holds back whatever exceeds the HIT_SPREAD threshold in that tick
 * and queues it as a SpreadHit. The player tick handler dealSpreadDamage later pays out the queued
 * slices through takeSpreadDamage, which works on absorption and health directly. The two stages
 * keep separate running totals, so the spread stage sees only damage that survived the cap.
 */
package selnenor.vault.gear.etching;

import selnenor.vault.init.ModEffects;
import selnenor.vault.world.data.DownedPlayerManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered on the Forge bus, so dealSpreadDamage runs on every player tick.
 */
@Mod.EventBusSubscriber(modid = "the_vault", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DefenceEtchings {
    private static final Map<Player, DamageInTick> CAPPED_DAMAGE_BY_PLAYER = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<Player, DamageInTick> UNSPREAD_DAMAGE_BY_PLAYER = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<Player, List<SpreadHit>> SPREAD_HITS_BY_PLAYER = Collections.synchronizedMap(new WeakHashMap<>());

    private static final int HAVEN_SANCTUARY_TICKS = 30;
    private static final int BRACE_SLICES = 8;
    private static final int BRACE_TICKS_PER_SLICE = 10;

    private DefenceEtchings() {
    }

    /**
     * Shapes a hit on a server-side player: first the damage taken in one tick is
     * capped to a share of max health, then the damage above the spread threshold
     * is split into slices dealt later, one every few ticks starting a period
     * after the hit. Client-side entities, non-players, non-positive damage and
     * sources for which {@code m_19378_()} is true are left unchanged.
     */
    public static float shapeIncomingHit(LivingEntity entity, DamageSource source, float damage) {
        if (!(entity instanceof Player player)
                || player.f_19853_.f_46443_
                || damage <= 0F
                || source.m_19378_()) {
            return damage;
        }

        // The cap runs first, so spreading only ever works on the capped damage.
        return spreadAboveThreshold(player, source, capSingleHit(player, damage));
    }

    private static float capSingleHit(Player player, float damage) {
        Optional<Float> share = EtchingHelper.getBestEtchingValue(player, EtchingGearAttributes.HIT_CAP_PROTECTION);

        if (share.isEmpty()) {
            return damage;
        }

        // The capped excess is simply not returned, so it is never dealt.
        return limitDamageInTick(CAPPED_DAMAGE_BY_PLAYER, player, damage, maxHealthShareLeftBy(player, share.get()));
    }

    private static float spreadAboveThreshold(Player player, DamageSource source, float damage) {
        Optional<Float> share = EtchingHelper.getBestEtchingValue(player, EtchingGearAttributes.HIT_SPREAD);

        if (share.isEmpty() || damage <= 0F) {
            return damage;
        }

        // With max health 20 and a share of 0.75, the threshold is 5. A hit of 13 lands 5 now and
        // spreads 8, as 8 slices of 1 at 10, 20 and so on up to 80 ticks after the hit.
        float landsNow = limitDamageInTick(UNSPREAD_DAMAGE_BY_PLAYER, player, damage, maxHealthShareLeftBy(player, share.get()));
        float spreadDamage = damage - landsNow;

        if (spreadDamage > 0F) {
            long firstSliceTime = player.f_19853_.m_46467_() + BRACE_TICKS_PER_SLICE;

            SPREAD_HITS_BY_PLAYER
                    .computeIfAbsent(player, ignored -> new ArrayList<>())
                    .add(new SpreadHit(source, spreadDamage / BRACE_SLICES, firstSliceTime));
        }

        return landsNow;
    }

    /**
     * The share is clamped: a share of 1 or more gives a limit of 0, and a negative share leaves
     * the full max health.
     */
    private static float maxHealthShareLeftBy(Player player, float protectedShare) {
        return player.m_21233_() * (1F - Mth.m_14036_(protectedShare, 0F, 1F));
    }

    private static float limitDamageInTick(
            Map<Player, DamageInTick> damageByPlayer,
            Player player,
            float damage,
            float limitPerTick
    ) {
        long gameTime = player.f_19853_.m_46467_();
        DamageInTick earlier = damageByPlayer.get(player);

        float alreadyTakenThisTick = earlier != null && earlier.gameTime() == gameTime
                ? earlier.damageTaken()
                : 0F;

        // With a limit of 8, a hit of 5 passes whole, a second hit of 6 in the same tick gets 3,
        // and a third gets 0. A new game tick starts again from 0 because the stored tick no
        // longer matches.
        float limitedDamage = Math.min(damage, Math.max(0F, limitPerTick - alreadyTakenThisTick));

        // The total is written even when nothing got through, so the entry always holds the latest
        // tick seen.
        damageByPlayer.put(player, new DamageInTick(gameTime, alreadyTakenThisTick + limitedDamage));

        return limitedDamage;
    }

    // At the end of each player tick, deals the slices that have come due, summed
    // into one damage with the source of the last slice.
    @SubscribeEvent
    public static void dealSpreadDamage(TickEvent.PlayerTickEvent event) {
        // The empty-map check lets most ticks return before any per-player lookup.
        if (event.phase != TickEvent.Phase.END
                || SPREAD_HITS_BY_PLAYER.isEmpty()
                || !(event.player instanceof ServerPlayer player)) {
            return;
        }

        List<SpreadHit> hits = SPREAD_HITS_BY_PLAYER.get(player);

        if (hits == null) {
            return;
        }

        if (player.m_21224_() || player.m_5833_() || DownedPlayerManager.isPlayerDowned(player)) {
            // Dead, spectating or downed players drop what they still owe.
            SPREAD_HITS_BY_PLAYER.remove(player);
            return;
        }

        long gameTime = player.f_19853_.m_46467_();
        float dueDamage = 0F;
        DamageSource lastSource = null;

        for (Iterator<SpreadHit> hitIterator = hits.iterator(); hitIterator.hasNext(); ) {
            SpreadHit hit = hitIterator.next();

            // Slices that are not yet due stay queued, and all due slices are added into one
            // damage.
            if (gameTime < hit.nextSliceTime) {
                continue;
            }

            dueDamage += hit.damagePerSlice;
            lastSource = hit.source;

            if (++hit.slicesDealt >= BRACE_SLICES) {
                hitIterator.remove();
            } else {
                // The next slice is timed from this tick rather than the planned one, so a late
                // tick pushes the remaining slices later instead of dealing them in a burst.
                hit.nextSliceTime = gameTime + BRACE_TICKS_PER_SLICE;
            }
        }

        // Dropping the empty list keeps the map empty when nothing is owed, which lets the early
        // check return.
        if (hits.isEmpty()) {
            SPREAD_HITS_BY_PLAYER.remove(player);
        }

        if (lastSource != null) {
            takeSpreadDamage(player, dueDamage, lastSource);
        }
    }

    // Drains absorption first, then sets health directly; kills the player with
    // the given source if that leaves them dead.
    private static void takeSpreadDamage(ServerPlayer player, float damage, DamageSource source) {
        // With 3 absorption and 5 damage, absorption drops to 0 and health drops by 2.
        float absorbed = Math.min(player.m_6103_(), damage);

        player.m_7911_(player.m_6103_() - absorbed);

        float healthDamage = damage - absorbed;

        if (healthDamage <= 0f) {
            return;
        }

        player.m_21153_(player.m_21223_() - healthDamage);

        if (player.m_21224_()) {
            // The queue is cleared before the kill, so no later slice lands on a dead player.
            SPREAD_HITS_BY_PLAYER.remove(player);
            player.m_6667_(source);
        }
    }

    /**
     * Grants Sanctuary for {@code durationTicks} with {@code round(share * 100)}
     * stacks of damage reduction; nothing when that rounds to zero or less.
     */
    public static void grantSanctuary(LivingEntity protectedEntity, float damageReductionShare, int durationTicks) {
        // A share of 0.25 gives 25, stored one lower as 24. A share of 0.004 rounds to 0 and
        // grants nothing.
        int reductionPercent = Math.round(damageReductionShare * 100F);

        if (reductionPercent > 0) {
            protectedEntity.m_7292_(new MobEffectInstance(
                    ModEffects.SANCTUARY, durationTicks, reductionPercent - 1, false, false, true));
        }
    }

    /**
     * When the cloud owner's healing cloud heals an entity, that entity gets
     * Sanctuary at the owner's best worn
     * {@link EtchingGearAttributes#HEALING_CLOUD_GUARD}.
     */
    public static void grantHavenInHealingCloud(Player cloudOwner, LivingEntity healedEntity) {
        EtchingHelper.getBestEtchingValue(cloudOwner, EtchingGearAttributes.HEALING_CLOUD_GUARD)
                .ifPresent(share -> grantSanctuary(healedEntity, share, HAVEN_SANCTUARY_TICKS));
    }

    /**
     * Holds the tick a running total belongs to and the damage let through during that tick.
     */
    public record DamageInTick(long gameTime, float damageTaken) {
    }

    private static final class SpreadHit {
        private final DamageSource source;
        private final float damagePerSlice;

        /**
         * These two fields change as slices are paid, while the slice size stays fixed from the
         * hit.
         */
        private long nextSliceTime;
        private int slicesDealt;

        private SpreadHit(DamageSource source, float damagePerSlice, long nextSliceTime) {
            this.source = source;
            this.damagePerSlice = damagePerSlice;
            this.nextSliceTime = nextSliceTime;
        }
    }
}
