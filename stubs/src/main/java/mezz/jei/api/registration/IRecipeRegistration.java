// Stand-in for the JEI API: mezz.jei.api.registration.IRecipeRegistration (only what the mod uses).
package mezz.jei.api.registration;

import java.util.List;

import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.vanilla.IVanillaRecipeFactory;
import mezz.jei.api.runtime.IIngredientManager;

public interface IRecipeRegistration {
    IIngredientManager getIngredientManager();

    IVanillaRecipeFactory getVanillaRecipeFactory();

    <T> void addRecipes(RecipeType<T> recipeType, List<T> recipes);
}
