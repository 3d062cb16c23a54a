/*
 * Lists a raid's phases in declared order. The curtain spans break through cleared, and fighting
 * spans only horn and wave.
 */
package selnenor.vault.core.vault.objective.raid;

/** The phases of a raid, in order. */
public enum RaidPhase {
    ARRIVING,
    BREAK,
    HORN,
    WAVE,
    CLEARED,
    PAYOUT,
    DONE;

    /** True from the break through the cleared phase. */
    public boolean isCurtainUp() {
        return this == BREAK || this == HORN || this == WAVE || this == CLEARED;
    }

    /** True during the horn and wave phases. */
    public boolean isFighting() {
        return this == HORN || this == WAVE;
    }
}
