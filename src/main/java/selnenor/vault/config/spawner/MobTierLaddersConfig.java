/*
 * Maps mob family names to level ladders whose rungs weight the family's tier entities. tierShares
 * picks the rung for a level and turns its integer weights into fractions, which MobSpawnsConfig
 * multiplies by an entry's weight. entityNbt parses an entity text into its NBT. It is used at
 * validation to fail early and at lookup to build map keys.
 */
package selnenor.vault.config.spawner;

import com.google.gson.annotations.Expose;

import selnenor.vault.config.Config;
import selnenor.vault.config.entry.LevelEntryList;
import selnenor.vault.core.world.data.entity.PartialEntity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;

public class MobTierLaddersConfig extends Config {

    @Expose
    private Map<String, Family> families;

    public static final class Family {

        /**
         * Tier entity texts allowed for this family; every rung key must appear here.
         */
        @Expose
        private List<String> tiers;

        @Expose
        private LevelEntryList<Rung> ladder;
    }

    public static final class Rung implements LevelEntryList.ILevelEntry {

        @Expose
        private int level;

        @Expose
        private LinkedHashMap<String, Integer> weights;

        @Override
        public int getLevel() {
            return this.level;
        }
    }

    @Override
    public String getName() {
        return "mob_tier_ladders";
    }

    public boolean hasFamily(String family) {
        return this.families.containsKey(family);
    }

    /**
     * Throws for an unknown family and returns an empty map when no rung matches the level.
     * Example: weights {a: 3, b: 1} sum to 4 and give shares 0.75 and 0.25. Validation keeps every
     * weight positive and every rung non-empty, so the total is never zero.
     */
    public Map<CompoundTag, Double> tierShares(String family, int level) {
        Family found = this.families.get(family);
        if (found == null) {
            throw new IllegalArgumentException("Unknown mob family '" + family + "' in " + this.getName() + ".json");
        }
        Rung rung = found.ladder.getForLevel(level).orElse(null);
        Map<CompoundTag, Double> shares = new LinkedHashMap<>();
        if (rung == null) {
            return shares;
        }
        int total = rung.weights.values().stream().mapToInt(Integer::intValue).sum();
        rung.weights.forEach((tier, weight) -> shares.put(entityNbt(tier), weight.doubleValue() / total));
        return shares;
    }

    /**
     * Each failure throws IllegalArgumentException naming the text: it cannot be parsed, it has no
     * whole NBT, or it has no entity id. Only the NBT is returned, although the id is required.
     */
    public static CompoundTag entityNbt(String entityText) {
        PartialEntity entity = PartialEntity.parse(entityText, false)
            .orElseThrow(() -> new IllegalArgumentException("Mob entry '" + entityText + "' is not a valid entity"));
        CompoundTag nbt = entity.getNbt().asWhole()
            .orElseThrow(() -> new IllegalArgumentException("Mob entry '" + entityText + "' has no entity data"));
        if (entity.getId() == null) {
            throw new IllegalArgumentException("Mob entry '" + entityText + "' has no entity id");
        }
        return nbt;
    }

    @Override
    protected boolean isValid() {
        if (this.families == null) {
            return false;
        }
        for (Family family : this.families.values()) {
            if (family.tiers == null || family.tiers.isEmpty() || family.ladder == null || family.ladder.isEmpty()) {
                return false;
            }
            for (Rung rung : family.ladder) {
                if (!isValidRung(rung, family.tiers)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The rung may be null because list elements come straight from JSON. Each weight key must be
     * a listed tier, carry a positive weight and parse as an entity.
     */
    private static boolean isValidRung(@Nullable Rung rung, List<String> tiers) {
        if (rung == null || rung.weights == null || rung.weights.isEmpty()) {
            return false;
        }
        for (Map.Entry<String, Integer> weight : rung.weights.entrySet()) {
            if (!tiers.contains(weight.getKey()) || weight.getValue() <= 0) {
                return false;
            }
            // Throws if the tier's entity text cannot be parsed
            entityNbt(weight.getKey());
        }
        return true;
    }

    @Override
    protected void reset() {
        this.families = new LinkedHashMap<>();
    }
}
