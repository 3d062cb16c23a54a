/*
 * Maps unique gear modifier ids to a display name and a description. getEntry looks one up,
 * getEffectIds and getEffectIdsOnLiveUniques list described ids against a roster, and isValid
 * rejects the file when any entry lacks text.
 */
package selnenor.vault.config.gear;

import com.google.gson.annotations.Expose;

import selnenor.vault.config.Config;
import selnenor.vault.config.UniqueGearConfig;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/**
 * The player-facing name and description for unique gear modifiers, one entry per modifier id.
 */
public class UniqueEffectsConfig extends Config {

    /**
     * Filled from JSON by Gson; either field stays null when the file leaves it out.
     */
    public static class Entry {
        @Expose
        private String name;
        @Expose
        private String description;

        public String getName() {
            return this.name;
        }

        public String getDescription() {
            return this.description;
        }

        /**
         * Blank text counts as missing, so whitespace alone fails validation.
         */
        private boolean isComplete() {
            return this.name != null && !this.name.isBlank()
                    && this.description != null && !this.description.isBlank();
        }
    }

    /**
     * Final, so reset clears the map in place instead of replacing it.
     */
    @Expose
    private final Map<ResourceLocation, Entry> effects = new LinkedHashMap<>();

    @Override
    public String getName() {
        return "gear/unique_effects";
    }

    public Optional<Entry> getEntry(@Nullable ResourceLocation modifierIdentifier) {
        // A null id yields empty instead of a map lookup.
        return modifierIdentifier == null
            ? Optional.empty()
            : Optional.ofNullable(this.effects.get(modifierIdentifier));
    }

    /** The modifier ids this file describes. */
    public Set<ResourceLocation> getEffectIds() {
        // Returns the map's live key view, so removals through it change this config's entries.
        return this.effects.keySet();
    }

    /**
     * The described modifier ids that also appear on a live unique in the given roster.
     */
    public Set<ResourceLocation> getEffectIdsOnLiveUniques(UniqueGearConfig roster) {
        // The roster's ids are copied into a new set, so retainAll changes neither the roster nor
        // this config.
        Set<ResourceLocation> live = new HashSet<>(roster.getModifierIdentifiersOnLiveUniques());
        live.retainAll(this.effects.keySet());
        return live;
    }

    @Override
    protected boolean isValid() {
        // allMatch is true on an empty stream, so a file with no entries is valid.
        return this.effects.values().stream().allMatch(Entry::isComplete);
    }

    @Override
    protected void reset() {
        this.effects.clear();
    }
}
