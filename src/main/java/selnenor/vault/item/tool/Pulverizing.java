package selnenor.vault.item.tool;

import selnenor.vault.init.ModItems;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.item.ItemStack;

/**
 * The vault tool's pulverizing, as shown in JEI: its own category of "mined block to crushed
 * result" pages with the tool as catalyst. Each of the three JEI phases adds its part.
 */
public final class Pulverizing {

    public static final RecipeType<Recipe> RECIPE_TYPE = RecipeType.create("the_vault", "pulverizing", Recipe.class);

    /** What is crushed, and what comes of it. */
    public record Recipe(ItemStack input, ItemStack output) {
    }

    /** The pages shown; no pulverizing table is configured in this version, so it starts empty. */
    private static final List<Recipe> RECIPES = new ArrayList<>();

    private Pulverizing() {
    }

    public static void register(IRecipeCatalystRegistration registration) {
        registration.addRecipeCatalyst(new ItemStack(ModItems.TOOL), RECIPE_TYPE);
    }

    public static void register(IRecipeCategoryRegistration registration) {
        registration.addRecipeCategories(new Category(registration.getJeiHelpers().getGuiHelper()));
    }

    public static void register(IRecipeRegistration registration) {
        registration.addRecipes(RECIPE_TYPE, List.copyOf(RECIPES));
    }

    private static final class Category implements IRecipeCategory<Recipe> {
        private final IDrawable background;
        private final IDrawable icon;

        private Category(IGuiHelper guiHelper) {
            // Input, a gap for the arrow, output: 72x18.
            this.background = guiHelper.createBlankDrawable(72, 18);
            this.icon = guiHelper.createDrawableIngredient(VanillaTypes.ITEM_STACK, new ItemStack(ModItems.TOOL));
        }

        @Override
        public RecipeType<Recipe> getRecipeType() {
            return RECIPE_TYPE;
        }

        @Override
        public Component getTitle() {
            return new TextComponent("Pulverizing");
        }

        @Override
        public IDrawable getBackground() {
            return this.background;
        }

        @Override
        public IDrawable getIcon() {
            return this.icon;
        }

        @Override
        public void setRecipe(IRecipeLayoutBuilder builder, Recipe recipe, IFocusGroup focuses) {
            builder.addSlot(RecipeIngredientRole.INPUT, 1, 1).addItemStack(recipe.input());
            builder.addSlot(RecipeIngredientRole.OUTPUT, 55, 1).addItemStack(recipe.output());
        }
    }
}
