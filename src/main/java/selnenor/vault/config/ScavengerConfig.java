/*
 * Turns the scavenger config into hunt goals. generateGoals looks up the Entry for a pool and
 * vault level, rolls a goal count, and for each goal picks a task from tasks and asks it for a
 * goal with a rolled item count and the entry's multiplier overrides. nameColors is a separate
 * lookup from hunt item to name colour. TaskSerializer gives the ScavengeTask list a JSON form
 * keyed by a "type" string.
 */
package selnenor.vault.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;

import selnenor.vault.VaultMod;
import selnenor.vault.config.entry.LevelEntryList;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.core.vault.objective.scavenger.ChestScavengerTask;
import selnenor.vault.core.vault.objective.scavenger.CoinStacksScavengerTask;
import selnenor.vault.core.vault.objective.scavenger.CompoundScavengerTask;
import selnenor.vault.core.vault.objective.scavenger.MobScavengerTask;
import selnenor.vault.core.vault.objective.scavenger.OreScavengerTask;
import selnenor.vault.core.vault.objective.scavenger.ScavengeTask;
import selnenor.vault.core.vault.objective.scavenger.ScavengerGoal;
import selnenor.vault.core.world.data.entity.EntityPredicate;
import selnenor.vault.core.world.data.tile.TilePredicate;
import selnenor.vault.core.world.roll.IntRoll;
import selnenor.vault.init.ModItems;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.ToDoubleFunction;
import java.util.function.ToIntFunction;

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

    /**
     * Every goal draws its task from this list; an empty list makes generateGoals return no goals.
     */
    @Expose
    private List<ScavengeTask> tasks;
    /**
     * Colours are packed RGB ints; the defaults repeat the colours given to the same items in the
     * task entries below, so changing one without the other makes them differ.
     */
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
        // A LinkedHashMap keeps insertion order, so iteration lists the items in the order they
        // are put here.
        this.nameColors = new LinkedHashMap<>();
        this.nameColors.put(ModItems.scavengerItem("scavenger_cracked_pearl"), 0x5CD6F2);
        this.nameColors.put(ModItems.scavengerItem("scavenger_goblet"), 0x3F6BE0);
        this.nameColors.put(ModItems.scavengerItem("scavenger_earrings"), 0x9A5CF2);
        this.nameColors.put(ModItems.scavengerItem("scavenger_pottery_shard"), 0xB0B0B0);
        this.nameColors.put(ModItems.scavengerItem("scavenger_old_book"), 0x6BD16B);
        this.nameColors.put(ModItems.scavengerItem("scavenger_sack"), 0xC8A060);

        // The three ore items share the same weight of 1, so none is favoured over another.
        WeightedList<OreScavengerTask.Entry> ores = new WeightedList<>();
        ores.add(new OreScavengerTask.Entry(new ItemStack(ModItems.scavengerItem("scavenger_cracked_pearl")), 1.0, 0x5CD6F2), 1);
        ores.add(new OreScavengerTask.Entry(new ItemStack(ModItems.scavengerItem("scavenger_goblet")), 1.0, 0x3F6BE0), 1);
        ores.add(new OreScavengerTask.Entry(new ItemStack(ModItems.scavengerItem("scavenger_earrings")), 1.0, 0x9A5CF2), 1);
        WeightedList<CoinStacksScavengerTask.Entry> coins = new WeightedList<>();
        coins.add(new CoinStacksScavengerTask.Entry(new ItemStack(ModItems.scavengerItem("scavenger_pottery_shard")), 1.0, 0xB0B0B0), 1);
        coins.add(new CoinStacksScavengerTask.Entry(new ItemStack(ModItems.scavengerItem("scavenger_old_book")), 1.0, 0x6BD16B), 1);
        // The sack gets multiplier 1.5 where the other items have 1.0; a pool entry's
        // multiplierOverrides can replace it by the item's registry id.
        coins.add(new CoinStacksScavengerTask.Entry(new ItemStack(ModItems.scavengerItem("scavenger_sack")), 1.5, 0xC8A060), 1);
        // Both tasks get probability 0.5, but generateGoals does not read it and picks among tasks
        // evenly by index.
        this.tasks = new ArrayList<>();
        this.tasks.add(new OreScavengerTask(0.5, VaultMod.id("gui/scavenger/ore"), ores));
        this.tasks.add(new CoinStacksScavengerTask(0.5, VaultMod.id("gui/scavenger/coin_stacks"), coins));

        this.pools = new LinkedHashMap<>();
        // In the default pool, goal count and items per goal grow across the entries at levels 0,
        // 50 and 100. For example, the entry at 50 rolls 4 to 5 goals of 12 to 18 items each, with
        // the bounds as IntRoll.ofUniform treats them.
        this.pools.put(VaultMod.id("default"), LevelEntryList.of(
            new Entry(0, IntRoll.ofUniform(3, 4), IntRoll.ofUniform(8, 12)),
            new Entry(50, IntRoll.ofUniform(4, 5), IntRoll.ofUniform(12, 18)),
            new Entry(100, IntRoll.ofUniform(5, 6), IntRoll.ofUniform(16, 24))));
        // One entry at level 0 with a constant 3 goals and smaller item counts than the default
        // pool.
        this.pools.put(VaultMod.id("greed_scavenger"), LevelEntryList.of(
            new Entry(0, IntRoll.ofConstant(3), IntRoll.ofUniform(6, 10))));
    }

    @Override
    protected boolean isValid() {
        // Only null fields fail; empty lists or maps pass, and generateGoals handles an empty task
        // list by returning no goals.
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
        // A pool id that is not configured gives null here, which becomes an empty result instead
        // of an exception.
        LevelEntryList<Entry> entries = this.pools.get(pool);
        return entries == null ? Optional.empty() : entries.getForLevel(level);
    }

    /**
     * Rolls the goals of a hunt: the entry's goal count, each goal from a random task asking for
     * the entry's item count. Tasks that make no goal are skipped, so the list can be shorter.
     */
    public List<ScavengerGoal> generateGoals(ResourceLocation pool, int level, RandomSource random) {
        // A new ArrayList on each call, so results of separate hunts never share a list.
        List<ScavengerGoal> goals = new ArrayList<>();
        Optional<Entry> found = this.getEntry(pool, level);
        // Returning before any roll means an unknown pool, a level with no entry, or an empty task
        // list uses no random draws.
        if (found.isEmpty() || this.tasks.isEmpty()) {
            return goals;
        }
        Entry entry = found.get();
        // Rolled once per hunt; a roll of zero or less skips the loop and gives an empty list.
        int count = entry.getGoalCount(random);
        for (int i = 0; i < count; i++) {
            // Picks a task by index with equal chance. With the two default tasks, nextInt(2)
            // gives 0 for the ore task and 1 for the coin stack task. Draws happen in a fixed
            // order: the goal count, then for each goal the task index, the item count and the
            // task's own draws. So the same seed gives the same goals.
            ScavengeTask task = this.tasks.get(random.nextInt(this.tasks.size()));
            // The item count is rolled again for each goal, so goals of one hunt can ask for
            // different counts. A task that returns empty drops that goal without a retry.
            task.generateGoal(entry.getItemCount(random), random, entry.getOverrideOrNone()).ifPresent(goals::add);
        }
        return goals;
    }

    /**
     * One step of a pool's level list: getLevel is what LevelEntryList matches a vault level
     * against, and the two rolls size the hunt at that level.
     */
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

        /**
         * The constructor leaves multiplierOverrides null, so entries built in code override
         * nothing; only a loaded config can set it.
         */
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
            // The lambda reads the map each time it is called and falls back to the task's own
            // multiplier for items not listed. For example, with {sack: 2.0} a sack gets 2.0 while
            // a goblet keeps its 1.0.
            return (stack, multiplier) -> this.multiplierOverrides.getOrDefault(stack.m_41720_().getRegistryName(), multiplier);
        }

        /**
         * Gives tasks a non-null override in every case: the fallback lambda returns the task's
         * multiplier unchanged, so generateGoal need not check for null.
         */
        ScavengeTask.MultiplierOverride getOverrideOrNone() {
            ScavengeTask.MultiplierOverride override = this.getOverride();
            return override != null ? override : (stack, multiplier) -> multiplier;
        }
    }

    /**
     * A task in JSON: its "type" (ore, coin_stacks, chest, mob or compound) and that task's fields.
     * Ore, coin stack and chest entries are weighted {"weight", "item", "multiplier", "color"}; mob
     * entries are {"item", "multiplier", "group", "icon"} picked evenly; a compound holds "children".
     */
    public static class TaskSerializer implements JsonSerializer<ScavengeTask>, JsonDeserializer<ScavengeTask> {
        /**
         * A TypeToken captures the generic list type, which a plain Class cannot carry, so the
         * context handles each child as a ScavengeTask and compounds can hold compounds.
         */
        private static final Type TASKS = new TypeToken<List<ScavengeTask>>() {}.getType();
        private static final Type GROUP = new TypeToken<List<EntityPredicate>>() {}.getType();

        @Override
        public JsonElement serialize(ScavengeTask src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject json = new JsonObject();
            // A task of a class not matched by any branch throws JsonParseException instead of
            // being written partly.
            if (src instanceof OreScavengerTask ore) {
                writeTask(json, "ore", ore.probability, ore.icon, context);
                json.add("entries", writeEntries(ore.entries, entry -> entry.item, entry -> entry.multiplier, entry -> entry.color, context));
            } else if (src instanceof CoinStacksScavengerTask coins) {
                writeTask(json, "coin_stacks", coins.probability, coins.icon, context);
                json.add("entries", writeEntries(coins.entries, entry -> entry.item, entry -> entry.multiplier, entry -> entry.color, context));
            } else if (src instanceof ChestScavengerTask chest) {
                writeTask(json, "chest", chest.probability, chest.icon, context);
                json.add("target", context.serialize(chest.target, TilePredicate.class));
                json.add("entries", writeEntries(chest.entries, entry -> entry.item, entry -> entry.multiplier, entry -> entry.color, context));
            } else if (src instanceof MobScavengerTask mob) {
                writeTask(json, "mob", mob.probability, mob.icon, context);
                // Mob tasks keep one colour on the task rather than one per entry, unlike the
                // weighted entry types.
                json.addProperty("color", mob.color);
                JsonArray entries = new JsonArray();
                for (MobScavengerTask.Entry entry : mob.entries) {
                    JsonObject object = new JsonObject();
                    object.add("item", context.serialize(entry.item, ItemStack.class));
                    object.addProperty("multiplier", entry.multiplier);
                    object.add("group", context.serialize(entry.group, GROUP));
                    // A null icon is left out of the JSON, and deserialize reads an absent icon
                    // back as null, so a round trip keeps it.
                    if (entry.icon != null) {
                        object.add("icon", context.serialize(entry.icon, ResourceLocation.class));
                    }
                    entries.add(object);
                }
                json.add("entries", entries);
            } else if (src instanceof CompoundScavengerTask compound) {
                // A compound is written with only its type and children, with no probability or
                // icon.
                json.addProperty("type", "compound");
                json.add("children", context.serialize(compound.children, TASKS));
            } else {
                throw new JsonParseException("No JSON form for scavenger task " + src.getClass().getName());
            }
            return json;
        }

        @Override
        public ScavengeTask deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject object = json.getAsJsonObject();
            String type = object.get("type").getAsString();
            // Checked before probability and icon are read, because compound JSON has neither.
            // Reading them first would make get return null and getAsDouble throw.
            if (type.equals("compound")) {
                return new CompoundScavengerTask(context.deserialize(object.get("children"), TASKS));
            }
            // Required for every non-compound type; a missing key makes get return null and this
            // call throw, so there is no default.
            double probability = object.get("probability").getAsDouble();
            ResourceLocation icon = context.deserialize(object.get("icon"), ResourceLocation.class);
            switch (type) {
                case "ore":
                    return new OreScavengerTask(probability, icon, readEntries(object, OreScavengerTask.Entry::new, context));
                case "coin_stacks":
                    return new CoinStacksScavengerTask(probability, icon, readEntries(object, CoinStacksScavengerTask.Entry::new, context));
                case "chest":
                    return new ChestScavengerTask(context.deserialize(object.get("target"), TilePredicate.class), probability, icon,
                        readEntries(object, ChestScavengerTask.Entry::new, context));
                case "mob":
                    List<MobScavengerTask.Entry> entries = new ArrayList<>();
                    for (JsonElement element : object.getAsJsonArray("entries")) {
                        JsonObject entry = element.getAsJsonObject();
                        // Mob entries are read here rather than through readEntries, because they
                        // carry a predicate group and an optional icon instead of a weight and a
                        // colour.
                        entries.add(new MobScavengerTask.Entry(context.deserialize(entry.get("item"), ItemStack.class),
                            entry.get("multiplier").getAsDouble(), context.<List<EntityPredicate>>deserialize(entry.get("group"), GROUP),
                            entry.has("icon") ? context.deserialize(entry.get("icon"), ResourceLocation.class) : null));
                    }
                    // An entries array with no elements gives an empty Entry array, not an error.
                    return new MobScavengerTask(probability, icon, object.get("color").getAsInt(), entries.toArray(new MobScavengerTask.Entry[0]));
                default:
                    // An unknown type fails the whole read with a message naming that type.
                    throw new JsonParseException("Unknown scavenger task type " + type);
            }
        }

        private static void writeTask(JsonObject json, String type, double probability, ResourceLocation icon, JsonSerializationContext context) {
            json.addProperty("type", type);
            json.addProperty("probability", probability);
            json.add("icon", context.serialize(icon, ResourceLocation.class));
        }

        /**
         * The three weighted entry types are written through accessor functions, so one method
         * covers them without needing a shared type.
         */
        private static <E> JsonArray writeEntries(WeightedList<E> entries, Function<E, ItemStack> item, ToDoubleFunction<E> multiplier,
                                                  ToIntFunction<E> color, JsonSerializationContext context) {
            JsonArray array = new JsonArray();
            entries.forEach((entry, weight) -> {
                JsonObject object = new JsonObject();
                // The weight is written as WeightedList.forEach reports it, so a round trip keeps
                // each entry's share.
                object.addProperty("weight", weight);
                object.add("item", context.serialize(item.apply(entry), ItemStack.class));
                object.addProperty("multiplier", multiplier.applyAsDouble(entry));
                object.addProperty("color", color.applyAsInt(entry));
                array.add(object);
            });
            return array;
        }

        private static <E> WeightedList<E> readEntries(JsonObject json, EntryFactory<E> factory, JsonDeserializationContext context) {
            WeightedList<E> entries = new WeightedList<>();
            for (JsonElement element : json.getAsJsonArray("entries")) {
                JsonObject object = element.getAsJsonObject();
                // Each row needs weight, item, multiplier and color. The factory is the entry
                // type's constructor, for example OreScavengerTask.Entry::new called with the
                // item, its multiplier and its colour.
                entries.add(factory.create(context.deserialize(object.get("item"), ItemStack.class), object.get("multiplier").getAsDouble(),
                    object.get("color").getAsInt()), object.get("weight").getAsDouble());
            }
            return entries;
        }

        /**
         * Fits the (ItemStack, double, int) constructors of the ore, coin stack and chest entry
         * types, so readEntries can stay generic.
         */
        private interface EntryFactory<E> {
            E create(ItemStack item, double multiplier, int color);
        }
    }
}
