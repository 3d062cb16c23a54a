// Stand-in for the JEI API: mezz.jei.api.recipe.RecipeIngredientRole (only what the mod uses).
package mezz.jei.api.recipe;

public enum RecipeIngredientRole {
    INPUT,
    OUTPUT
}
