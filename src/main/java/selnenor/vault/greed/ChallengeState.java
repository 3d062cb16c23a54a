/*
 * Lists the states a greed challenge slot can be in and maps stored ordinals back to them.
 */
package selnenor.vault.greed;

public enum ChallengeState {
    AVAILABLE,
    ATTEMPTED,
    COMPLETE,
    SKIPPED;

    public static ChallengeState fromOrdinal(int ordinal) {
        ChallengeState[] values = values();
        // Out-of-range ordinals, such as -1 or 4, fall back to AVAILABLE.
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : AVAILABLE;
    }
}
