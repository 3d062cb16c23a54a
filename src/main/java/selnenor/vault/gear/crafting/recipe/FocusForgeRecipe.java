/*
 * Declares the forge recipe for forged foci, which adds no behaviour beyond tagging the base forge
 * recipe with the FORGED_FOCI type.
 */
package selnenor.vault.gear.crafting.recipe;

import selnenor.vault.config.recipe.ForgeRecipeType;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class FocusForgeRecipe extends VaultForgeRecipe {
    public FocusForgeRecipe(ResourceLocation id, ItemStack output) {
        super(ForgeRecipeType.FORGED_FOCI, id, output);
    }

    public FocusForgeRecipe(ResourceLocation id, ItemStack output, List<ItemStack> inputs) {
        super(ForgeRecipeType.FORGED_FOCI, id, output, inputs);
    }
}
