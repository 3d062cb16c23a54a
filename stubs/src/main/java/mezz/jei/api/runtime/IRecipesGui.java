// Stand-in for the JEI API: mezz.jei.api.runtime.IRecipesGui (only what the mod uses).
package mezz.jei.api.runtime;

import mezz.jei.api.recipe.IFocus;

public interface IRecipesGui {
    <V> void show(IFocus<V> focus);
}
