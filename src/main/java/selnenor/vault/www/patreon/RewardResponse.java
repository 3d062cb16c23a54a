/*
 * Holds a reward response's tier list and current tier, and maps them to PatreonTier values;
 * activeTier picks the one tier that applies.
 */
package selnenor.vault.www.patreon;

import java.util.List;
import java.util.Optional;

public class RewardResponse {
    private String uuid;

    public static class Tier {
        private String name;
        private String id;
    }

    private List<Tier> tier;
    private Tier currentTier;

    public List<PatreonTier> convertTiers() {
        return tier.stream().map(t -> PatreonTier.fromName(t.name)).toList();
    }

    // A LEGEND entry in the tier list takes precedence over the current tier
    public Optional<PatreonTier> activeTier() {
        // The null check comes first because convertTiers streams the list directly.
        if (tier != null && convertTiers().contains(PatreonTier.LEGEND)) {
            return Optional.of(PatreonTier.LEGEND);
        }
        // ofNullable gives empty when fromName returns null for the current tier's name.
        return currentTier == null ? Optional.empty() : Optional.ofNullable(PatreonTier.fromName(currentTier.name));
    }
}
