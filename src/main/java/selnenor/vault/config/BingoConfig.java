package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.config.entry.LevelEntryList;
import selnenor.vault.task.BingoTask;
import selnenor.vault.task.Task;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/**
 * Bingo cards by pool id, each a LevelEntryList of cards chosen by vault level.
 */
public class BingoConfig extends Config {

    @Expose
    public Map<ResourceLocation, LevelEntryList<BingoTask>> pools;

    @Override
    public String getName() {
        return "bingo";
    }

    /** A copy of the card for this level from the pool; empty for an unknown pool or level. */
    public Optional<BingoTask> generate(ResourceLocation pool, int level) {
        if (!this.pools.containsKey(pool)) {
            return Optional.empty();
        }
        return this.pools.get(pool).getForLevel(level).map(Task::copy);
    }

    @Override
    protected void reset() {
        this.pools = new LinkedHashMap<>();
    }
}
