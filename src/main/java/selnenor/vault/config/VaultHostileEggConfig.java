/*
 * Supplies the pool of hostile spawn eggs as a weighted list of product entries, filled by reset
 * from a fixed list of egg items. The constructor and reset work as a pair: the constructor
 * creates the empty list once, and reset only appends to it, giving every egg the same weight, 1.
 */
package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.config.entry.vending.ProductEntry;
import selnenor.vault.init.ModSpawnEggItems;
import selnenor.vault.util.data.WeightedList;

import net.minecraft.world.item.Item;

public class VaultHostileEggConfig extends Config {

    public @Expose WeightedList<ProductEntry> POOL;

    /**
     * Creates the list here so reset has a list to append to, because reset never assigns a new
     * one.
     */
    public VaultHostileEggConfig() {
        this.POOL = new WeightedList<>();
    }

    @Override
    public String getName() {
        return "vault_hostile_egg";
    }

    @Override
    protected void reset() {
        // Fifty-one egg items. An egg added to this array enters the pool at the same weight as
        // the rest, with nothing else to change.
        Item[] items = new Item[]{
                ModSpawnEggItems.VAULT_FIGHTER_EGG,
                ModSpawnEggItems.DROWNED_EGG,
                ModSpawnEggItems.ENDERMAN_EGG,
                ModSpawnEggItems.HUSK_EGG,
                ModSpawnEggItems.PIGLIN_EGG,
                ModSpawnEggItems.WITHER_SKELETON_EGG,
                ModSpawnEggItems.VAULT_GREEN_GUMMY_SOLDIER_EGG,
                ModSpawnEggItems.VAULT_BLUE_GUMMY_SOLDIER_EGG,
                ModSpawnEggItems.VAULT_YELLOW_GUMMY_SOLDIER_EGG,
                ModSpawnEggItems.VAULT_RED_GUMMY_SOLDIER_EGG,
                ModSpawnEggItems.WINTER_WOLF_EGG,
                ModSpawnEggItems.SHIVER_EGG,
                ModSpawnEggItems.YETI_EGG,
                ModSpawnEggItems.SKELETON_PIRATE_EGG,
                ModSpawnEggItems.WINTERWALKER_EGG,
                ModSpawnEggItems.OVERGROWN_ZOMBIE_EGG,
                ModSpawnEggItems.MUMMY_EGG,
                ModSpawnEggItems.MUSHROOM_EGG,
                ModSpawnEggItems.DEATHCAP_EGG,
                ModSpawnEggItems.SMOLCAP_EGG,
                ModSpawnEggItems.LEVISHROOM_EGG,
                ModSpawnEggItems.MINER_ZOMBIE_EGG,
                ModSpawnEggItems.BLOOD_SKELETON_EGG,
                ModSpawnEggItems.BLOOD_SILVERFISH_EGG,
                ModSpawnEggItems.BLOOD_HORDE_EGG,
                ModSpawnEggItems.BLOOD_TANK_EGG,
                ModSpawnEggItems.DEEP_DARK_ZOMBIE_EGG,
                ModSpawnEggItems.DEEP_DARK_SKELETON_EGG,
                ModSpawnEggItems.DEEP_DARK_PIGLIN_EGG,
                ModSpawnEggItems.DEEP_DARK_HORROR_EGG,
                ModSpawnEggItems.CAVE_SKELETON_EGG,
                ModSpawnEggItems.SWAMP_ZOMBIE_EGG,
                ModSpawnEggItems.PLASTIC_ZOMBIE_EGG,
                ModSpawnEggItems.PLASTIC_SKELETON_EGG,
                ModSpawnEggItems.PLASTIC_SLIME_EGG,
                ModSpawnEggItems.PLASTIC_CREEPER_EGG,
                ModSpawnEggItems.PLASTIC_TANK_EGG,
                ModSpawnEggItems.PLASTIC_VILLAGER_TANK_EGG,
                ModSpawnEggItems.PLASTIC_HORDE_EGG,
                ModSpawnEggItems.DUNGEON_SKELETON_EGG,
                ModSpawnEggItems.DUNGEON_SPIDER_EGG,
                ModSpawnEggItems.DUNGEON_BLACK_WIDOW_SPIDER_EGG,
                ModSpawnEggItems.DUNGEON_PILLAGER_EGG,
                ModSpawnEggItems.DUNGEON_VINDICATOR_EGG,
                ModSpawnEggItems.DUNGEON_PIGLIN_EGG,
                ModSpawnEggItems.DUNGEON_PIGLIN_BRUTE_EGG,
                ModSpawnEggItems.OVERGROWN_TANK_EGG,
                ModSpawnEggItems.OVERGROWN_WOODMAN_EGG,
                ModSpawnEggItems.CRAB_EGG,
                ModSpawnEggItems.VAULT_WRAITH_WHITE_EGG,
                ModSpawnEggItems.VAULT_WRAITH_YELLOW_EGG
        };

        // Each egg gets its own ProductEntry at weight 1, so the default pool's weights sum to 51
        // and no egg outweighs another.
        for (Item item : items) {
            this.POOL.add(new ProductEntry(item), 1);
        }
    }
}
