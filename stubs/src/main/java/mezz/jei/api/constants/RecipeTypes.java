// Stand-in for the JEI API: mezz.jei.api.constants.RecipeTypes (only what the mod uses).
package mezz.jei.api.constants;

import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.vanilla.IJeiAnvilRecipe;

public final class RecipeTypes {
    public static final RecipeType<IJeiAnvilRecipe> ANVIL = RecipeType.create("minecraft", "anvil", IJeiAnvilRecipe.class);
    /** JEI's furnace smelting category (its recipe class is Minecraft's smelting recipe). */
    public static final RecipeType<?> SMELTING = RecipeType.create("minecraft", "smelting", Object.class);

    private RecipeTypes() {
    }
}
