/*
 * Config row for one greed challenge: display name, description, challenge crystal id, and an
 * inclusive tier window that isEligibleForTier checks against a player's greed tier.
 */
package selnenor.vault.config.greed;

import com.google.gson.annotations.Expose;

public class GreedChallengeEntry {

    @Expose
    private String displayName;
    @Expose
    private String description;
    @Expose
    private String challengeCrystalId;
    @Expose
    private int minTier;
    @Expose
    private int maxTier; // 0 = no upper limit

    public String getDisplayName() {
        return this.displayName;
    }

    public String getDescription() {
        return this.description;
    }

    public String getChallengeCrystalId() {
        return this.challengeCrystalId;
    }

    public int getMinTier() {
        return this.minTier;
    }

    public int getMaxTier() {
        return this.maxTier;
    }

    /**
     * Check if this challenge is eligible for a player at the given Greed tier.
     */
    public boolean isEligibleForTier(int greedTier) {
        if (greedTier < this.minTier) {
            return false;
        }
        // A maxTier of 0 or below drops the upper bound: with minTier 3 and maxTier 0, tier 50
        // passes; with maxTier 5, tier 6 fails and tier 5 passes.
        if (this.maxTier > 0 && greedTier > this.maxTier) {
            return false;
        }
        return true;
    }
}
