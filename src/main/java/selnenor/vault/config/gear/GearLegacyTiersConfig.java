/*
 * Holds captured band tables keyed by slot and then by modifier identifier, each band stored as a
 * five-number row. getTiers turns rows into LegacyTier records in file order, and isKnown tells
 * whether a slot and identifier pair was captured.
 */
package selnenor.vault.config.gear;

import com.google.gson.annotations.Expose;

import selnenor.vault.config.Config;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Captured legacy band tables, keyed by slot and modifier identifier.
 */
public class GearLegacyTiersConfig extends Config {

    public record LegacyTier(int minLevel, int maxLevel, int weight, double low, double high) {
        /**
         * Inclusive at both ends, with a negative maxLevel meaning open: minLevel 10 and maxLevel
         * -1 is open at 50 but not at 9.
         */
        public boolean isOpenAt(int level) {
            return minLevel <= level && (maxLevel < 0 || maxLevel >= level);
        }
    }

    @Expose
    private Map<String, Map<String, List<double[]>>> slots = new LinkedHashMap<>();

    @Override
    public String getName() {
        return "gear_catalogue" + File.separator + "legacy_tiers";
    }

    @Override
    protected void reset() {
        this.slots = new LinkedHashMap<>();
    }

    public boolean isKnown(String slot, String identifier) {
        return slots.getOrDefault(slot, Map.of()).containsKey(identifier);
    }

    /** The captured bands in authored order, each {@code [minLevel, maxLevel, weight, low, high]}, an open maxLevel as -1. */
    public List<LegacyTier> getTiers(String slot, String identifier) {
        // A missing slot or identifier yields an empty list; each row must hold at least five
        // numbers, and the int casts truncate fractional levels and weights.
        List<double[]> rows = slots.getOrDefault(slot, Map.of()).get(identifier);
        if (rows == null) {
            return List.of();
        }
        return rows.stream()
                .map(row -> new LegacyTier((int) row[0], (int) row[1], (int) row[2], row[3], row[4]))
                .toList();
    }
}
