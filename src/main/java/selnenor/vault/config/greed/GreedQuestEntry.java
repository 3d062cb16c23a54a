/*
 * Describes one quest option that can be offered at certain greed tiers. It holds texts, a tier
 * window, a cooldown, an inclusive reputation reward range, a selection weight, a scalar, an icon
 * and the Task to perform. isEligibleForTier filters entries by tier, and rollReputationReward
 * draws the payout from the caller's Random.
 */
package selnenor.vault.config.greed;

import com.google.gson.annotations.Expose;

import selnenor.vault.task.Task;

import java.util.Random;

public class GreedQuestEntry {

    @Expose
    private String id;

    @Expose
    private String displayName;

    @Expose
    private String description;

    @Expose
    private int minTier;

    /**
     * A negative value means there is no upper tier limit; see isEligibleForTier.
     */
    @Expose
    private int maxTier = -1;

    @Expose
    private int cooldownSeconds;

    @Expose
    private int repRewardMin;

    @Expose
    private int repRewardMax;

    @Expose
    private int weight = 1;

    @Expose
    private double scalar = 1.0;

    @Expose
    private String icon;

    @Expose
    private Task task;

    /**
     * The no-argument constructor leaves the field initialisers in effect: maxTier -1, weight 1
     * and scalar 1.0.
     */
    public GreedQuestEntry() {
    }

    /**
     * The icon is not a parameter, so it stays null for entries built this way.
     */
    public GreedQuestEntry(String id, String displayName, String description, int minTier, int maxTier,
                           int cooldownSeconds, int repRewardMin, int repRewardMax,
                           int weight, double scalar, Task task) {
        this.id = id;
        this.displayName = displayName;
        this.description = description;
        this.minTier = minTier;
        this.maxTier = maxTier;
        this.cooldownSeconds = cooldownSeconds;
        this.repRewardMin = repRewardMin;
        this.repRewardMax = repRewardMax;
        this.weight = weight;
        this.scalar = scalar;
        this.task = task;
    }

    public String getId() {
        return this.id;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String getDescription() {
        return this.description;
    }

    public int getMinTier() {
        return this.minTier;
    }

    public int getMaxTier() {
        return this.maxTier;
    }

    public int getCooldownSeconds() {
        return this.cooldownSeconds;
    }

    public int getRepRewardMin() {
        return this.repRewardMin;
    }

    public int getRepRewardMax() {
        return this.repRewardMax;
    }

    /**
     * Draws a whole number between min and max, inclusive at both ends. With min 5 and max 8,
     * nextInt(4) gives 0 to 3, so the result is 5 to 8. When min is greater than or equal to max,
     * min is returned and random is not used.
     */
    public int rollReputationReward(Random random) {
        if (this.repRewardMin >= this.repRewardMax) {
            return this.repRewardMin;
        }
        return this.repRewardMin + random.nextInt(this.repRewardMax - this.repRewardMin + 1);
    }

    public int getWeight() {
        return this.weight;
    }

    public double getScalar() {
        return this.scalar;
    }

    /**
     * Both bounds are inclusive. With minTier 2 and maxTier 4, tiers 2 to 4 pass and tier 5 fails.
     * With maxTier -1, every tier from 2 up passes.
     */
    public boolean isEligibleForTier(int greedTier) {
        return greedTier >= this.minTier && (this.maxTier < 0 || greedTier <= this.maxTier);
    }

    public String getIcon() {
        return this.icon;
    }

    public Task getTask() {
        return this.task;
    }
}
