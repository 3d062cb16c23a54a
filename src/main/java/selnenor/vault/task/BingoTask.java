/*
 * Holds a bingo card of tasks and works out its completion. The nested Config keeps the level, the
 * card size and weighted task pools keyed by the level each pool opens at. onPopulate merges every
 * pool at or below the context's level, rolls width times height copies into tiles and makes this
 * card their parent. Completion is judged line by line through BingoLines over tile indices, and
 * each player's picked line is tracked by UUID. The tiles and picks are written in bits and NBT
 * only once the card is populated, while the Config carries its own pools and JSON reuses the NBT
 * form.
 */
package selnenor.vault.task;

import com.google.gson.JsonObject;

import selnenor.vault.config.entry.LevelEntryList;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.vault.LegacyNbtAdapter;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.task.counter.TargetTaskCounter;
import selnenor.vault.task.util.IProgressTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

/**
 * A width by height card of tasks rolled from level pools. A line (row, column or, on square
 * cards, diagonal) whose tiles are all done is a bingo; the card counts as done with its first
 * bingo. Each player can pick a line to look at, by scrolling.
 */
public class BingoTask extends ConfiguredTask<BingoTask.Config> implements LevelEntryList.ILevelEntry {
    /**
     * Tile index is the cell index that BingoLines and isCompleted(int) use, and every tile added
     * anywhere gets this card as its parent.
     */
    private final List<Task> tiles = new ArrayList<>();
    /**
     * A player missing from the map has picked no line yet; progressBingoLine reads such a player
     * as -1.
     */
    private final Map<UUID, Integer> selectedBingoIndices = new HashMap<>();

    /**
     * Starts from a default Config: level 0, a 5 by 5 card and no pools.
     */
    public BingoTask() {
        super(new Config());
    }

    public BingoTask(Config config) {
        super(config);
    }

    @Override
    public int getLevel() {
        return this.getConfig().level;
    }

    public int getWidth() {
        return this.getConfig().width;
    }

    public int getHeight() {
        return this.getConfig().height;
    }

    public Task getChild(int index) {
        return this.tiles.get(index);
    }

    @Override
    public Iterable<Task> getChildren() {
        return Collections.unmodifiableList(this.tiles);
    }

    /** Whether the tile at the index and everything under it is done. */
    public boolean isCompleted(int index) {
        // An index outside the tiles reads as not done, and a tile counts only if every descendant
        // is done as well, not just the tile itself.
        return index >= 0 && index < this.tiles.size()
                && this.tiles.get(index).streamSelfAndDescendants().allMatch(Task::isCompleted);
    }

    public boolean areAllCompleted() {
        // An empty card is reported as not all done rather than vacuously done.
        if (this.tiles.isEmpty()) {
            return false;
        }
        for (int i = 0; i < this.tiles.size(); i++) {
            if (!this.isCompleted(i)) {
                return false;
            }
        }
        return true;
    }

    /** How many lines of the card are fully done. */
    public int getCompletedBingos() {
        // A card holding fewer tiles than cells, say 24 on a 5 by 5 card because rolling stopped
        // early, has no bingos, so no line cell can fall outside the tiles.
        if (this.tiles.size() < this.getWidth() * this.getHeight()) {
            return 0;
        }
        int bingos = 0;
        // Each line is scanned cell by cell and abandoned at its first open cell.
        for (int line = 0; line < BingoLines.count(this.getWidth(), this.getHeight()); line++) {
            boolean done = true;
            for (int cell : BingoLines.cells(this.getWidth(), this.getHeight(), line)) {
                if (!this.isCompleted(cell)) {
                    done = false;
                    break;
                }
            }
            if (done) {
                bingos++;
            }
        }
        return bingos;
    }

    @Override
    public boolean isCompleted() {
        return this.getCompletedBingos() > 0;
    }

    /** The line each player has picked to look at, by player. */
    public Map<UUID, Integer> getSelectedBingoIndices() {
        return this.selectedBingoIndices;
    }

    /** Moves the player's picked line by the step, wrapping around the card's lines. */
    public void progressBingoLine(UUID player, int step) {
        int lines = BingoLines.count(this.getWidth(), this.getHeight());
        // A card with no lines leaves the pick unchanged, which also keeps floorMod from dividing
        // by zero.
        if (lines <= 0) {
            return;
        }
        int current = this.selectedBingoIndices.getOrDefault(player, -1);
        this.selectedBingoIndices.put(player, Math.floorMod(current + step, lines));
    }

    /** The icons of the leaf renderers of every task any pool of the card can roll. */
    public List<ResourceLocation> getTaskIcons() {
        List<ResourceLocation> icons = new ArrayList<>();
        // Pool tasks with no leaf, or whose leaf has no icon, add nothing; an icon used by several
        // tasks is added once for each.
        this.getConfig().tasks.values().forEach(pool -> pool.keySet().forEach(task ->
                ChaosTask.leafOf(task).filter(leaf -> leaf.icon != null).ifPresent(leaf -> icons.add(leaf.icon))));
        return icons;
    }

    @Override
    public void onPopulate(TaskContext context) {
        // Clearing first makes a second populate replace the card instead of adding to it.
        this.tiles.clear();
        WeightedList<Task> pool = this.getConfig().getTasks(context.getLevel());
        RandomSource random = context.getSource().getRandom();
        // The roll may return fewer tiles than cells when the merged pool yields nothing, and such
        // a card then never scores a bingo.
        List<Task> rolled = this.rollTiles(pool, this.getWidth() * this.getHeight(), random);
        for (Task task : rolled) {
            task.parent = this;
            this.tiles.add(task);
        }
    }

    /**
     * Rolls copies of pool tasks, each pool entry used once while unused ones remain, so a card
     * repeats tasks only when its pool is smaller than the card.
     */
    private List<Task> rollTiles(WeightedList<Task> pool, int count, RandomSource random) {
        List<Task> rolled = new ArrayList<>();
        // Picks are taken out of left, which is refilled from the pool once empty; example: a pool
        // of 3 entries on a 5 by 5 card gives one task 9 times and the other two 8 times each.
        WeightedList<Task> left = new WeightedList<>(pool);
        for (int i = 0; i < count; i++) {
            if (left.isEmpty()) {
                left = new WeightedList<>(pool);
            }
            Optional<Task> picked = left.getRandom(random);
            // Nothing picked, as from an empty pool, ends the roll early with fewer tasks than
            // asked.
            if (picked.isEmpty()) {
                break;
            }
            left.remove(picked.get());
            // The pool entry stays in the config; the tile gets its copy.
            rolled.add(picked.get().copy());
        }
        return rolled;
    }

    /** Rolls new tasks into every tile that is not done, attached to the context. */
    public void regenerateIncomplete(TaskContext context) {
        WeightedList<Task> pool = this.getConfig().getTasks(context.getLevel());
        for (int i = 0; i < this.tiles.size(); i++) {
            if (this.isCompleted(i)) {
                continue;
            }
            // Each tile is rolled alone from the whole pool, so the no-repeat rule of rollTiles
            // does not hold across tiles here and a tile may get the task it already had.
            List<Task> rolled = this.rollTiles(pool, 1, context.getSource().getRandom());
            if (rolled.isEmpty()) {
                // An empty roll ends the whole pass: tiles replaced so far stay replaced and later
                // open tiles keep their old tasks.
                return;
            }
            // The old tile is detached before the new one takes its place and is attached to the
            // context.
            this.tiles.get(i).onDetach();
            Task task = rolled.get(0);
            task.parent = this;
            this.tiles.set(i, task);
            task.onAttach(context);
        }
    }

    /** Shuffles the tiles that are not done among their places; done tiles stay put. */
    public void shuffleIncomplete() {
        // places and open grow together, so open.get(i) came from places.get(i) until the shuffle.
        List<Integer> places = new ArrayList<>();
        List<Task> open = new ArrayList<>();
        for (int i = 0; i < this.tiles.size(); i++) {
            if (!this.isCompleted(i)) {
                places.add(i);
                open.add(this.tiles.get(i));
            }
        }
        // The shuffle draws on its own randomness, not the context's RandomSource; example: open
        // tiles at 0, 3 and 7 get some permutation of those three tasks back into those places.
        Collections.shuffle(open);
        for (int i = 0; i < places.size(); i++) {
            this.tiles.set(places.get(i), open.get(i));
        }
    }

    /**
     * Throws back the progress of one random tile that has some progress but is not done, leaving
     * out the excluded tiles. When asked, its targets are raised by the multiplier as well.
     *
     * @return whether a tile was reset
     */
    public boolean resetRandomProgressTile(TaskContext context, boolean increaseRequirements, float requirementMultiplier,
                                           Set<Integer> excludedTiles) {
        List<Integer> candidates = new ArrayList<>();
        for (int i = 0; i < this.tiles.size(); i++) {
            // A tile qualifies only if it is not excluded, not done and holds at least one
            // progress task whose current value is above zero.
            if (!excludedTiles.contains(i) && !this.isCompleted(i) && hasProgress(this.tiles.get(i))) {
                candidates.add(i);
            }
        }
        if (candidates.isEmpty()) {
            return false;
        }
        // The tile is picked uniformly among the candidates using the context source's random.
        Task tile = this.tiles.get(candidates.get(context.getSource().getRandom().nextInt(candidates.size())));
        // Every resetting task in the tile, the tile included, is reset, not only the top one.
        tile.streamSelfAndDescendants().forEach(task -> {
            if (task instanceof ResettingTask resetting) {
                resetting.onReset(context);
            }
        });
        if (increaseRequirements) {
            // Targets are raised after the reset, across the whole tile.
            TargetTaskCounter.applyTargetMultiplierToAll(tile, requirementMultiplier);
        }
        return true;
    }

    private static boolean hasProgress(Task tile) {
        // The current value is compared as a double so any Number type works.
        return tile.streamSelfAndDescendants().anyMatch(task -> task instanceof IProgressTask progress
                && progress.getProgress().getCurrent().doubleValue() > 0.0);
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        // An unpopulated card writes only the base part; readBits checks the same flag after
        // super.readBits, which keeps both sides reading the same fields.
        if (!this.isPopulated()) {
            return;
        }
        // Order: tile count, tiles, pick count, then UUID and index pairs, the same order readBits
        // uses.
        Adapters.INT_SEGMENTED_7.writeBits(this.tiles.size(), buffer);
        this.tiles.forEach(task -> Adapters.TASK.writeBits(task, buffer));
        Adapters.INT_SEGMENTED_7.writeBits(this.selectedBingoIndices.size(), buffer);
        this.selectedBingoIndices.forEach((uuid, index) -> {
            Adapters.UUID.writeBits(uuid, buffer);
            Adapters.INT_SEGMENTED_3.writeBits(index, buffer);
        });
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        // Clearing happens before the populated check so an unpopulated read leaves no tiles or
        // picks from before.
        this.tiles.clear();
        this.selectedBingoIndices.clear();
        if (!this.isPopulated()) {
            return;
        }
        // orElseThrow makes a short or bad stream throw instead of leaving a half-read card.
        int size = Adapters.INT_SEGMENTED_7.readBits(buffer).orElseThrow();
        for (int i = 0; i < size; i++) {
            Task task = Adapters.TASK.readBits(buffer).orElseThrow();
            task.parent = this;
            this.tiles.add(task);
        }
        int selected = Adapters.INT_SEGMENTED_7.readBits(buffer).orElseThrow();
        for (int i = 0; i < selected; i++) {
            UUID uuid = Adapters.UUID.readBits(buffer).orElseThrow();
            this.selectedBingoIndices.put(uuid, Adapters.INT_SEGMENTED_3.readBits(buffer).orElseThrow());
        }
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            if (!this.isPopulated()) {
                return nbt;
            }
            ListTag list = new ListTag();
            this.tiles.forEach(task -> Adapters.TASK.writeNbt(task).ifPresent(list::add));
            // Tiles go under "tiles" and picks under "selected", keyed by the UUID's string form.
            nbt.m_128365_("tiles", list);
            CompoundTag selected = new CompoundTag();
            this.selectedBingoIndices.forEach((uuid, index) -> selected.m_128405_(uuid.toString(), index));
            nbt.m_128365_("selected", selected);
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        this.tiles.clear();
        this.selectedBingoIndices.clear();
        if (!this.isPopulated()) {
            return;
        }
        // A missing or non-list "tiles" key leaves the card empty; tiles the adapter cannot read
        // are skipped, so the later ones move to lower indices.
        if (nbt.m_128423_("tiles") instanceof ListTag list) {
            for (Tag tag : list) {
                Adapters.TASK.readNbt(tag).ifPresent(task -> {
                    task.parent = this;
                    this.tiles.add(task);
                });
            }
        }
        // Every key under "selected" must be a UUID string, since UUID.fromString throws on any
        // other key.
        CompoundTag selected = nbt.m_128469_("selected");
        for (String key : selected.m_128431_()) {
            this.selectedBingoIndices.put(UUID.fromString(key), selected.m_128451_(key));
        }
    }

    /** The card's size and its task pools by the level they open at. */
    public static class Config extends ConfiguredTask.Config {
        /**
         * The level the card itself is listed at, returned by getLevel.
         */
        private int level;
        private int width = 5;
        private int height = 5;
        /**
         * Insertion order is kept, so getTasks merges pools and serialization writes them in the
         * order they were first added.
         */
        private final Map<Integer, WeightedList<Task>> tasks = new LinkedHashMap<>();

        /**
         * No check is made: a zero side gives zero cells, so onPopulate rolls nothing and the card
         * never completes.
         */
        public void setSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /** Adds a task to the pool that opens at the level. */
        public Config addTask(int level, Task task, double weight) {
            // The level's pool is created on first use, and the config is returned so calls can be
            // chained.
            this.tasks.computeIfAbsent(level, key -> new WeightedList<>()).add(task, weight);
            return this;
        }

        /** Whether any pool opens at or below the level. */
        public boolean hasTasksUpTo(int level) {
            // Empty pools do not count, even at a low enough level.
            return this.tasks.entrySet().stream().anyMatch(entry -> entry.getKey() <= level && !entry.getValue().isEmpty());
        }

        /** Every pool opened at or below the level, merged. */
        public WeightedList<Task> getTasks(int level) {
            WeightedList<Task> result = new WeightedList<>();
            // Merging goes through the pools in map order and skips those opening above the level.
            this.tasks.forEach((poolLevel, pool) -> {
                if (poolLevel <= level) {
                    result.putAll(pool);
                }
            });
            return result;
        }

        @Override
        public void writeBits(BitBuffer buffer) {
            super.writeBits(buffer);
            // Order: level, width, height, pool count, then per pool its level, size and task and
            // weight pairs; readBits reads them back the same way.
            Adapters.INT_SEGMENTED_7.writeBits(this.level, buffer);
            Adapters.INT_SEGMENTED_3.writeBits(this.width, buffer);
            Adapters.INT_SEGMENTED_3.writeBits(this.height, buffer);
            Adapters.INT_SEGMENTED_7.writeBits(this.tasks.size(), buffer);
            this.tasks.forEach((level, pool) -> {
                Adapters.INT_SEGMENTED_7.writeBits(level, buffer);
                Adapters.INT_SEGMENTED_7.writeBits(pool.size(), buffer);
                pool.forEach((task, weight) -> {
                    Adapters.TASK.writeBits(task, buffer);
                    Adapters.DOUBLE.writeBits(weight, buffer);
                });
            });
        }

        @Override
        public void readBits(BitBuffer buffer) {
            super.readBits(buffer);
            this.level = Adapters.INT_SEGMENTED_7.readBits(buffer).orElseThrow();
            this.width = Adapters.INT_SEGMENTED_3.readBits(buffer).orElseThrow();
            this.height = Adapters.INT_SEGMENTED_3.readBits(buffer).orElseThrow();
            // Old pools are dropped before reading, so the read replaces them.
            this.tasks.clear();
            int pools = Adapters.INT_SEGMENTED_7.readBits(buffer).orElseThrow();
            for (int i = 0; i < pools; i++) {
                int level = Adapters.INT_SEGMENTED_7.readBits(buffer).orElseThrow();
                int size = Adapters.INT_SEGMENTED_7.readBits(buffer).orElseThrow();
                WeightedList<Task> pool = new WeightedList<>();
                for (int j = 0; j < size; j++) {
                    Task task = Adapters.TASK.readBits(buffer).orElseThrow();
                    pool.add(task, Adapters.DOUBLE.readBits(buffer).orElseThrow());
                }
                this.tasks.put(level, pool);
            }
        }

        /** Pool tasks are one flat list, each carrying its "level" and "weight". */
        @Override
        public Optional<CompoundTag> writeNbt() {
            return super.writeNbt().map(nbt -> {
                nbt.m_128405_("level", this.level);
                nbt.m_128405_("width", this.width);
                nbt.m_128405_("height", this.height);
                ListTag list = new ListTag();
                // Each task tag is stamped with its pool's level and its weight; a task whose tag
                // is not a compound is left out.
                this.tasks.forEach((level, pool) -> pool.forEach((task, weight) ->
                        Adapters.TASK.writeNbt(task).ifPresent(tag -> {
                            if (tag instanceof CompoundTag compound) {
                                compound.m_128405_("level", level);
                                compound.m_128347_("weight", weight);
                                list.add(compound);
                            }
                        })));
                nbt.m_128365_("tasks", list);
                return nbt;
            });
        }

        @Override
        public void readNbt(CompoundTag nbt) {
            super.readNbt(nbt);
            this.level = nbt.m_128451_("level");
            // A missing width or height falls back to 5, like the field defaults.
            this.width = nbt.m_128441_("width") ? nbt.m_128451_("width") : 5;
            this.height = nbt.m_128441_("height") ? nbt.m_128451_("height") : 5;
            this.tasks.clear();
            nbt.m_128437_("tasks", 10).forEach(tag -> {
                if (tag instanceof CompoundTag compound) {
                    Adapters.TASK.readNbt(compound).ifPresent(task -> {
                        int level = compound.m_128451_("level");
                        // A missing weight reads as 1.0, and tasks sharing a level gather in one
                        // pool whatever their place in the list.
                        double weight = compound.m_128441_("weight") ? compound.m_128459_("weight") : 1.0D;
                        this.tasks.computeIfAbsent(level, key -> new WeightedList<>()).add(task, weight);
                    });
                }
            });
        }

        /** The JSON form is the NBT form, so files read the same keys. */
        @Override
        public Optional<JsonObject> writeJson() {
            // JSON keys match the NBT ones: level, width, height and tasks, each task with its
            // level and weight.
            return this.writeNbt().map(nbt -> (JsonObject) LegacyNbtAdapter.toJson(nbt));
        }

        @Override
        public void readJson(JsonObject json) {
            // Reading goes through readNbt, so JSON gets the same fallbacks for size and weight.
            this.readNbt((CompoundTag) LegacyNbtAdapter.fromJson(json));
        }
    }
}
