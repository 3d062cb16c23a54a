// Stand-in for the JEI API: mezz.jei.api.recipe.RecipeType (only what the mod uses).
package mezz.jei.api.recipe;

import net.minecraft.resources.ResourceLocation;

/**
 * Equality is identity here; JEI's RecipeType compares uid and recipe class instead.
 */
public final class RecipeType<T> {
    private final ResourceLocation uid;
    private final Class<? extends T> recipeClass;

    public RecipeType(ResourceLocation uid, Class<? extends T> recipeClass) {
        this.uid = uid;
        this.recipeClass = recipeClass;
    }

    public static <T> RecipeType<T> create(String nameSpace, String path, Class<? extends T> recipeClass) {
        return new RecipeType<>(new ResourceLocation(nameSpace, path), recipeClass);
    }

    public ResourceLocation getUid() {
        return this.uid;
    }

    public Class<? extends T> getRecipeClass() {
        return this.recipeClass;
    }
}
