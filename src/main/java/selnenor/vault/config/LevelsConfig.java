package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * Vault levels: the highest level, a multiplier on all vault experience gained, and for each level
 * the experience needed to reach the next one ("to next level").
 */
public class LevelsConfig extends Config {

    @Expose
    private int maxLevel;
    @Expose
    private float expMultiplier;
    /** Experience from each level to the next, by level; levels past the list use the last value. */
    @Expose
    private List<LevelMeta> levelMetas;

    @Override
    public String getName() {
        return "levels_meta";
    }

    @Override
    protected void reset() {
        this.maxLevel = 100;
        this.expMultiplier = 1.0F;
        this.levelMetas = new ArrayList<>();
        for (int level = 0; level <= this.maxLevel; level++) {
            // Grows steadily: 1000 at level 0, 1500 at 10, 3500 at 50, 6000 at 100.
            this.levelMetas.add(new LevelMeta(level, 1000 + level * 50));
        }
    }

    @Override
    protected boolean isValid() {
        return this.levelMetas != null && !this.levelMetas.isEmpty() && this.maxLevel >= 0;
    }

    public int getMaxLevel() {
        return this.maxLevel;
    }

    public float getExpMultiplier() {
        return this.expMultiplier;
    }

    /** The entry for the level, clamped to the configured levels. */
    public LevelMeta getLevelMeta(int level) {
        return this.levelMetas.get(Math.max(0, Math.min(level, this.levelMetas.size() - 1)));
    }

    /** Experience needed to go from level 0 to the start of the given level. */
    public int getTotalExpAtLevel(int level) {
        long total = 0;
        for (int i = 0; i < level; i++) {
            total += this.getLevelMeta(i).tnl;
        }
        return (int) Math.min(Integer.MAX_VALUE, total);
    }

    public static class LevelMeta {
        @Expose
        public int level;
        /** Experience to the next level. */
        @Expose
        public int tnl;

        public LevelMeta(int level, int tnl) {
            this.level = level;
            this.tnl = tnl;
        }
    }
}
