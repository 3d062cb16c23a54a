package selnenor.vault.item.crystal.recipe;

import mezz.jei.api.registration.IRecipeRegistration;

/**
 * An anvil recipe the mod adds to the vanilla anvil: onSimpleCraft fills the context when the
 * inputs match, and onRegisterJEI shows the recipe in JEI.
 */
public abstract class VanillaAnvilRecipe {
    public abstract boolean onSimpleCraft(AnvilContext context);

    public abstract void onRegisterJEI(IRecipeRegistration registry);
}
