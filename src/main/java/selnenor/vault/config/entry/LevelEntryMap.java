package selnenor.vault.config.entry;

import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

/**
 * Values keyed by the vault level they apply from. The value for a level is the one under the
 * highest key not above it.
 */
public class LevelEntryMap<T> extends TreeMap<Integer, T> {

    public LevelEntryMap() {
    }

    /** Puts the value and returns this map, for chaining. */
    public LevelEntryMap<T> add(int level, T value) {
        this.put(level, value);
        return this;
    }

    public Optional<T> getForLevel(int level) {
        Map.Entry<Integer, T> entry = this.floorEntry(level);
        return entry == null ? Optional.empty() : Optional.ofNullable(entry.getValue());
    }
}
