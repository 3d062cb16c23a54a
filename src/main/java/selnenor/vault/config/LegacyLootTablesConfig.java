package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/**
 * Loot tables of the older reward sources, by the vault level they apply from: the champion drop,
 * the bounty crate and the completion crate of each objective (keyed by crate type name).
 */
public class LegacyLootTablesConfig extends Config {

    private static final String[] CRATES = {"bingo", "bounty", "chaos", "elixir", "greed", "monolith", "paradox", "scavenger"};

    @Expose
    public List<Level> LEVELS;

    @Override
    public String getName() {
        return "loot_tables";
    }

    @Override
    protected void reset() {
        this.LEVELS = new ArrayList<>();
        // One level, whose tables ship with the generation data (loot_tables/), so every vault level finds them.
        for (int minLevel : new int[] {0}) {
            Level level = new Level();
            level.MIN_LEVEL = minLevel;
            level.CHAMPION = VaultMod.sId("champion/lvl" + minLevel);
            level.BOUNTY_CRATE = VaultMod.sId("bounty_crate/lvl" + minLevel);
            level.COMPLETION_CRATE = new LinkedHashMap<>();
            for (String crate : CRATES) {
                level.COMPLETION_CRATE.put(crate, VaultMod.id("completion_crate/" + crate + "/lvl" + minLevel));
            }
            this.LEVELS.add(level);
        }
    }

    /** The entry for a vault of this level: the one with the highest minimum level not above it. */
    @Nullable
    public Level getForLevel(int vaultLevel) {
        Level found = null;
        for (Level level : this.LEVELS) {
            if (level.MIN_LEVEL <= vaultLevel && (found == null || level.MIN_LEVEL >= found.MIN_LEVEL)) {
                found = level;
            }
        }
        return found;
    }

    public static class Level {
        @Expose
        public int MIN_LEVEL;
        @Expose
        @Nullable
        public String CHAMPION;
        @Expose
        @Nullable
        public String BOUNTY_CRATE;
        @Expose
        @Nullable
        public Map<String, ResourceLocation> COMPLETION_CRATE;

        /** The completion crate table for this crate type, or null when the level has none. */
        @Nullable
        public ResourceLocation getCompletionCrate(String crateKey) {
            return this.COMPLETION_CRATE == null ? null : this.COMPLETION_CRATE.get(crateKey);
        }
    }
}
