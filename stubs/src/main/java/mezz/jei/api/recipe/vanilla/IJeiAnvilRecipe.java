// Stand-in for the JEI API: mezz.jei.api.recipe.vanilla.IJeiAnvilRecipe (only the type is named by the mod's calls).
package mezz.jei.api.recipe.vanilla;

public interface IJeiAnvilRecipe {
}
