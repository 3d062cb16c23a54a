/*
 * Builds JEI pages for the material box at a given player level. It looks up that level's pool of
 * weighted groups and shows one stack per group with the group's share of the total weight. Groups
 * with no entries are skipped, though their weight stays in the total. The resulting entries are
 * split into pages of 54.
 */
package selnenor.vault.integration.jei.materialbox;

import selnenor.vault.config.MaterialBoxConfig;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.util.data.WeightedList;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public record MaterialBoxJEI(List<MaterialBoxJEI.Entry> entries) {
    public record Entry(ItemStack stack, float chance) { }

    public static List<MaterialBoxJEI> createRecipes(int playerLevel) {
        final var config = ModConfigs.MATERIAL_BOX;
        // A level with no configuration gives null here. That becomes an empty pool on the next
        // line and, in the end, an empty page list.
        MaterialBoxConfig.Level levelCfg = config.LEVELS.getForLevel(playerLevel).orElse(null);

        WeightedList<MaterialBoxConfig.Group> groups = levelCfg != null ? levelCfg.pool : new WeightedList<>();
        int totalWeight = groups.getTotalWeight();

        List<Entry> allEntries = new ArrayList<>();
        for (WeightedList.Entry<MaterialBoxConfig.Group> groupEntry : groups) {
            MaterialBoxConfig.Group group = groupEntry.value;
            int weight = groupEntry.weight;

            // Skipping an empty group leaves its weight in totalWeight. For example, with weights
            // 3 and 1 and the second group empty, the first still shows 75%.
            if (group.entries.isEmpty()) continue;

            // the group's first entry stands in for the whole group
            float combinedChance = (float) weight / (float) totalWeight;
            // A fresh stack is generated for each call, so repeated calls may build different
            // stack instances.
            ItemStack stack = group.entries.get(0).generateItemStack();
            allEntries.add(new Entry(stack, combinedChance));
        }

        // one page fills a 9x6 slot grid
        final var pageSize = 6 * 9;
        var pages = new ArrayList<MaterialBoxJEI>();
        for (var i = 0; i < allEntries.size(); i += pageSize) {
            // Slicing works as in the loot box pages: 60 entries become one page of 54 and one of
            // 6.
            pages.add(new MaterialBoxJEI(allEntries.subList(i, Math.min(i + pageSize, allEntries.size()))));
        }

        return pages;
    }
}
