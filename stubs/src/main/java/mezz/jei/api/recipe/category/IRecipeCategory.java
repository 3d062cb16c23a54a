// Stand-in for the JEI API: mezz.jei.api.recipe.category.IRecipeCategory (only what the mod uses).
package mezz.jei.api.recipe.category;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeType;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public interface IRecipeCategory<T> {
    RecipeType<T> getRecipeType();

    default ResourceLocation getUid() {
        return this.getRecipeType().getUid();
    }

    default Class<? extends T> getRecipeClass() {
        return this.getRecipeType().getRecipeClass();
    }

    Component getTitle();

    IDrawable getBackground();

    IDrawable getIcon();

    default void setRecipe(IRecipeLayoutBuilder builder, T recipe, IFocusGroup focuses) {
    }

    default void draw(T recipe, IRecipeSlotsView recipeSlotsView, PoseStack stack, double mouseX, double mouseY) {
    }

    default List<Component> getTooltipStrings(T recipe, IRecipeSlotsView recipeSlotsView, double mouseX, double mouseY) {
        return List.of();
    }
}
