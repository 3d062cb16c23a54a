/*
 * Holds trinket combination recipes: each result trinket id maps to the list of ingredient trinket
 * ids that produce it. The defaults hold a single entry.
 */
package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TrinketCombinationsConfig extends Config {
    @Expose
    private Map<ResourceLocation, List<ResourceLocation>> combinations = new LinkedHashMap<>();

    @Override
    public String getName() {
        return "trinket_combinations";
    }

    /**
     * Returns the live map, so any change a caller makes alters the config itself.
     */
    public Map<ResourceLocation, List<ResourceLocation>> getCombinations() {
        return combinations;
    }

    @Override
    protected void reset() {
        // Cleared in place because the map is created at declaration; the same instance is kept
        // and refilled.
        this.combinations.clear();

        // Healing Burger trinket combination
        this.combinations.put(
                ResourceLocation.parse("the_vault:healing_burger"),
                List.of(
                        ResourceLocation.parse("the_vault:healing_salve"),
                        ResourceLocation.parse("the_vault:golden_burger")
                )
        );
    }
}
