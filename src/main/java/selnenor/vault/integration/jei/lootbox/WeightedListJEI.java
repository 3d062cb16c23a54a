/*
 * Turns a weighted list into pages of item stacks, each with its chance to be drawn, for display
 * in JEI. Each chance is the entry's weight over the list's total weight. Entries whose mapped
 * stack reports m_41619_ are dropped, but their weight still counts in the total, so the shown
 * chances can sum below 100%. The entries are then cut into pages of 54.
 */
package selnenor.vault.integration.jei.lootbox;

import selnenor.vault.config.entry.LevelEntryMap;
import selnenor.vault.util.data.WeightedList;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.world.item.ItemStack;

public record WeightedListJEI(List<WeightedListJEI.Entry> entries) {
    public record Entry(ItemStack stack, float chance) { }

    public static <T> List<WeightedListJEI> fromWeightedList(WeightedList<T> weightedList, Function<T, ItemStack> mapper) {
        var totalWeight = weightedList.getTotalWeight();
        var allEntries = new ArrayList<Entry>();

        for (WeightedList.Entry<T> e : weightedList) {
            var stack = mapper.apply(e.value);
            if (stack.m_41619_()) continue;
            // For example, a weight of 5 out of 20 gives 0.25. A total of zero yields 0 rather
            // than dividing by zero.
            var chance = totalWeight == 0 ? 0f : (float) e.weight / totalWeight;
            allEntries.add(new Entry(stack, chance));
        }

        // one page fills a 9x6 slot grid
        final var pageSize = 6 * 9;
        var pages = new ArrayList<WeightedListJEI>();
        for (var i = 0; i < allEntries.size(); i += pageSize) {
            // Each page is a subList view over allEntries, so 60 entries become pages of 54 and 6.
            // An empty list yields no pages at all.
            pages.add(new WeightedListJEI(allEntries.subList(i, Math.min(i + pageSize, allEntries.size()))));
        }

        return pages;
    }

    public static <T> List<WeightedListJEI> fromLevelEntryMap(LevelEntryMap<WeightedList<T>> levelEntries, int level, Function<T, ItemStack> mapper) {
        // If no entry exists for the level, an empty list is used, so the result is an empty page
        // list.
        var list = levelEntries.getForLevel(level).orElse(new WeightedList<>());

        return fromWeightedList(list, mapper);
    }
}
