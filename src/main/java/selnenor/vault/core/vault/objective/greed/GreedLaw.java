/*
 * Enumerates the laws a Greed Seal can apply. Each law is keyed by a stored id string that fromId
 * maps back to a constant. describe turns a law's summed fractional amount into player text.
 */
package selnenor.vault.core.vault.objective.greed;

import java.util.Arrays;
import java.util.Optional;

// Laws a Greed Seal can apply, each with a readable description of its total amount.
public enum GreedLaw {

    GREED_GAIN("greed_gain"),
    MORE_CHESTS("more_chests"),
    TIMEKEEPERS("timekeepers"),
    ONSLAUGHT("onslaught"),
    CHEST_RESPAWN("chest_respawn");

    /**
     * Amounts are fractions, so 0.25 is shown as 25.
     */
    private static final float PERCENT = 100F;

    private final String id;

    GreedLaw(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    /**
     * Exact, case-sensitive match; an unknown id gives empty.
     */
    public static Optional<GreedLaw> fromId(String id) {
        return Arrays.stream(GreedLaw.values()).filter(v -> v.id.equals(id)).findFirst();
    }

    // Describes the law with its total amount shown as a rounded percentage.
    public String describe(float totalAmount) {
        // The switch expression has no default, so a new constant without a case here fails to
        // compile.
        return switch (this) {
            case GREED_GAIN -> "+" + GreedLaw.percent(totalAmount) + "% Greed Gain";
            case MORE_CHESTS -> "+" + GreedLaw.percent(totalAmount) + "% Chests";
            case TIMEKEEPERS -> "Timekeepers give +" + GreedLaw.percent(totalAmount) + "% time";
            case ONSLAUGHT -> "+" + GreedLaw.percent(totalAmount) + "% Mob Spawns";
            case CHEST_RESPAWN ->
                    "Looted chests have a " + GreedLaw.percent(totalAmount) + "% chance to come back";
        };
    }

    private static int percent(float amount) {
        // Math.round rounds halves up: 0.125 gives 12.5, shown as 13.
        return Math.round(amount * GreedLaw.PERCENT);
    }
}
