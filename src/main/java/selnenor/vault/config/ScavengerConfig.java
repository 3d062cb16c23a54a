package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;
import selnenor.vault.config.entry.LevelEntryList;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.core.vault.objective.scavenger.CoinStacksScavengerTask;
import selnenor.vault.core.vault.objective.scavenger.OreScavengerTask;
import selnenor.vault.core.vault.objective.scavenger.ScavengeTask;
import selnenor.vault.core.vault.objective.scavenger.ScavengerGoal;
import selnenor.vault.core.world.roll.IntRoll;
import selnenor.vault.init.ModItems;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The scavenger hunt: the tasks that drop hunt items (from ores, coin stacks, chests, mobs), the
 * colour each hunt item's name shows in, and per pool and vault level how many goals a hunt has
 * and how many items each goal asks for.
 */
public class ScavengerConfig extends Config {

    @Expose
    private List<ScavengeTask> tasks;
    @Expose
    private Map<Item, Integer> nameColors;
    @Expose
    private Map<ResourceLocation, LevelEntryList<Entry>> pools;

    @Override
    public String getName() {
        return "scavenger";
    }

    @Override
    protected void reset() {
        this.nameColors = new LinkedHashMap<>();
        this.nameColors.put(ModItems.LARIMAR_GEM, 0x5CD6F2);
        this.nameColors.put(ModItems.BENITOITE_GEM, 0x3F6BE0);
        this.nameColors.put(ModItems.XENIUM_GEM, 0x9A5CF2);
        this.nameColors.put(ModItems.ASHIUM_GEM, 0xB0B0B0);
        this.nameColors.put(ModItems.TUBIUM_GEM, 0x6BD16B);
        this.nameColors.put(ModItems.VAULT_SCRAP, 0xC8A060);

        WeightedList<OreScavengerTask.Entry> ores = new WeightedList<>();
        ores.add(new OreScavengerTask.Entry(new ItemStack(ModItems.LARIMAR_GEM), 1.0, 0x5CD6F2), 1);
        ores.add(new OreScavengerTask.Entry(new ItemStack(ModItems.BENITOITE_GEM), 1.0, 0x3F6BE0), 1);
        ores.add(new OreScavengerTask.Entry(new ItemStack(ModItems.XENIUM_GEM), 1.0, 0x9A5CF2), 1);
        WeightedList<CoinStacksScavengerTask.Entry> coins = new WeightedList<>();
        coins.add(new CoinStacksScavengerTask.Entry(new ItemStack(ModItems.ASHIUM_GEM), 1.0, 0xB0B0B0), 1);
        coins.add(new CoinStacksScavengerTask.Entry(new ItemStack(ModItems.TUBIUM_GEM), 1.0, 0x6BD16B), 1);
        coins.add(new CoinStacksScavengerTask.Entry(new ItemStack(ModItems.VAULT_SCRAP), 1.5, 0xC8A060), 1);
        this.tasks = new ArrayList<>();
        this.tasks.add(new OreScavengerTask(0.5, VaultMod.id("gui/scavenger/ore"), ores));
        this.tasks.add(new CoinStacksScavengerTask(0.5, VaultMod.id("gui/scavenger/coin_stacks"), coins));

        this.pools = new LinkedHashMap<>();
        this.pools.put(VaultMod.id("default"), LevelEntryList.of(
            new Entry(0, IntRoll.ofUniform(3, 4), IntRoll.ofUniform(8, 12)),
            new Entry(50, IntRoll.ofUniform(4, 5), IntRoll.ofUniform(12, 18)),
            new Entry(100, IntRoll.ofUniform(5, 6), IntRoll.ofUniform(16, 24))));
        this.pools.put(VaultMod.id("greed_scavenger"), LevelEntryList.of(
            new Entry(0, IntRoll.ofConstant(3), IntRoll.ofUniform(6, 10))));
    }

    @Override
    protected boolean isValid() {
        return this.tasks != null && this.nameColors != null && this.pools != null;
    }

    public List<ScavengeTask> getTasks() {
        return this.tasks;
    }

    /** Hunt items and the colour their names show in. */
    public Map<Item, Integer> getNameColors() {
        return this.nameColors;
    }

    /** The entry of a pool for a vault of this level; empty for an unknown pool or level. */
    public Optional<Entry> getEntry(ResourceLocation pool, int level) {
        LevelEntryList<Entry> entries = this.pools.get(pool);
        return entries == null ? Optional.empty() : entries.getForLevel(level);
    }

    /**
     * Rolls the goals of a hunt: the entry's goal count, each goal from a random task asking for
     * the entry's item count. Tasks that make no goal are skipped, so the list can be shorter.
     */
    public List<ScavengerGoal> generateGoals(ResourceLocation pool, int level, RandomSource random) {
        List<ScavengerGoal> goals = new ArrayList<>();
        Optional<Entry> found = this.getEntry(pool, level);
        if (found.isEmpty() || this.tasks.isEmpty()) {
            return goals;
        }
        Entry entry = found.get();
        int count = entry.getGoalCount(random);
        for (int i = 0; i < count; i++) {
            ScavengeTask task = this.tasks.get(random.nextInt(this.tasks.size()));
            task.generateGoal(entry.getItemCount(random), random, entry.getOverrideOrNone()).ifPresent(goals::add);
        }
        return goals;
    }

    public static class Entry implements LevelEntryList.ILevelEntry {
        @Expose
        private int level;
        @Expose
        private IntRoll goalCount;
        @Expose
        private IntRoll itemCount;
        /** Multipliers by item id that replace the task's own multiplier for that item. */
        @Expose
        @Nullable
        private Map<ResourceLocation, Double> multiplierOverrides;

        public Entry(int level, IntRoll goalCount, IntRoll itemCount) {
            this.level = level;
            this.goalCount = goalCount;
            this.itemCount = itemCount;
        }

        @Override
        public int getLevel() {
            return this.level;
        }

        public int getGoalCount(RandomSource random) {
            return this.goalCount.get(random);
        }

        public int getItemCount(RandomSource random) {
            return this.itemCount.get(random);
        }

        /** The configured multipliers, or null when the entry overrides none. */
        @Nullable
        public ScavengeTask.MultiplierOverride getOverride() {
            if (this.multiplierOverrides == null || this.multiplierOverrides.isEmpty()) {
                return null;
            }
            return (stack, multiplier) -> this.multiplierOverrides.getOrDefault(stack.m_41720_().getRegistryName(), multiplier);
        }

        ScavengeTask.MultiplierOverride getOverrideOrNone() {
            ScavengeTask.MultiplierOverride override = this.getOverride();
            return override != null ? override : (stack, multiplier) -> multiplier;
        }
    }
}
