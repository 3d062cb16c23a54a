/*
 * Names the companion series and picks one at random, weighted by values read from the companions
 * config on each getWeight call.
 */
package selnenor.vault.item;

import selnenor.vault.core.random.RandomSource;
import selnenor.vault.init.ModConfigs;

public enum CompanionSeries {
    LEGEND("Legend"),
    PET("Pet");

    private final String displayName;

    CompanionSeries(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public double getWeight() {
        return ModConfigs.COMPANIONS.getSeriesWeight(this);
    }

    public static CompanionSeries getRandomSeries(RandomSource rand) {
        double total = 0;
        for (CompanionSeries s : CompanionSeries.values()) {
            total += s.getWeight();
        }
        // Weighted pick over running sums: with weights 3 and 1, total is 4, and r = 3.5 passes
        // LEGEND's 3 to land on PET at 4.
        double r = rand.nextDouble() * total;
        double cur = 0;
        for (CompanionSeries s : CompanionSeries.values()) {
            cur += s.getWeight();
            if (r <= cur) {
                return s;
            }
        }
        // Reached only if r exceeds every running sum, as when a NaN weight makes each comparison
        // false.
        return CompanionSeries.LEGEND;
    }
}
