// Stand-in for the JEI API: mezz.jei.api.runtime.IJeiRuntime (only what the mod uses).
package mezz.jei.api.runtime;

import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.IRecipeManager;

public interface IJeiRuntime {
    IRecipeManager getRecipeManager();

    IRecipesGui getRecipesGui();

    IJeiHelpers getJeiHelpers();
}
