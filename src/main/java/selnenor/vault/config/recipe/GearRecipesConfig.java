/*
 * Holds the vault forge's gear recipes for ForgeRecipeType.GEAR; they are stored as
 * forge_recipes/gear and served by that type once loaded.
 */
package selnenor.vault.config.recipe;

import com.google.gson.annotations.Expose;

import selnenor.vault.config.entry.recipe.ConfigGearRecipe;
import selnenor.vault.gear.crafting.recipe.GearForgeRecipe;
import selnenor.vault.init.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/** The vault forge's gear recipes (the Gear tab). */
public class GearRecipesConfig extends ForgeRecipesConfig<ConfigGearRecipe, GearForgeRecipe> {

    /**
     * Serialized by Gson; the base class reads it through getConfigRecipes.
     */
    @Expose
    private final List<ConfigGearRecipe> recipes = new ArrayList<>();

    public GearRecipesConfig() {
        super(ForgeRecipeType.GEAR);
    }

    @Override
    public List<ConfigGearRecipe> getConfigRecipes() {
        return this.recipes;
    }

    /** One recipe: a sword from vault alloy, the tool recipes' metal. */
    @Override
    protected void reset() {
        // Cleared so the default replaces earlier entries instead of adding to them.
        this.recipes.clear();
        this.recipes.add((ConfigGearRecipe) new ConfigGearRecipe(new ItemStack(ModItems.SWORD))
            .addInput(new ItemStack(ModItems.VAULT_ALLOY, 8)));
    }
}
