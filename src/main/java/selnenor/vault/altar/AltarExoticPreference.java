/*
 * Decides which of a pillar's two demands, plain or exotic, the altar feeds next. Each constant
 * carries a string id; fromId looks a constant up by that id and falls back to BOTH, and stepped
 * cycles through the constants in declaration order. choose returns a fixed side for EXOTIC_ONLY
 * and PLAIN_ONLY. For BOTH it compares what the caller-supplied function reports as available
 * against each side's remaining need.
 */
package selnenor.vault.altar;

import java.util.Arrays;
import java.util.Optional;
import java.util.function.ToLongFunction;

public enum AltarExoticPreference {
    BOTH("exotic_first"),
    EXOTIC_ONLY("exotic_only"),
    PLAIN_ONLY("plain_first");

    public static final AltarExoticPreference DEFAULT = BOTH;

    private final String id;

    AltarExoticPreference(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    public AltarExoticPreference stepped(int direction) {
        var options = values();
        // floorMod wraps in both directions and signum limits the step to one, so stepping
        // PLAIN_ONLY by +5 gives BOTH, and stepping BOTH by -1 gives PLAIN_ONLY.
        var nextIndex = Math.floorMod(this.ordinal() + Integer.signum(direction), options.length);
        return options[nextIndex];
    }

    public Optional<AltarDemand> choose(
            AltarDemand plainSide,
            AltarDemand exoticSide,
            ToLongFunction<AltarDemand> baseItemsAvailable,
            boolean waitWhenNeitherFinishes
    ) {
        if (this == EXOTIC_ONLY) {
            return Optional.of(exoticSide);
        }

        if (this == PLAIN_ONLY) {
            return Optional.of(plainSide);
        }

        // Prefer the exotic side when it can finish its current line.
        long exoticAvailable = baseItemsAvailable.applyAsLong(exoticSide);
        // A side that needs nothing more passes this test whenever the available count is zero or
        // more.
        if (exoticAvailable >= exoticSide.baseItemsNeeded()) {
            return Optional.of(exoticSide);
        }

        long plainAvailable = baseItemsAvailable.applyAsLong(plainSide);
        if (plainAvailable >= plainSide.baseItemsNeeded()) {
            return Optional.of(plainSide);
        }

        // An empty result means neither side is chosen for now. Otherwise the fallback below picks
        // the larger covered share, and exotic wins ties.
        if (waitWhenNeitherFinishes) {
            return Optional.empty();
        }

        // Nothing can finish. Choose the side that can cover more of its current line.
        return Optional.of(coveredShare(plainSide, plainAvailable) > coveredShare(exoticSide, exoticAvailable)
                ? plainSide
                : exoticSide);
    }

    private static double coveredShare(AltarDemand side, long baseItemsAvailable) {
        // A side needing nothing counts as 0 covered. Example: 30 available against 60 needed
        // gives 0.5.
        return side.baseItemsNeeded() <= 0
                ? 0
                : (double) baseItemsAvailable / (double) side.baseItemsNeeded();
    }

    public static AltarExoticPreference fromId(String id) {
        return Arrays.stream(AltarExoticPreference.values())
                .filter(preference -> preference.id.equals(id))
                .findFirst()
                .orElse(DEFAULT);
    }
}
