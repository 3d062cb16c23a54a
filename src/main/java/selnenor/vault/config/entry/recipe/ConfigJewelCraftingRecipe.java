/*
 * Adds a jewel attribute, a group and an optional crafted size to a forge recipe; makeRecipe
 * passes the attribute and group into JewelCraftingRecipe, while the crafted size is only read
 * back through its getter.
 */
package selnenor.vault.config.entry.recipe;

import com.google.gson.annotations.Expose;

import selnenor.vault.config.entry.ItemEntry;
import selnenor.vault.gear.crafting.recipe.JewelCraftingRecipe;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * A jewel crafting recipe: a jewel with one affix of the gear attribute, listed under a group, and
 * optionally the size such a crafted jewel has.
 */
public class ConfigJewelCraftingRecipe extends ConfigForgeRecipe<JewelCraftingRecipe> {

    @Expose
    private ResourceLocation jewelAttribute;
    @Expose
    private String group;
    /**
     * Boxed so that having no size can be stored as null rather than as a number.
     */
    @Nullable
    @Expose
    private Integer craftedSize;

    public ConfigJewelCraftingRecipe(ResourceLocation id, ItemStack output, ResourceLocation jewelAttribute, String group, @Nullable Integer craftedSize) {
        super(id, output);
        this.jewelAttribute = jewelAttribute;
        this.group = group;
        this.craftedSize = craftedSize;
    }

    public ResourceLocation getJewelAttribute() {
        return this.jewelAttribute;
    }

    @Nullable
    public Integer getCraftedSize() {
        return this.craftedSize;
    }

    @Override
    public JewelCraftingRecipe makeRecipe() {
        // Each input entry becomes a new stack on every call, so changing a built recipe's stacks
        // leaves the config entries untouched.
        List<ItemStack> in = this.inputs.stream().map(ItemEntry::createItemStack).toList();
        return new JewelCraftingRecipe(this.id, this.output.createItemStack(), in, this.jewelAttribute, this.group);
    }
}
