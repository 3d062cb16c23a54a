package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.config.entry.LevelEntryList;
import selnenor.vault.config.entry.vending.ProductEntry;
import selnenor.vault.init.ModItems;
import selnenor.vault.util.data.WeightedList;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.world.item.Item;

/**
 * What a material box gives, by the opener's vault level: a weighted pool of groups, each a list of
 * products. A box picks a group by weight and then one of its products, all equally likely.
 */
public class MaterialBoxConfig extends Config {

    @Expose
    public LevelEntryList<Level> LEVELS;

    @Override
    public String getName() {
        return "material_box";
    }

    @Override
    protected void reset() {
        this.LEVELS = new LevelEntryList<>();
        Level start = new Level(0);
        start.pool.add(Group.of(ModItems.LARIMAR_GEM, ModItems.BENITOITE_GEM, ModItems.XENIUM_GEM, ModItems.ASHIUM_GEM), 40);
        start.pool.add(Group.of(ModItems.TUBIUM_GEM, ModItems.UPALINE_GEM, ModItems.BOMIGNITE_GEM, ModItems.GORGINITE_GEM), 30);
        start.pool.add(Group.of(ModItems.SPARKLETINE_GEM, ModItems.PETZANITE_GEM, ModItems.ISKALLIUM_GEM, ModItems.PUFFIUM_GEM), 20);
        start.pool.add(Group.of(ModItems.BLACK_OPAL_GEM, ModItems.ECHO_GEM, ModItems.PAINITE_GEM), 10);
        this.LEVELS.add(start);
        Level late = new Level(50);
        late.pool.add(Group.of(ModItems.TUBIUM_GEM, ModItems.UPALINE_GEM, ModItems.BOMIGNITE_GEM, ModItems.GORGINITE_GEM), 30);
        late.pool.add(Group.of(ModItems.SPARKLETINE_GEM, ModItems.PETZANITE_GEM, ModItems.ISKALLIUM_GEM, ModItems.PUFFIUM_GEM), 30);
        late.pool.add(Group.of(ModItems.BLACK_OPAL_GEM, ModItems.ECHO_GEM, ModItems.PAINITE_GEM), 20);
        late.pool.add(Group.of(ModItems.ALEXANDRITE_GEM), 5);
        this.LEVELS.add(late);
    }

    /**
     * Rolls the group for a box opened at this level and returns its products, each with weight 1.
     * A level with no pool, or an empty group, gives an empty list.
     */
    public WeightedList<ProductEntry> getPool(int vaultLevel) {
        WeightedList<ProductEntry> products = new WeightedList<>();
        this.LEVELS.getForLevel(vaultLevel).ifPresent(level -> {
            Group group = level.pool.getRandom(new Random());
            if (group != null) {
                group.entries.forEach(entry -> products.add(entry, 1));
            }
        });
        return products;
    }

    public static class Level implements LevelEntryList.ILevelEntry {
        @Expose
        public int level;
        @Expose
        public WeightedList<Group> pool = new WeightedList<>();

        public Level(int level) {
            this.level = level;
        }

        @Override
        public int getLevel() {
            return this.level;
        }
    }

    public static class Group {
        @Expose
        public List<ProductEntry> entries = new ArrayList<>();

        static Group of(Item... items) {
            Group group = new Group();
            for (Item item : items) {
                group.entries.add(new ProductEntry(item));
            }
            return group;
        }
    }
}
