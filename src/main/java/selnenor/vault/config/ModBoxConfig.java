package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.config.entry.vending.ProductEntry;
import selnenor.vault.util.data.WeightedList;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.item.Items;

/**
 * What a mod box gives: one pool per mod, each with a weight against the other mods and a weighted
 * list of that mod's products. Pools of mods that are not installed can stay in the file.
 */
public class ModBoxConfig extends Config {

    @Expose
    public Map<String, ModPool> POOL;

    @Override
    public String getName() {
        return "mod_box";
    }

    @Override
    protected void reset() {
        this.POOL = new LinkedHashMap<>();
        ModPool minecraft = new ModPool(1);
        minecraft.entries.add(new ProductEntry(Items.f_42415_, 2, null), 1);
        this.POOL.put("minecraft", minecraft);
    }

    public static class ModPool {
        @Expose
        private int weight;
        @Expose
        private WeightedList<ProductEntry> entries = new WeightedList<>();

        public ModPool(int weight) {
            this.weight = weight;
        }

        public int getWeight() {
            return this.weight;
        }

        public WeightedList<ProductEntry> getEntries() {
            return this.entries;
        }
    }
}
