// Stand-in for the JEI API: mezz.jei.api.constants.RecipeTypes (only what the mod uses).
package mezz.jei.api.constants;

import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.vanilla.IJeiAnvilRecipe;

public final class RecipeTypes {
    public static final RecipeType<IJeiAnvilRecipe> ANVIL = RecipeType.create("minecraft", "anvil", IJeiAnvilRecipe.class);

    private RecipeTypes() {
    }
}
