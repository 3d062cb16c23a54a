package selnenor.vault.config.recipe;

import com.google.gson.annotations.Expose;

import selnenor.vault.config.entry.recipe.ConfigCrystalWorkbenchRecipe;
import selnenor.vault.gear.crafting.recipe.VaultForgeRecipe;
import selnenor.vault.init.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/** The inscription recipes of the crystal workbench. */
public class InscriptionRecipesConfig extends ForgeRecipesConfig<ConfigCrystalWorkbenchRecipe, VaultForgeRecipe> {

    @Expose
    private final List<ConfigCrystalWorkbenchRecipe> recipes = new ArrayList<>();

    public InscriptionRecipesConfig() {
        super(ForgeRecipeType.INSCRIPTION);
    }

    @Override
    public List<ConfigCrystalWorkbenchRecipe> getConfigRecipes() {
        return this.recipes;
    }

    @Override
    protected void reset() {
        this.recipes.clear();
        this.recipes.add((ConfigCrystalWorkbenchRecipe) new ConfigCrystalWorkbenchRecipe(new ItemStack(ModItems.INSCRIPTION), ForgeRecipeType.INSCRIPTION)
            .addInput(new ItemStack(ModItems.INSCRIPTION_PIECE, 4)));
    }
}
