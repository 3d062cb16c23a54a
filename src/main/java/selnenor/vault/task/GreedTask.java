/*
 * Rolls a set of subtasks and matching rewards the first time it is attached. onPopulate merges
 * every task pool and reward pool whose level key is at most the context level and draws a count
 * from the config roll. For each draw it adds a copy of a random task, with this as its parent,
 * paired with a random reward at the same index. The run is complete only once it is populated and
 * every child is fully completed. Rolled tasks and rewards are saved only while populated, and
 * readers rebuild them only when the flag read back by ConfiguredTask is set.
 */
package selnenor.vault.task;

import com.google.gson.JsonObject;

import selnenor.vault.config.entry.LevelEntryList;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.vault.LegacyNbtAdapter;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.core.world.roll.IntRoll;
import selnenor.vault.task.board.TaskTargets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

/**
 * A greed run: a rolled number of tasks from level pools, each paired with a reward rolled from
 * the reward pools. It is done when every rolled task is.
 */
public class GreedTask extends ConfiguredTask<GreedTask.Config> implements LevelEntryList.ILevelEntry {
    /**
     * Kept index-aligned with rewards: every add to one list is matched by an add to the other.
     */
    private final List<Task> tasks = new ArrayList<>();
    private final List<ItemStack> rewards = new ArrayList<>();

    public GreedTask() {
        super(new Config());
    }

    public GreedTask(Config config) {
        super(config);
    }

    @Override
    public int getLevel() {
        return this.getConfig().level;
    }

    /** The reward for each rolled task, in the same order. */
    public List<ItemStack> getRewards() {
        return Collections.unmodifiableList(this.rewards);
    }

    @Override
    public Iterable<Task> getChildren() {
        return Collections.unmodifiableList(this.tasks);
    }

    @Override
    public boolean isCompleted() {
        // An unpopulated run has no tasks, and allMatch on an empty stream is true, so the
        // populated check keeps it from counting as done.
        return this.isPopulated() && this.tasks.stream().allMatch(TaskTargets::isFullyCompleted);
    }

    @Override
    public void onPopulate(TaskContext context) {
        // Clearing first means a repeated populate replaces the roll rather than adding to it.
        this.tasks.clear();
        this.rewards.clear();
        int level = context.getLevel();
        WeightedList<Task> taskPool = merged(this.getConfig().tasks, level);
        WeightedList<ItemStack> rewardPool = merged(this.getConfig().rewards, level);
        int count = this.getConfig().count.get(context.getSource().getRandom());
        for (int i = 0; i < count; i++) {
            Optional<Task> task = taskPool.getRandom(context.getSource().getRandom());
            // An empty merged pool ends the loop early, so fewer tasks than the rolled count may
            // be made, possibly none.
            if (task.isEmpty()) {
                break;
            }
            // The pool entry itself is not stored; its copy() result is, with its parent set to
            // this run.
            Task copy = task.get().copy();
            copy.parent = this;
            this.tasks.add(copy);
            // A reward is drawn for each task even from an empty reward pool, falling back to
            // ItemStack.f_41583_, which keeps both lists the same length.
            this.rewards.add(rewardPool.getRandom(context.getSource().getRandom()).map(ItemStack::m_41777_).orElse(ItemStack.f_41583_));
        }
    }

    /**
     * Pools are scanned in map order. With pools keyed 0, 5 and 10 and a level of 7, the entries
     * of the 0 and 5 pools go into one list and the 10 pool is left out.
     */
    private static <T> WeightedList<T> merged(Map<Integer, WeightedList<T>> pools, int level) {
        WeightedList<T> result = new WeightedList<>();
        pools.forEach((poolLevel, pool) -> {
            if (poolLevel <= level) {
                result.putAll(pool);
            }
        });
        return result;
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        // Nothing more is written before population, matching readBits, which stops at the same
        // flag.
        if (!this.isPopulated()) {
            return;
        }
        // Layout after the parent data: the count, then, for each index, the task followed by its
        // reward.
        Adapters.INT_SEGMENTED_3.writeBits(this.tasks.size(), buffer);
        for (int i = 0; i < this.tasks.size(); i++) {
            Adapters.TASK.writeBits(this.tasks.get(i), buffer);
            Adapters.ITEM_STACK.writeBits(this.rewards.get(i), buffer);
        }
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        // Cleared before the flag check, so a read into an unpopulated state leaves no stale roll.
        this.tasks.clear();
        this.rewards.clear();
        if (!this.isPopulated()) {
            return;
        }
        int size = Adapters.INT_SEGMENTED_3.readBits(buffer).orElseThrow();
        for (int i = 0; i < size; i++) {
            // A task that can't be read throws, while a reward that can't be read falls back to
            // ItemStack.f_41583_.
            Task task = Adapters.TASK.readBits(buffer).orElseThrow();
            task.parent = this;
            this.tasks.add(task);
            this.rewards.add(Adapters.ITEM_STACK.readBits(buffer).orElse(ItemStack.f_41583_));
        }
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            if (this.isPopulated()) {
                ListTag list = new ListTag();
                for (int i = 0; i < this.tasks.size(); i++) {
                    CompoundTag entry = new CompoundTag();
                    int index = i;
                    // index is an effectively final copy of i for use in the reward lambda.
                    Adapters.TASK.writeNbt(this.tasks.get(i)).ifPresent(tag -> entry.m_128365_("task", tag));
                    Adapters.ITEM_STACK.writeNbt(this.rewards.get(index)).ifPresent(tag -> entry.m_128365_("reward", tag));
                    list.add(entry);
                }
                // Stored under "rolled" as one compound per index, holding "task" and "reward".
                nbt.m_128365_("rolled", list);
            }
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        this.tasks.clear();
        this.rewards.clear();
        if (!this.isPopulated()) {
            return;
        }
        for (Tag tag : nbt.m_128437_("rolled", 10)) {
            CompoundTag entry = (CompoundTag) tag;
            // An entry whose task can't be read is skipped together with its reward, so the two
            // lists stay aligned.
            Adapters.TASK.readNbt(entry.m_128423_("task")).ifPresent(task -> {
                task.parent = this;
                this.tasks.add(task);
                this.rewards.add(Adapters.ITEM_STACK.readNbt(entry.m_128423_("reward")).orElse(ItemStack.f_41583_));
            });
        }
    }

    /** How many tasks to roll, the level the entry opens at, and task and reward pools by level. */
    public static class Config extends ConfiguredTask.Config {
        /**
         * count sets how many draws onPopulate makes; level is what getLevel reports to level
         * entry lists.
         */
        private IntRoll count;
        private int level;
        private final Map<Integer, WeightedList<Task>> tasks = new LinkedHashMap<>();
        private final Map<Integer, WeightedList<ItemStack>> rewards = new LinkedHashMap<>();

        public Config() {
            this(IntRoll.ofConstant(1), 0, Map.of(), Map.of());
        }

        public Config(IntRoll count, int level, Map<Integer, WeightedList<Task>> tasks, Map<Integer, WeightedList<ItemStack>> rewards) {
            this.count = count;
            this.level = level;
            // Entries are put into this config's own ordered maps, so later changes to the given
            // maps don't reach it.
            this.tasks.putAll(tasks);
            this.rewards.putAll(rewards);
        }

        @Override
        public void writeBits(BitBuffer buffer) {
            super.writeBits(buffer);
            Adapters.INT_ROLL.writeBits(this.count, buffer);
            Adapters.INT_SEGMENTED_7.writeBits(this.level, buffer);
            // Each map is written as its pool count, then, per pool, its level, its entry count
            // and its entries of value and weight; readBits expects exactly this layout.
            Adapters.INT_SEGMENTED_7.writeBits(this.tasks.size(), buffer);
            this.tasks.forEach((level, pool) -> {
                Adapters.INT_SEGMENTED_7.writeBits(level, buffer);
                Adapters.INT_SEGMENTED_7.writeBits(pool.size(), buffer);
                pool.forEach((task, weight) -> {
                    Adapters.TASK.writeBits(task, buffer);
                    Adapters.DOUBLE.writeBits(weight, buffer);
                });
            });
            Adapters.INT_SEGMENTED_7.writeBits(this.rewards.size(), buffer);
            this.rewards.forEach((level, pool) -> {
                Adapters.INT_SEGMENTED_7.writeBits(level, buffer);
                Adapters.INT_SEGMENTED_7.writeBits(pool.size(), buffer);
                pool.forEach((stack, weight) -> {
                    Adapters.ITEM_STACK.writeBits(stack, buffer);
                    Adapters.DOUBLE.writeBits(weight, buffer);
                });
            });
        }

        @Override
        public void readBits(BitBuffer buffer) {
            super.readBits(buffer);
            this.count = Adapters.INT_ROLL.readBits(buffer).orElseThrow();
            this.level = Adapters.INT_SEGMENTED_7.readBits(buffer).orElseThrow();
            // Maps are cleared before reading, so the result holds only what the stream carries.
            this.tasks.clear();
            int taskPools = Adapters.INT_SEGMENTED_7.readBits(buffer).orElseThrow();
            for (int i = 0; i < taskPools; i++) {
                int level = Adapters.INT_SEGMENTED_7.readBits(buffer).orElseThrow();
                int size = Adapters.INT_SEGMENTED_7.readBits(buffer).orElseThrow();
                WeightedList<Task> pool = new WeightedList<>();
                for (int j = 0; j < size; j++) {
                    Task task = Adapters.TASK.readBits(buffer).orElseThrow();
                    pool.add(task, Adapters.DOUBLE.readBits(buffer).orElseThrow());
                }
                this.tasks.put(level, pool);
            }
            this.rewards.clear();
            int rewardPools = Adapters.INT_SEGMENTED_7.readBits(buffer).orElseThrow();
            for (int i = 0; i < rewardPools; i++) {
                int level = Adapters.INT_SEGMENTED_7.readBits(buffer).orElseThrow();
                int size = Adapters.INT_SEGMENTED_7.readBits(buffer).orElseThrow();
                WeightedList<ItemStack> pool = new WeightedList<>();
                for (int j = 0; j < size; j++) {
                    ItemStack stack = Adapters.ITEM_STACK.readBits(buffer).orElseThrow();
                    pool.add(stack, Adapters.DOUBLE.readBits(buffer).orElseThrow());
                }
                this.rewards.put(level, pool);
            }
        }

        /** Pool entries are flat lists, each entry carrying its "level" and "weight". */
        @Override
        public Optional<CompoundTag> writeNbt() {
            return super.writeNbt().map(nbt -> {
                Adapters.INT_ROLL.writeNbt(this.count).ifPresent(tag -> nbt.m_128365_("count", tag));
                nbt.m_128405_("level", this.level);
                ListTag tasks = new ListTag();
                this.tasks.forEach((level, pool) -> pool.forEach((task, weight) ->
                        Adapters.TASK.writeNbt(task).ifPresent(tag -> tasks.add(entry(tag, level, weight)))));
                nbt.m_128365_("tasks", tasks);
                ListTag rewards = new ListTag();
                this.rewards.forEach((level, pool) -> pool.forEach((stack, weight) ->
                        Adapters.ITEM_STACK.writeNbt(stack).ifPresent(tag -> rewards.add(entry(tag, level, weight)))));
                nbt.m_128365_("rewards", rewards);
                return nbt;
            });
        }

        private static CompoundTag entry(Tag value, int level, double weight) {
            CompoundTag entry = new CompoundTag();
            entry.m_128365_("value", value);
            entry.m_128405_("level", level);
            entry.m_128347_("weight", weight);
            return entry;
        }

        @Override
        public void readNbt(CompoundTag nbt) {
            super.readNbt(nbt);
            // A missing count falls back to a constant roll of 1, as in the default constructor.
            this.count = Adapters.INT_ROLL.readNbt(nbt.m_128423_("count")).orElse(IntRoll.ofConstant(1));
            this.level = nbt.m_128451_("level");
            this.tasks.clear();
            // Flat entries are regrouped by their level: entries sharing a level join the same
            // pool, a missing weight counts as 1.0, and an entry whose value can't be read is
            // dropped.
            for (Tag tag : nbt.m_128437_("tasks", 10)) {
                CompoundTag entry = (CompoundTag) tag;
                Adapters.TASK.readNbt(entry.m_128423_("value")).ifPresent(task -> this.tasks
                        .computeIfAbsent(entry.m_128451_("level"), key -> new WeightedList<>())
                        .add(task, entry.m_128441_("weight") ? entry.m_128459_("weight") : 1.0D));
            }
            this.rewards.clear();
            for (Tag tag : nbt.m_128437_("rewards", 10)) {
                CompoundTag entry = (CompoundTag) tag;
                Adapters.ITEM_STACK.readNbt(entry.m_128423_("value")).ifPresent(stack -> this.rewards
                        .computeIfAbsent(entry.m_128451_("level"), key -> new WeightedList<>())
                        .add(stack, entry.m_128441_("weight") ? entry.m_128459_("weight") : 1.0D));
            }
        }

        /** The JSON form is the NBT form, so files read the same keys. */
        @Override
        public Optional<JsonObject> writeJson() {
            // Built from writeNbt and converted by LegacyNbtAdapter, so both forms share the same
            // layout and defaults.
            return this.writeNbt().map(nbt -> (JsonObject) LegacyNbtAdapter.toJson(nbt));
        }

        @Override
        public void readJson(JsonObject json) {
            // Reuses readNbt after conversion, so the weight and count defaults apply to files
            // too.
            this.readNbt((CompoundTag) LegacyNbtAdapter.fromJson(json));
        }
    }
}
