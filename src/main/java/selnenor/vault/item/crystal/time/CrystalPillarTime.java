/*
 * Converts a crystal's Exotic Pillar count into granted seconds through the grade table, then into
 * ticks at 20 per second, and adds those ticks to a running vault's clock. gainTicks serves both
 * applyTo here and the pre-run estimate, so the live grant and the predicted grant always use the
 * same number.
 */
package selnenor.vault.item.crystal.time;

import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.time.TickClock;
import selnenor.vault.core.vault.time.TickStopwatch;
import selnenor.vault.core.vault.time.TickTimer;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.VaultCrystalGrade;

/**
 * Decides how much Vault time a crystal grants for the Exotic Pillars socketed into it.
 * The magnitude is a pure function of the pillar count.
 */
public final class CrystalPillarTime {

    private static final int TICKS_PER_SECOND = 20;

    private CrystalPillarTime() {
    }

    /** Seconds of Vault time a crystal grants from its Exotic Pillar gem sockets. */
    public static int gainSeconds(CrystalData crystal) {
        return VaultCrystalGrade.exoticTimeGainSeconds(crystal.getProperties().getExoticPillarCount());
    }

    /** Ticks of Vault time a crystal grants from its Exotic Pillar gem sockets. */
    public static int gainTicks(CrystalData crystal) {
        // Example: a 30-second grant becomes 600 ticks. A zero or negative grant stays
        // non-positive, and applyTo then returns early.
        return CrystalPillarTime.gainSeconds(crystal) * TICKS_PER_SECOND;
    }

    /**
     * Adds this crystal's pillar time onto the live vault clock. A no-op when there are no
     * pillars, when the objective dictates the run's time, or under an infinite clock.
     */
    public static void applyTo(Vault vault, CrystalData crystal) {
        int gainTicks = gainTicks(crystal);
        if (gainTicks <= 0 || crystal.getObjective().setsOwnVaultTime()) {
            return;
        }

        vault.ifPresent(Vault.CLOCK, clock -> {
            if (clock.has(TickClock.INFINITE)) {
                return;
            }
            // A countdown timer gains display time, but a stopwatch gains only by raising its
            // limit. A stopwatch without a limit, or any other clock type, is left unchanged.
            if (clock instanceof TickTimer) {
                clock.set(TickClock.DISPLAY_TIME, clock.get(TickClock.DISPLAY_TIME) + gainTicks);
            } else if (clock instanceof TickStopwatch && clock.has(TickStopwatch.LIMIT)) {
                clock.set(TickStopwatch.LIMIT, clock.get(TickStopwatch.LIMIT) + gainTicks);
            }
        });
    }
}
