/*
 * Holds spawn roll tables for two kinds of lookup: named groups and room kinds. Room kinds also
 * carry per-level wake radii and an optional style layer. Every room-kind accessor goes through
 * roomKind, which throws for an unknown name, while group lookups return empty results for unknown
 * names. Both kinds of rolls are picked and validated through SpawnRolls.
 */
package selnenor.vault.config.spawner;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import selnenor.vault.config.Config;
import selnenor.vault.config.entry.LevelEntryList;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.wave.SpawnerStyle;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

public class SpawnProfilesConfig extends Config {

    /**
     * Keyed by group name; each value is a level ladder of roll bands.
     */
    @Expose
    @SerializedName("group_defaults")
    private Map<String, LevelEntryList<SpawnRolls.Band>> groupDefaults;

    @Expose
    @SerializedName("room_kinds")
    private Map<String, RoomKind> roomKinds;

    public static final class RoomKind {

        /**
         * Per-level wake radius; isValid requires at least one entry, but wakeRadius returns empty
         * whenever getForLevel finds no entry for the level.
         */
        @Expose
        private LevelEntryList<Wake> wake;

        @Expose
        private LevelEntryList<SpawnRolls.Band> spawning;

        @Expose
        @Nullable
        private SpawnerStyle.Layer style;
    }

    public static final class Wake implements LevelEntryList.ILevelEntry {

        @Expose
        private int level;

        @Expose
        @SerializedName("wake_radius")
        private int wakeRadius;

        @Override
        public int getLevel() {
            return this.level;
        }
    }

    @Override
    public String getName() {
        return "spawn_profiles";
    }

    public boolean hasRoomKind(String roomKind) {
        return this.roomKinds.containsKey(roomKind);
    }

    /**
     * Throws for an unknown room kind; returns empty when no band exists for the level.
     */
    public Optional<SpawnRolls.Roll> rollRoomKind(String roomKind, int level, RandomSource random) {
        return SpawnRolls.pick(this.roomKind(roomKind).spawning, level, random);
    }

    public Optional<Integer> wakeRadius(String roomKind, int level) {
        return this.roomKind(roomKind).wake.getForLevel(level).map(wake -> wake.wakeRadius);
    }

    public Optional<SpawnerStyle.Layer> roomKindStyle(String roomKind) {
        return Optional.ofNullable(this.roomKind(roomKind).style);
    }

    /**
     * Yields the band's full roll list without drawing, or an empty list when no band matches.
     */
    public List<SpawnRolls.Roll> roomKindRollsAt(String roomKind, int level) {
        return this.roomKind(roomKind).spawning.getForLevel(level).map(SpawnRolls.Band::rolls).orElse(List.of());
    }

    /**
     * An unknown group returns an empty list rather than throwing, unlike room kinds.
     */
    public List<SpawnRolls.Roll> groupDefaultRollsAt(String group, int level) {
        LevelEntryList<SpawnRolls.Band> bands = this.groupDefaults.get(group);
        return bands == null ? List.of() : bands.getForLevel(level).map(SpawnRolls.Band::rolls).orElse(List.of());
    }

    public Optional<SpawnRolls.Roll> rollGroupDefault(String group, int level, RandomSource random) {
        LevelEntryList<SpawnRolls.Band> bands = this.groupDefaults.get(group);
        return bands == null ? Optional.empty() : SpawnRolls.pick(bands, level, random);
    }

    /**
     * Single point of lookup, so every room-kind accessor fails the same way, with the config file
     * named in the message.
     */
    private RoomKind roomKind(String roomKind) {
        RoomKind found = this.roomKinds.get(roomKind);
        if (found == null) {
            throw new IllegalArgumentException("Unknown spawner room kind '" + roomKind + "' in " + this.getName() + ".json");
        }
        return found;
    }

    @Override
    protected boolean isValid() {
        if (this.groupDefaults == null || this.roomKinds == null) {
            return false;
        }
        // Every group default ladder must be non-empty with valid rolls; SpawnRolls.isValid also
        // rejects a null ladder.
        if (!this.groupDefaults.values().stream().allMatch(SpawnRolls::isValid)) {
            return false;
        }
        for (Map.Entry<String, RoomKind> entry : this.roomKinds.entrySet()) {
            RoomKind kind = entry.getValue();
            // A room kind must have a wake ladder and valid spawning; its style, when present, is
            // validated separately and may throw.
            if (kind.wake == null || kind.wake.isEmpty() || !SpawnRolls.isValid(kind.spawning)) {
                return false;
            }
            if (kind.style != null) {
                kind.style.validate(this.getName() + ".json room kind '" + entry.getKey() + "'");
            }
        }
        return true;
    }

    @Override
    protected void reset() {
        this.groupDefaults = new LinkedHashMap<>();
        this.roomKinds = new LinkedHashMap<>();
    }
}
