/*
 * Describes one altar ingredient: the stacks it accepts, plus a random required amount and a scale
 * factor. getItems merges the explicit items with the items resolved from tag ids. It then removes
 * everything resolved from the exclude ids and keeps only the first entry seen for each item.
 * getAmount rolls a fresh count from the amount range on every call.
 */
package selnenor.vault.config.altar.entry;

import com.google.gson.annotations.Expose;

import selnenor.vault.config.entry.IntRangeEntry;
import selnenor.vault.core.world.data.item.ItemOrTagResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.world.item.ItemStack;

public class AltarIngredientEntry
{
    @Expose
    public List<ItemStack> items = new ArrayList<>();
    @Expose
    public List<String> tags; // Tag ids whose items are accepted alongside `items`
    @Expose
    public List<String> exclude; // Item or tag ids, applied as a blacklist on top of `items` and `tags`
    @Expose
    public IntRangeEntry amount;
    @Expose
    public double scale;

    public AltarIngredientEntry(List<ItemStack> items, int min, int max, double scale)
    {
        this.items = items;
        this.amount = new IntRangeEntry(min, max);
        this.scale = scale;
    }

    public List<ItemStack> getItems()
    {
        // With neither tags nor exclusions, the configured list comes back as it is. Duplicates in
        // items are kept, and callers receive the same list object rather than a filtered copy.
        if (this.tags == null && this.exclude == null)
        {
            return this.listedItems();
        }

        Set<net.minecraft.world.item.Item> excluded = this.excludedItems();
        Set<net.minecraft.world.item.Item> seen = new java.util.HashSet<>();
        List<ItemStack> result = new ArrayList<>();

        // Listed stacks go first and keep their own stack data. A later stack whose item was
        // already seen is dropped, and so is any excluded item.
        for (ItemStack stack : this.listedItems())
        {
            if (excluded.contains(stack.m_41720_())) continue;
            if (seen.add(stack.m_41720_()))
            {
                result.add(stack);
            }
        }

        // Tagged items are wrapped in new single stacks. Each is added only when no listed stack
        // or earlier tag already supplied that item, so an item that is both listed and tagged
        // appears once, as the listed stack.
        for (net.minecraft.world.item.Item item : this.taggedItems())
        {
            if (excluded.contains(item)) continue;
            if (seen.add(item))
            {
                result.add(new ItemStack(item));
            }
        }

        return result;
    }

    private List<ItemStack> listedItems()
    {
        // A null items list reads as empty, so both paths of getItems can iterate without a null
        // check.
        return this.items == null ? List.of() : this.items;
    }

    private List<net.minecraft.world.item.Item> taggedItems()
    {
        if (this.tags == null) return List.of();

        List<net.minecraft.world.item.Item> result = new ArrayList<>();
        this.tags.forEach(tag -> result.addAll(ItemOrTagResolver.resolveTag(tag)));
        return result;
    }

    private java.util.Set<net.minecraft.world.item.Item> excludedItems()
    {
        if (this.exclude == null) return Set.of();

        Set<net.minecraft.world.item.Item> result = new java.util.HashSet<>();
        this.exclude.forEach(definition -> result.addAll(ItemOrTagResolver.resolve(definition)));
        return result;
    }

    public int getAmount()
    {
        return this.amount.getRandom();
    }

    public double getScale()
    {
        return this.scale;
    }
}
