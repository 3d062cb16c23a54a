package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.config.entry.LevelEntryList;
import selnenor.vault.core.vault.objective.brazier.BrazierHeatTier;
import selnenor.vault.world.VaultDifficulty;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The brazier (monolith) objective: how long a lit brazier must be held, how the ring around it is
 * shaped, how holding speeds up or drains, how heat strengthens mobs and which mob groups the
 * waves draw from at each difficulty.
 */
public class MonolithConfig extends Config {

    @Expose
    private LevelEntryList<LevelEntry> levels;
    @Expose
    private double ringRadius;
    @Expose
    private double ringHeight;
    @Expose
    private double contestedSpeed;
    @Expose
    private double coldDrainSpeed;
    @Expose
    private double secondWaveAt;
    @Expose
    private double waveSpawnMinDistance;
    @Expose
    private double waveSpawnMaxDistance;
    @Expose
    private double mobHealthPerHeat;
    /** Heat from which each tier on, in tier order (WARM, HOT, BLAZING). */
    @Expose
    private int[] heatTiers;
    /** Mob group filters (entity predicates) and their weights, per difficulty name. */
    @Expose
    private Map<String, Map<String, Integer>> waveMobGroups;

    @Override
    public String getName() {
        return "monolith";
    }

    @Override
    protected void reset() {
        this.levels = LevelEntryList.of(
            new LevelEntry(0, 60.0, 2.0),
            new LevelEntry(50, 75.0, 2.5),
            new LevelEntry(100, 90.0, 3.0));
        this.ringRadius = 5.5;
        this.ringHeight = 4.0;
        this.contestedSpeed = 0.5;
        this.coldDrainSpeed = 0.25;
        this.secondWaveAt = 0.5;
        this.waveSpawnMinDistance = 10.0;
        this.waveSpawnMaxDistance = 12.0;
        this.mobHealthPerHeat = 0.025;
        this.heatTiers = new int[] {0, 3, 6};
        this.waveMobGroups = new LinkedHashMap<>();
        for (VaultDifficulty difficulty : VaultDifficulty.values()) {
            Map<String, Integer> groups = new LinkedHashMap<>();
            groups.put("@the_vault:horde", 3);
            groups.put("@the_vault:fighter", 2);
            groups.put("@the_vault:assassin", difficulty.ordinal() >= VaultDifficulty.NORMAL.ordinal() ? 1 : 0);
            groups.put("@the_vault:tank", difficulty.ordinal() >= VaultDifficulty.HARD.ordinal() ? 1 : 0);
            this.waveMobGroups.put(difficulty.name(), groups);
        }
    }

    @Override
    protected boolean isValid() {
        return this.levels != null && !this.levels.isEmpty() && this.heatTiers != null && this.waveMobGroups != null;
    }

    /** The hold settings for a vault of this level; below every entry, the lowest one. */
    public LevelEntry forLevel(int level) {
        return this.levels.getForLevel(level).orElseGet(() -> this.levels.get(0));
    }

    public double getRingRadius() {
        return this.ringRadius;
    }

    public double getRingHeight() {
        return this.ringHeight;
    }

    /** Hold speed while a brazier mob shares the ring with the player (1 is uncontested). */
    public double getContestedSpeed() {
        return this.contestedSpeed;
    }

    /** Hold progress lost per second while nobody is in the ring. */
    public double getColdDrainSpeed() {
        return this.coldDrainSpeed;
    }

    /** Share of the hold after which the second wave comes. */
    public double getSecondWaveAt() {
        return this.secondWaveAt;
    }

    public double getWaveSpawnMinDistance() {
        return this.waveSpawnMinDistance;
    }

    public double getWaveSpawnMaxDistance() {
        return this.waveSpawnMaxDistance;
    }

    /** Extra mob health per point of heat, as a share (0.025 is +2.5%). */
    public double getMobHealthPerHeat() {
        return this.mobHealthPerHeat;
    }

    /** The highest tier whose starting heat has been reached. */
    public BrazierHeatTier tierAt(int heat) {
        int tier = 0;
        for (int i = 0; i < this.heatTiers.length; i++) {
            if (heat >= this.heatTiers[i]) {
                tier = i;
            }
        }
        return BrazierHeatTier.byOrdinal(tier);
    }

    /** The wave mob groups and weights for this difficulty; none when it has no entry. */
    public Map<String, Integer> waveMobGroupsFor(VaultDifficulty difficulty) {
        return this.waveMobGroups.getOrDefault(difficulty.name(), Map.of());
    }

    public static class LevelEntry implements LevelEntryList.ILevelEntry {
        @Expose
        private int level;
        @Expose
        private double holdSeconds;
        @Expose
        private double holdSecondsPerHeat;
        /** Mobs in a wave for one runner; each further runner and each point of heat add to it. */
        @Expose
        private int waveMobs = 4;
        @Expose
        private int waveMobsPerExtraRunner = 2;
        @Expose
        private double waveMobsPerHeat = 0.5;

        public LevelEntry(int level, double holdSeconds, double holdSecondsPerHeat) {
            this.level = level;
            this.holdSeconds = holdSeconds;
            this.holdSecondsPerHeat = holdSecondsPerHeat;
        }

        @Override
        public int getLevel() {
            return this.level;
        }

        /** Mobs in one wave at this heat for this many runners; at least one. */
        public int mobsPerWave(int heat, int runners) {
            return Math.max(1, this.waveMobs + Math.max(0, runners - 1) * this.waveMobsPerExtraRunner
                    + (int) Math.floor(Math.max(0, heat) * this.waveMobsPerHeat));
        }

        /** Seconds a brazier must be held at this heat: each point of heat adds to the base. */
        public double holdSecondsAt(int heat) {
            return this.holdSeconds + Math.max(0, heat) * this.holdSecondsPerHeat;
        }
    }
}
