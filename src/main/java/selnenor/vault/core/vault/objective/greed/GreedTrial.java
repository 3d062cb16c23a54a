/*
 * Describes a trial chosen for a greed cluster: its kind, whether it is a mega trial, and an
 * optional reward. Factory logic keeps the mega and reward fields consistent with the kind.
 */
package selnenor.vault.core.vault.objective.greed;

import selnenor.vault.init.ModConfigs;

import java.util.Optional;

import javax.annotation.Nullable;

public record GreedTrial(GreedTrialKind kind, boolean mega, @Nullable GreedEventReward reward) {
    /**
     * Resolves a trial from its kind id, or from a legacy native faction when no kind id is given.
     */
    public static Optional<GreedTrial> of(@Nullable String kindId, boolean mega,
            @Nullable GreedNatives.Faction legacyFaction, @Nullable GreedEventReward reward) {
        if (kindId != null) {
            // A known id takes precedence over the faction. An unknown id gives an empty result,
            // and the mega flag is kept only when the kind allows it.
            return GreedTrialKind.fromId(kindId)
                    .map(kind -> new GreedTrial(kind, mega && kind.canBeMega(),
                            rewardOrLegacy(kind, reward)));
        }
        // The legacy path is never mega and never carries a reward; a null faction gives an empty
        // result.
        return Optional.ofNullable(legacyFaction)
                .map(faction -> new GreedTrial(GreedTrialKind.ofFaction(faction), false, null));
    }

    @Nullable
    private static GreedEventReward rewardOrLegacy(GreedTrialKind kind, @Nullable GreedEventReward reward) {
        if (reward != null) return reward;
        // An explicit reward always wins. Otherwise, legacy trial crates are used only for kinds
        // without a native faction.
        return kind.paysEventReward() ? GreedEventReward.legacyTrialCrates() : null;
    }

    public Optional<GreedEventReward> getReward() {
        return Optional.ofNullable(this.reward);
    }

    public GreedTrial withoutReward() {
        return new GreedTrial(this.kind, this.mega, null);
    }

    public int mobFactor() {
        // Non-mega trials always use a factor of 1, and mega trials read their factor from the
        // greed cluster config.
        return this.mega ? ModConfigs.GREED_CLUSTERS.getMegaTrialMobFactor() : 1;
    }

    public int rewardFactor() {
        return this.mega ? ModConfigs.GREED_CLUSTERS.getMegaTrialRewardFactor() : 1;
    }

    public String getDisplayName() {
        return (this.mega ? "Mega " : "") + this.kind.getDisplayName();
    }
}
