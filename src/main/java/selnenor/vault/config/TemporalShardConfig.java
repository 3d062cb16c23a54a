/*
 * Holds the temporal shard drop chance and a per-level table of weighted modifier choices, and
 * turns a vault level into a concrete modifier with a duration. getRandomModifier looks up the
 * Level for a level through LevelEntryList and picks one ModifierEntry uniformly. It then draws a
 * WeightedModifier from that entry's weighted list and resolves its id in VaultModifierRegistry;
 * any miss along the way falls back to getDefault. getAllModifiers walks every level and entry to
 * collect each referenced id. reset builds the defaults: one level-0 entry holding fourteen ids,
 * each with weight 50 and duration 6000.
 */
package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;
import selnenor.vault.config.entry.LevelEntryList;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.core.vault.modifier.registry.VaultModifierRegistry;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public class TemporalShardConfig extends Config {
    /**
     * Fallback id, used when a level has no entries, when the weighted draw yields nothing, or
     * when the drawn id is not registered.
     */
    private static final ResourceLocation DEFAULT = VaultMod.id("overpower");
    private static final int DEFAULT_DURATION = 6000;
    private static final int DEFAULT_WEIGHT = 50;

    @Expose
    private float dropChance;
    @Expose
    private LevelEntryList<Level> modifiers;

    @Override
    public String getName() {
        return "temporal_shard";
    }

    @Override
    protected void reset() {
        this.dropChance = 0.05f;
        this.modifiers = new LevelEntryList<>();

        Level level = new Level(0, new ArrayList<>());
        ModifierEntry defaultEntry = new ModifierEntry();
        List<String> defaultModifiers = List.of("overpower", "champion_domain", "loot_goblin", "door_hunter", "ultimate_regeneration", "kill_nuke", "kill_charm", "kill_hunter", "kill_totem", "bronze_nuke", "glued_mobs", "rock_solid", "pylon_hunter", "soul_fest");
        for (String modifier : defaultModifiers) {
            // All defaults go into one shared ModifierEntry, so a level-0 roll picks among them by
            // weight alone: fourteen ids at 50 each give a total of 700, so each id has a 50/700 =
            // 1/14 chance.
            defaultEntry.add(VaultMod.id(modifier), DEFAULT_WEIGHT, DEFAULT_DURATION);
        }
        level.entries.add(defaultEntry);

        this.modifiers.add(level);
    }

    public float getDropChance() {
        return this.dropChance;
    }

    public ModifierInfo getRandomModifier(int level, RandomSource random) {
        // Level.EMPTY stands in when getForLevel finds nothing, so the empty check below also
        // covers levels without a matching table.
        var levelModifiers = this.modifiers.getForLevel(level).orElse(Level.EMPTY);
        if (levelModifiers.entries.isEmpty()) return getDefault();

        // The entry is picked uniformly, not by weight; weights only apply inside the chosen
        // entry. With two entries, each gets half the rolls no matter how many modifiers it holds.
        int entryID = random.nextInt(levelModifiers.entries.size());
        var entry = levelModifiers.entries.get(entryID);

        var randomEntry = entry.modifiers.getRandom(random);
        if (randomEntry.isPresent()) {
            var weighted = randomEntry.get();
            var id = weighted.modifier;
            var duration = weighted.duration;

            // An id that is not in the registry falls back to the default instead of failing, so a
            // stale id in the config turns into the default modifier.
            return VaultModifierRegistry.getOpt(id)
                    .map(mod -> new ModifierInfo(id, mod, duration))
                    .orElseGet(this::getDefault);
        }

        return getDefault();
    }

    public Set<ResourceLocation> getAllModifiers() {
        Set<ResourceLocation> modifiers = new HashSet<>();
        for (Level level : this.modifiers) {
            for (ModifierEntry entry : level.entries) {
                // Only the keys are read; the Double weights are ignored, and the same id
                // appearing in several levels or entries collapses into one set element.
                for (Map.Entry<ModifierEntry.WeightedModifier, Double> weightedEntry : entry.modifiers.entrySet()) {
                    modifiers.add(weightedEntry.getKey().modifier);
                }
            }
        }
        return modifiers;
    }

    /**
     * Throws IllegalStateException when even the default id is unregistered, so this method never
     * returns null.
     */
    private ModifierInfo getDefault() {
        return VaultModifierRegistry.getOpt(DEFAULT)
                .map(mod -> new ModifierInfo(DEFAULT, mod, DEFAULT_DURATION))
                .orElseThrow(() -> new IllegalStateException("why did you delete all modifiers and the default modifier? (" + DEFAULT + ")"));
    }


    public static class Level implements LevelEntryList.ILevelEntry {
        /**
         * Returned through orElse when no level matches; its empty list sends getRandomModifier
         * straight to getDefault.
         */
        public static final Level EMPTY = new Level(0, new ArrayList<>());

        @Expose
        public int level;
        @Expose
        public List<ModifierEntry> entries;

        public Level(int level, List<ModifierEntry> entries) {
            this.level = level;
            this.entries = entries;
        }

        @Override
        public int getLevel() {
            return level;
        }
    }

    public static class ModifierEntry {
        @Expose
        public WeightedList<WeightedModifier> modifiers = new WeightedList<>();

        /**
         * Returns this so that calls can be chained. The weight goes to the list, and the duration
         * is stored alongside the id.
         */
        public ModifierEntry add(ResourceLocation id, int weight, int duration) {
            this.modifiers.add(new WeightedModifier(id, duration), weight);
            return this;
        }

        public static class WeightedModifier {
            @Expose
            public ResourceLocation modifier;

            @Expose
            public int duration;

            public WeightedModifier(ResourceLocation value, int duration) {
                this.modifier = value;
                this.duration = duration;
            }
        }
    }

    /**
     * Result of a roll: the requested id, the registry's modifier for it, and the duration taken
     * from the config entry, or DEFAULT_DURATION for the fallback.
     */
    public record ModifierInfo(ResourceLocation id, VaultModifier<?> modifier, int duration) {
        public ResourceLocation getId() {
            return id;
        }

        public VaultModifier<?> getModifier() {
            return modifier;
        }

        public int getDuration() {
            return duration;
        }
    }
}
