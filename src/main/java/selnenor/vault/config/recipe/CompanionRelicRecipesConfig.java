/*
 * Supplies the companion relic forge recipes; getConfigRecipes returns the exposed list, and reset
 * replaces it with a single default recipe.
 */
package selnenor.vault.config.recipe;

import com.google.gson.annotations.Expose;

import selnenor.vault.config.entry.recipe.ConfigCompanionRelicRecipe;
import selnenor.vault.gear.crafting.recipe.CompanionRelicForgeRecipe;
import selnenor.vault.init.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class CompanionRelicRecipesConfig extends ForgeRecipesConfig<ConfigCompanionRelicRecipe, CompanionRelicForgeRecipe> {
    @Expose
    private final List<ConfigCompanionRelicRecipe> relicRecipes = new ArrayList<>();

    public CompanionRelicRecipesConfig() {
        super(ForgeRecipeType.COMPANION_RELICS);
    }

    @Override
    public List<ConfigCompanionRelicRecipe> getConfigRecipes() {
        return this.relicRecipes;
    }

    @Override
    protected void reset() {
        // Clearing first keeps repeated resets from stacking duplicate default entries.
        this.relicRecipes.clear();

        // The recipe id is the fragment's registry name and the output is one fragment, so with
        // the inputs below four fragments plus two cosmic dust make one fragment.
        ConfigCompanionRelicRecipe recipe = new ConfigCompanionRelicRecipe(
                ModItems.COMPANION_RELIC_FRAGMENT.getRegistryName(),
                new ItemStack(ModItems.COMPANION_RELIC_FRAGMENT)
        );

        recipe.addInput(new ItemStack(ModItems.COMPANION_RELIC_FRAGMENT, 4));
        recipe.addInput(new ItemStack(ModItems.COSMIC_DUST, 2));
        this.relicRecipes.add(recipe);
    }
}
