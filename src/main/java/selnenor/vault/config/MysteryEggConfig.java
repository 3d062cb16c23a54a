/*
 * Fills a weighted pool with five spawn eggs that a mystery egg draws from.
 */
package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.config.entry.vending.ProductEntry;
import selnenor.vault.init.ModSpawnEggItems;
import selnenor.vault.util.data.WeightedList;

import net.minecraft.world.item.Item;

/**
 * What a mystery egg hatches into: a weighted pool of spawn eggs.
 */
public class MysteryEggConfig extends Config {

    public @Expose WeightedList<ProductEntry> POOL;

    /**
     * POOL starts as an empty list, not null, until reset replaces it.
     */
    public MysteryEggConfig() {
        this.POOL = new WeightedList<>();
    }

    @Override
    public String getName() {
        return "mystery_egg";
    }

    @Override
    protected void reset() {
        this.POOL = new WeightedList<>();
        // Each egg has weight 1, so each of the five is equally likely, one time in five.
        for (Item item : new Item[] {ModSpawnEggItems.CRAB_EGG, ModSpawnEggItems.MUSHROOM_EGG, ModSpawnEggItems.LEVISHROOM_EGG,
                ModSpawnEggItems.SMOLCAP_EGG, ModSpawnEggItems.WINTER_WOLF_EGG}) {
            this.POOL.add(new ProductEntry(item), 1);
        }
    }
}
