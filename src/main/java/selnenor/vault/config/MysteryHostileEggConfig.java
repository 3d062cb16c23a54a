/*
 * Fills a weighted pool with eight hostile spawn eggs that a mystery hostile egg draws from.
 */
package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.config.entry.vending.ProductEntry;
import selnenor.vault.init.ModSpawnEggItems;
import selnenor.vault.util.data.WeightedList;

import net.minecraft.world.item.Item;

/**
 * What a mystery hostile egg hatches into: a weighted pool of hostile spawn eggs.
 */
public class MysteryHostileEggConfig extends Config {

    public @Expose WeightedList<ProductEntry> POOL;

    /**
     * POOL starts as an empty list, not null, until reset replaces it with the defaults.
     */
    public MysteryHostileEggConfig() {
        this.POOL = new WeightedList<>();
    }

    @Override
    public String getName() {
        return "mystery_hostile_egg";
    }

    @Override
    protected void reset() {
        this.POOL = new WeightedList<>();
        // Each of the eight eggs has weight 1, so each one is drawn one time in eight.
        for (Item item : new Item[] {ModSpawnEggItems.VAULT_FIGHTER_EGG, ModSpawnEggItems.DROWNED_EGG, ModSpawnEggItems.HUSK_EGG,
                ModSpawnEggItems.WITHER_SKELETON_EGG, ModSpawnEggItems.MUMMY_EGG, ModSpawnEggItems.YETI_EGG,
                ModSpawnEggItems.SHIVER_EGG, ModSpawnEggItems.SWAMP_ZOMBIE_EGG}) {
            this.POOL.add(new ProductEntry(item), 1);
        }
    }
}
