package selnenor.vault.stash;

import selnenor.vault.item.modification.ReforgeTagModificationFocus;

import javax.annotation.Nullable;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * One depositable form of a material, worth a fixed multiple of its base item.
 *
 * @param key      the form's key
 * @param item     what a stack must be to deposit into it
 * @param facetTag the reforge tag a focus must carry, null for any other item
 * @param baseKey  what this form draws from, shared by every form of the same material
 * @param factor   how many base items one unit of this form is worth
 */
public record StashForm(String key, Item item, @Nullable String facetTag, String baseKey, int factor, String categoryId, int order,
                        int maxStackSize) {

    /** Reads the max stack size from a real stack of the form, with its facet tag applied. */
    public static StashForm of(String key, Item item, @Nullable String facetTag, String baseKey, int factor, String categoryId, int order) {
        ItemStack stack = new ItemStack(item);
        if (facetTag != null) {
            ReforgeTagModificationFocus.setModifierTag(stack, facetTag);
        }

        return new StashForm(key, item, facetTag, baseKey, factor, categoryId, order, stack.m_41741_());
    }

    public boolean isBaseForm() {
        return this.factor == 1;
    }

    public boolean isFacet() {
        return this.facetTag != null;
    }

    /** How many whole units of this form a base count covers. */
    public long availableFrom(long baseCount) {
        return baseCount / this.factor;
    }

    /** A fresh stack of this form, carrying its facet tag if it has one. */
    public ItemStack createStack(int count) {
        ItemStack stack = new ItemStack(this.item, count);
        if (this.facetTag != null) {
            ReforgeTagModificationFocus.setModifierTag(stack, this.facetTag);
        }

        return stack;
    }
}
