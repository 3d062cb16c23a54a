/*
 * Holds named pools of GreedTask entries, each a LevelEntryList chosen by level, and hands out the
 * result of copying the chosen entry. The default has a single pool whose single task gets a
 * constant roll of 8, a 0, and two maps keyed 0. The first map holds a weighted list with a plain
 * GreedTask at weight 1. The second holds a weighted list with an item stack at weight 4.
 */
package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;
import selnenor.vault.config.entry.LevelEntryList;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.core.world.roll.IntRoll;
import selnenor.vault.task.GreedTask;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class GreedConfig extends Config {
    @Expose
    public Map<ResourceLocation, LevelEntryList<GreedTask>> pools;

    @Override
    public String getName() {
        return "greed";
    }

    @Override
    protected void reset() {
        this.pools = new LinkedHashMap<>();
        this.pools.put(VaultMod.id("default"), new LevelEntryList<>() {{
            this.add(new GreedTask(
                    new GreedTask.Config(IntRoll.ofConstant(8), 0,
                            new HashMap<>() {{
                                this.put(0, new WeightedList<>() {{
                                    this.add(new GreedTask(new GreedTask.Config()), 1);
                                }});
                            }},
                            new HashMap<>() {{
                                this.put(0, new WeightedList<>() {{
                                    this.add(new ItemStack(Items.f_42415_), 4);
                                }});
                            }}
                    )));
        }});
    }

    public Optional<GreedTask> generate(ResourceLocation id, int level) {
        // getForLevel picks the entry for the level and the result is passed through
        // GreedTask::copy, so callers receive the copy rather than the stored task. An empty
        // Optional means no entry fits that level.
        return this.pools.get(id).getForLevel(level).map(GreedTask::copy);
    }
}
