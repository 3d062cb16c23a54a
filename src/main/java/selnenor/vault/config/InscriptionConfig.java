/*
 * Sets up default inscription pools, each keyed by id and holding entries by level, where an entry
 * has a weighted list of rooms and a range for extra time. generate looks up the pool by id, takes
 * the entry for the level, rolls one room and one time from it and writes them into a fresh
 * InscriptionData. The model count is read through getMaxModel, which never returns less than 1.
 */
package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;
import selnenor.vault.config.entry.IntRangeEntry;
import selnenor.vault.config.entry.LevelEntryList;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.item.data.InscriptionData;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/**
 * Inscription pools: for each pool, per vault level, the rooms an inscription can add (one is
 * rolled by weight) and the extra time it grants. Also how many inscription models there are.
 */
public class InscriptionConfig extends Config {

    @Expose
    private int maxModel;
    /**
     * Keyed by pool id; generate returns empty for any id not in this map.
     */
    @Expose
    public Map<ResourceLocation, LevelEntryList<Level>> pools;

    @Override
    public String getName() {
        return "inscription";
    }

    @Override
    protected void reset() {
        this.maxModel = 25;
        this.pools = new LinkedHashMap<>();

        // The four challenge rooms differ only in model, and each has weight 10 of 40, so each is
        // rolled one time in four.
        WeightedList<Room> challenge = new WeightedList<>();
        challenge.add(new Room("the_vault:vault/rooms/challenge", 1, 0xFF55FF, 5), 10);
        challenge.add(new Room("the_vault:vault/rooms/challenge", 1, 0xFF55FF, 7), 10);
        challenge.add(new Room("the_vault:vault/rooms/challenge", 1, 0xFF55FF, 8), 10);
        challenge.add(new Room("the_vault:vault/rooms/challenge", 1, 0xFF55FF, 13), 10);
        this.pools.put(VaultMod.id("challenge"), LevelEntryList.of(new Level(0, challenge, new IntRangeEntry(300, 600))));

        // Same layout as the challenge pool: four omega rooms at weight 10 each, differing only by
        // model.
        WeightedList<Room> omega = new WeightedList<>();
        omega.add(new Room("the_vault:vault/rooms/omega", 1, 0x55FF55, 1), 10);
        omega.add(new Room("the_vault:vault/rooms/omega", 1, 0x55FF55, 2), 10);
        omega.add(new Room("the_vault:vault/rooms/omega", 1, 0x55FF55, 3), 10);
        omega.add(new Room("the_vault:vault/rooms/omega", 1, 0x55FF55, 4), 10);
        this.pools.put(VaultMod.id("omega"), LevelEntryList.of(new Level(0, omega, new IntRangeEntry(300, 600))));

        WeightedList<Room> time = new WeightedList<>();
        // A room with a null pool and a count of 0 adds no rooms, so an inscription from this pool
        // only carries colour, model and extra time.
        time.add(new Room(null, 0, 0xFFFF55, 0), 1);
        this.pools.put(VaultMod.id("time"), LevelEntryList.of(new Level(0, time, new IntRangeEntry(600, 1200))));
    }

    public int getMaxModel() {
        // A maxModel of zero or below in the file still gives 1.
        return Math.max(1, this.maxModel);
    }

    /**
     * An inscription rolled from the pool's entry for the level: one room by weight, with its
     * colour and model, and the pool's extra time when above zero. Empty when the pool is unknown
     * or has no entry for the level.
     */
    public Optional<InscriptionData> generate(ResourceLocation pool, int level, RandomSource random) {
        // Null here means an unknown pool id.
        LevelEntryList<Level> entries = this.pools.get(pool);
        if (entries == null) {
            return Optional.empty();
        }
        return entries.getForLevel(level).map(entry -> {
            InscriptionData data = InscriptionData.empty();
            // When the roll yields no room, the data keeps what InscriptionData.empty() set for
            // rooms, colour and model.
            entry.rooms.getRandom(random).ifPresent(room -> {
                // A room with no pool or a count of 0 or less still sets colour and model below;
                // it just adds nothing.
                if (room.pool != null && room.count > 0) {
                    data.add(new ResourceLocation(room.pool), room.count, room.color);
                }
                data.setColor(room.color);
                data.setModel(room.model);
            });
            // A missing time range counts as 0, and a roll of 0 or below leaves the time unset.
            int time = entry.time == null ? 0 : entry.time.getRandom(random);
            if (time > 0) {
                data.setTime(time);
            }
            return data;
        });
    }

    /**
     * A level entry for LevelEntryList, which picks among entries by getLevel.
     */
    public static class Level implements LevelEntryList.ILevelEntry {
        @Expose
        private int level;
        @Expose
        private WeightedList<Room> rooms;
        @Expose
        private IntRangeEntry time;

        public Level(int level, WeightedList<Room> rooms, IntRangeEntry time) {
            this.level = level;
            this.rooms = rooms;
            this.time = time;
        }

        @Override
        public int getLevel() {
            return this.level;
        }
    }

    /**
     * One weighted choice: the room pool id and how many rooms to add, plus the colour and model
     * the inscription takes.
     */
    public static class Room {
        @Expose
        private String pool;
        @Expose
        private int count;
        @Expose
        private int color;
        @Expose
        private int model;

        public Room(String pool, int count, int color, int model) {
            this.pool = pool;
            this.count = count;
            this.color = color;
            this.model = model;
        }
    }
}
