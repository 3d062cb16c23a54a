/*
 * Holds chaos task pools keyed by id, each a level-indexed list, and picks a task for a pool and
 * level.
 */
package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.config.entry.LevelEntryList;
import selnenor.vault.task.ChaosTask;
import selnenor.vault.task.Task;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public class ChaosConfig extends Config {

    @Expose
    public Map<ResourceLocation, LevelEntryList<ChaosTask>> pools;

    @Override
    public String getName() {
        return "chaos";
    }

    public Optional<ChaosTask> generate(ResourceLocation pool, int level) {
        // An unknown pool gives empty instead of failing; a known pool still gives empty if
        // getForLevel finds nothing for the level.
        if (!this.pools.containsKey(pool)) {
            return Optional.empty();
        }

        return this.pools.get(pool).getForLevel(level).map(Task::copy);
    }

    @Override
    protected void reset() {
        // With no pools, generate returns empty for every pool.
        this.pools = new LinkedHashMap<>();
    }
}
