package selnenor.vault.item.tool;

import selnenor.vault.init.ModItems;

import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.world.item.ItemStack;

/**
 * The vault tool's smelting, as shown in JEI: a tool smelts what it mines the way a furnace would,
 * so it is listed as a catalyst of JEI's own smelting category. That category and its recipes
 * are JEI's, so the other two phases add nothing.
 */
public final class Smelting {

    private Smelting() {
    }

    public static void register(IRecipeCatalystRegistration registration) {
        registration.addRecipeCatalyst(new ItemStack(ModItems.TOOL), RecipeTypes.SMELTING);
    }

    public static void register(IRecipeCategoryRegistration registration) {
    }

    public static void register(IRecipeRegistration registration) {
    }
}
