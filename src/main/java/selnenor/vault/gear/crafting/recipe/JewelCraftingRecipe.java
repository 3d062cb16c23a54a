package selnenor.vault.gear.crafting.recipe;

import selnenor.vault.config.recipe.ForgeRecipeType;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Crafts a jewel at the tool station. Recipes are listed in sections by group, and a jewel shows
 * the name of its jewel attribute when it has no affix to show.
 */
public class JewelCraftingRecipe extends VaultForgeRecipe {
    private final ResourceLocation jewelAttribute;
    private final String group;

    public JewelCraftingRecipe(ResourceLocation id, ItemStack output, List<ItemStack> inputs, ResourceLocation jewelAttribute, String group) {
        super(ForgeRecipeType.JEWEL_CRAFTING, id, output, inputs);
        this.jewelAttribute = jewelAttribute;
        this.group = group;
    }

    public ResourceLocation getJewelAttribute() {
        return this.jewelAttribute;
    }

    public String getGroup() {
        return this.group;
    }
}
