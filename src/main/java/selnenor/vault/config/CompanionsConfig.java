/*
 * Holds companion progression settings: level thresholds, XP multipliers, hatching time, a
 * cooldown range, per-level temporal modifier durations, the relic removal cost, and weights for
 * pet types and series. reset builds one CompanionLevelMeta for each level from 1 to maxLevel.
 * getLevelMeta indexes that list by position, clamping out-of-range values to the last entry, and
 * getTotalExpAtLevel sums the tnl values up to a level.
 */
package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.core.random.RandomSource;
import selnenor.vault.item.CompanionSeries;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CompanionsConfig extends Config {

    @Expose
    private int maxLevel;

    @Expose
    private float expMultiplier;

    @Expose
    private float completionXpShare = 1.0F;

    @Expose
    private int hatchingTime = 20;

    /**
     * Index 0 is the minimum and index 1 the maximum, and both are read by getRandomCooldown.
     */
    @Expose
    private int[] cooldownRange = new int[]{20, 40};

    @Expose
    private float cooldownMultiplier = 1.0F;

    @Expose
    private List<CompanionsConfig.CompanionLevelMeta> levels = new ArrayList<>();

    @Expose
    private List<Integer> temporalModifierDurations = new ArrayList<>();

    @Expose
    private int relicRemovalCost = 256;

    @Expose
    private Map<String, Double> PET_WEIGHTS = new HashMap<>();

    @Expose
    private Map<CompanionSeries, Double> SERIES_WEIGHTS = new HashMap<>();


    @Override
    public String getName() {
        return "companions";
    }


    public float getCooldownMultiplier() {
        return cooldownMultiplier;
    }

    @Override
    protected void reset() {
        this.cooldownRange = new int[]{20, 40};
        this.maxLevel = 10;
        this.completionXpShare = 1.0F;
        this.expMultiplier = 1.0F;
        this.relicRemovalCost = 256;
        this.levels.clear();

        // Nine values cover levels 2 to 10, which fits maxLevel 10 above: level 2 reads
        // tnlPerLevel[0] = 10000 and level 10 reads tnlPerLevel[8] = 6000000.
        int[] tnlPerLevel = new int[]{10000, 25000, 50000, 125000, 250000, 500000, 1000000, 3000000, 6000000};
        // Ten durations, one for each level from 1 to 10.
        temporalModifierDurations = Arrays.asList(1200, 1800, 2400, 3000, 3600, 4800, 6000, 7200, 9600, 12000);

        for (int x = 1; x <= this.maxLevel; x++) {
            CompanionsConfig.CompanionLevelMeta level = new CompanionsConfig.CompanionLevelMeta();
            level.level = x;
            if (x == 1) {
                level.tnl = 0;
            } else {
                level.tnl = tnlPerLevel[x - 2];
            }

            this.levels.add(level);
        }

        this.PET_WEIGHTS = new HashMap<>();
        this.PET_WEIGHTS.put("venus", 1.0);

        this.SERIES_WEIGHTS = new HashMap<>();
        this.SERIES_WEIGHTS.put(CompanionSeries.PET, 2.0);
    }

    public int getRelicRemovalCost() {
        return this.relicRemovalCost;
    }

    public int getTemporalModifierTime(int level) {
        // Level 1 maps to index 0 and gives 1200, while level 15 is clamped to index 9 and gives
        // 12000. Level must be at least 1, because level 0 would ask for index -1.
        int index = Math.min(level - 1, this.temporalModifierDurations.size() - 1);
        return this.temporalModifierDurations.get(index);
    }

    public int[] getCooldownRange() {
        return this.cooldownRange;
    }

    public int getRandomCooldown(RandomSource random) {
        int min = this.cooldownRange[0];
        int max = this.cooldownRange[1];

        // With the default range 20 to 40 this is nextInt(21) + 20, so there are 21 possible
        // cooldowns.
        return random.nextInt(max - min + 1) + min;
    }

    public CompanionsConfig.CompanionLevelMeta getLevelMeta(int level) {
        // The argument is a list position, not the level field. Position 0 holds level 1 with tnl
        // 0, so getLevelMeta(1) returns level 2's meta with tnl 10000; negative positions or
        // positions past 9 return level 10.
        int maxLevelTNLAvailable = this.levels.size() - 1;

        if (level < 0 || level > maxLevelTNLAvailable) {
            return this.levels.get(maxLevelTNLAvailable);
        }

        return this.levels.get(level);
    }

    public int getMaxLevel() {
        return this.maxLevel;
    }

    public float getExpMultiplier() {
        return this.expMultiplier;
    }

    public float getCompletionXpShare() {
        return this.completionXpShare;
    }

    /**
     * Sums positions 0 to level - 1: for level 3 that is 0 + 10000 + 25000 = 35000.
     */
    public int getTotalExpAtLevel(int level) {
        int totalExp = 0;

        for (int x = 0; x < level; x++) {
            totalExp += this.getLevelMeta(x).tnl;
        }

        return totalExp;
    }

    public int getHatchingTime() {
        return hatchingTime;
    }

    /**
     * Pet types that are not listed get weight 1.0.
     */
    public double getPetWeight(String type) {
        return PET_WEIGHTS.getOrDefault(type, 1.0);
    }

    public double getSeriesWeight(CompanionSeries companionSeries) {
        return SERIES_WEIGHTS.getOrDefault(companionSeries, 1.0);
    }

    public static class CompanionLevelMeta {

        @Expose
        private int level;

        @Expose
        private int tnl;

        public CompanionLevelMeta() {
        }

        public int getLevel() {
            return this.level;
        }

        public int getTnl() {
            return this.tnl;
        }
    }
}
