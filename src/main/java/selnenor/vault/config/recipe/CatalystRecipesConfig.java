package selnenor.vault.config.recipe;

import com.google.gson.annotations.Expose;

import selnenor.vault.config.entry.recipe.ConfigCrystalWorkbenchRecipe;
import selnenor.vault.gear.crafting.recipe.VaultForgeRecipe;
import selnenor.vault.init.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/** The catalyst recipes of the crystal workbench. */
public class CatalystRecipesConfig extends ForgeRecipesConfig<ConfigCrystalWorkbenchRecipe, VaultForgeRecipe> {

    @Expose
    private final List<ConfigCrystalWorkbenchRecipe> recipes = new ArrayList<>();

    public CatalystRecipesConfig() {
        super(ForgeRecipeType.CATALYST);
    }

    @Override
    public List<ConfigCrystalWorkbenchRecipe> getConfigRecipes() {
        return this.recipes;
    }

    @Override
    protected void reset() {
        this.recipes.clear();
        this.recipes.add((ConfigCrystalWorkbenchRecipe) new ConfigCrystalWorkbenchRecipe(new ItemStack(ModItems.VAULT_CATALYST_INFUSED), ForgeRecipeType.CATALYST)
            .addInput(new ItemStack(ModItems.VAULT_DIAMOND, 2)));
    }
}
