package selnenor.vault.config.entry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Optional;

/**
 * Entries that each apply from a vault level on. The entry for a level is the one with the highest
 * level not above it; below every entry there is none.
 */
public class LevelEntryList<T extends LevelEntryList.ILevelEntry> extends ArrayList<T> {

    public LevelEntryList() {
    }

    @SafeVarargs
    public static <T extends ILevelEntry> LevelEntryList<T> of(T... entries) {
        LevelEntryList<T> list = new LevelEntryList<>();
        list.addAll(Arrays.asList(entries));
        return list;
    }

    /** Adds the entry and returns this list, for chaining. */
    public LevelEntryList<T> put(T entry) {
        this.add(entry);
        return this;
    }

    public Optional<T> getForLevel(int level) {
        T found = null;
        for (T entry : this) {
            // With equal levels the later entry wins, so a file can override an earlier one.
            if (entry.getLevel() <= level && (found == null || entry.getLevel() >= found.getLevel())) {
                found = entry;
            }
        }
        return Optional.ofNullable(found);
    }

    public interface ILevelEntry {
        int getLevel();
    }
}
