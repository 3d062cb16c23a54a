// Stand-in for the JEI API: mezz.jei.api.helpers.IJeiHelpers (only what the mod uses).
package mezz.jei.api.helpers;

import mezz.jei.api.recipe.IFocusFactory;

public interface IJeiHelpers {
    IGuiHelper getGuiHelper();

    IFocusFactory getFocusFactory();
}
