/*
 * Keeps two kinds of per-player charge that a cast later cashes in as extra damage share.
 * recordMeleeHit counts Unlucky charges on melee hits and stores them as the level of the UNLUCKY
 * effect, so the effect itself holds that state alongside the per-tick guard map. spendCastShare
 * reads and clears those charges together with the held BATTLE_CRY stacks. The shares come from
 * EtchingHelper.getBestEtchingValue.
 */
package selnenor.vault.gear.etching;

import selnenor.vault.init.ModEffects;
import selnenor.vault.init.ModSounds;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;

public final class AttackAbilityEtchings {
    public static final int UNLUCKY_HITS_TO_PRIME = 5;

    // Most Battle Cry stacks a single cast can spend.
    private static final int CALL_TO_ARMS_STACKS_PER_CAST = 20;

    // How long the shown Unlucky charges last.
    private static final int CHARGE_EFFECT_TICKS = 20 * 60;

    private static final float PRIMED_SOUND_VOLUME = 0.5F;
    private static final float PRIMED_SOUND_PITCH = 0.6F;
    private static final float SPENT_SOUND_VOLUME = 0.6F;
    private static final float SPENT_SOUND_PITCH = 0.5F;

    // Several hits by one player in the same tick count as a single hit.
    private static final Map<ServerPlayer, Long> LAST_COUNTED_TICK = Collections.synchronizedMap(new WeakHashMap<>());

    private AttackAbilityEtchings() {
    }

    /**
     * Counts a melee hit toward the Unlucky charge: each unlucky hit adds a
     * charge, a lucky hit clears them. Without the etching the charges are
     * cleared. Once primed, further hits leave the charges for the next cast to
     * spend.
     */
    public static void recordMeleeHit(ServerPlayer player, boolean luckyHit) {
        // Without the etching the guard map is never touched, so the first hit after equipping it
        // always counts.
        if (EtchingHelper.getBestEtchingValue(player, EtchingGearAttributes.UNLUCKY).isEmpty()) {
            player.m_21195_(ModEffects.UNLUCKY);
            return;
        }

        long now = player.f_19853_.m_46467_();
        // put records this tick before the checks below, so a lucky or already primed hit also
        // uses up the tick.
        Long lastCounted = LAST_COUNTED_TICK.put(player, now);

        if (lastCounted != null && lastCounted == now) {
            return;
        }

        int charges = chargesOf(player);

        // Once at the threshold, hits are ignored until spendUnluckyPrime clears the effect.
        if (charges >= UNLUCKY_HITS_TO_PRIME) {
            return;
        }

        if (luckyHit) {
            player.m_21195_(ModEffects.UNLUCKY);
        } else {
            // From 4 charges, an unlucky hit shows 5 and plays the primed sound once, on the hit
            // that reaches the threshold.
            showCharges(player, charges + 1);

            if (charges + 1 >= UNLUCKY_HITS_TO_PRIME) {
                player.f_19853_.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        ModSounds.UNLUCKY_PRIMED, SoundSource.PLAYERS, PRIMED_SOUND_VOLUME, PRIMED_SOUND_PITCH);
            }
        }
    }

    /**
     * Spends the charges for a cast and returns the extra share: a primed Unlucky
     * charge adds its whole share once, and each Battle Cry stack adds the Call to
     * Arms share, up to a fixed number of stacks per cast. The two are summed.
     */
    public static float spendCastShare(ServerPlayer player) {
        return spendUnluckyPrime(player) + spendCallToArmsStacks(player);
    }

    private static float spendUnluckyPrime(ServerPlayer player) {
        if (chargesOf(player) < UNLUCKY_HITS_TO_PRIME) {
            return 0F;
        }

        // The charges are cleared even when the share is 0, but the sound plays only for a
        // positive share.
        player.m_21195_(ModEffects.UNLUCKY);
        float share = EtchingHelper.getBestEtchingValue(player, EtchingGearAttributes.UNLUCKY).orElse(0F);

        if (share > 0F) {
            player.f_19853_.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    ModSounds.UNLUCKY_SPENT, SoundSource.PLAYERS, SPENT_SOUND_VOLUME, SPENT_SOUND_PITCH);
        }

        return share;
    }

    private static float spendCallToArmsStacks(ServerPlayer player) {
        float sharePerStack = EtchingHelper.getBestEtchingValue(player, EtchingGearAttributes.CALL_TO_ARMS).orElse(0F);
        MobEffectInstance battleCry = player.m_21124_(ModEffects.BATTLE_CRY);

        // Without a positive share, the Battle Cry stacks stay in place.
        if (sharePerStack <= 0F || battleCry == null) {
            return 0F;
        }

        // Stacks are stored one lower in the effect, as showCharges also does. With 25 stacks held
        // and a share of 0.02, 20 are spent for 0.4, and the effect comes back holding 5.
        int stacksHeld = battleCry.m_19564_() + 1;
        int stacksSpent = Math.min(stacksHeld, CALL_TO_ARMS_STACKS_PER_CAST);

        player.m_21195_(ModEffects.BATTLE_CRY);

        if (stacksHeld > stacksSpent) {
            // The stacks past the cap carry over, with the effect's remaining duration.
            player.m_7292_(new MobEffectInstance(
                    ModEffects.BATTLE_CRY, battleCry.m_19557_(), stacksHeld - stacksSpent - 1, false, false, true));
        }

        return sharePerStack * stacksSpent;
    }

    private static int chargesOf(ServerPlayer player) {
        MobEffectInstance shown = player.m_21124_(ModEffects.UNLUCKY);

        return shown == null ? 0 : shown.m_19564_() + 1;
    }

    private static void showCharges(ServerPlayer player, int charges) {
        player.m_21195_(ModEffects.UNLUCKY);
        // Removing first lets the new level replace the old one outright, and each charge restarts
        // the duration. Charges lapse only after CHARGE_EFFECT_TICKS pass without a new one.
        player.m_7292_(new MobEffectInstance(ModEffects.UNLUCKY, CHARGE_EFFECT_TICKS, charges - 1, false, false, true));
    }
}
