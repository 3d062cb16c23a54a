/*
 * Provides the JEI recipe category for material box pages, with a fixed recipe type, title and
 * icon. JEI obtains the background, icon and type through the getters. setRecipe then places each
 * entry of a MaterialBoxJEI page into a 9x6 grid of output slots, and each slot's tooltip shows
 * the chance to two decimals.
 */
package selnenor.vault.integration.jei.materialbox;

import selnenor.vault.VaultMod;
import selnenor.vault.init.ModItems;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class MaterialBoxJEICategory implements IRecipeCategory<MaterialBoxJEI> {
    /**
     * The type's uid is built from namespace the_vault and path material_box. getUid and
     * getRecipeClass both read their values from this constant.
     */
    public static final RecipeType<MaterialBoxJEI> RECIPE_TYPE = RecipeType.create("the_vault", "material_box", MaterialBoxJEI.class);

    private static final ResourceLocation TEXTURE = VaultMod.id("textures/gui/jei/loot_info.png");

    private final IDrawable background;
    private final IDrawable icon;

    public MaterialBoxJEICategory(IGuiHelper guiHelper) {
        // The background is 162x108 pixels, which fits six rows of nine 18-pixel slots, one per
        // entry of a 54-entry page.
        this.background = guiHelper.createDrawable(TEXTURE, 0, 0, 9 * 18, 6 * 18);
        this.icon = guiHelper.createDrawableIngredient(VanillaTypes.ITEM_STACK, new ItemStack(ModItems.MATERIAL_BOX));
    }

    @Override
    @Nonnull
    public Component getTitle() {
        // A new TextComponent is built on every call instead of being cached in a field.
        return new TextComponent("Material Box");
    }

    @Override
    @Nonnull
    public IDrawable getBackground() {
        return this.background;
    }

    @Override
    @Nonnull
    public IDrawable getIcon() {
        return this.icon;
    }

    @Override
    @Nonnull
    public RecipeType<MaterialBoxJEI> getRecipeType() {
        return RECIPE_TYPE;
    }

    @Override
    @Nonnull
    public ResourceLocation getUid() {
        return this.getRecipeType().getUid();
    }

    @Override
    @Nonnull
    public Class<? extends MaterialBoxJEI> getRecipeClass() {
        return this.getRecipeType().getRecipeClass();
    }

    @Override
    @ParametersAreNonnullByDefault
    public void setRecipe(IRecipeLayoutBuilder builder, MaterialBoxJEI recipe, IFocusGroup focuses) {
        var list = recipe.entries();

        for (var i = 0; i < list.size(); i++) {
            var entry = list.get(i);
            // For example, entry 53, the last on a full page, goes to column 8 and row 5, at pixel
            // 145, 91.
            final var x = 1 + 18 * (i % 9);
            final var y = 1 + 18 * (i / 9);

            // A chance of 0.125 is shown as 12.50%. The captured entry keeps each tooltip tied to
            // its own slot.
            builder.addSlot(RecipeIngredientRole.OUTPUT, x, y)
                    .addItemStack(entry.stack())
                    .addTooltipCallback((view, tooltip) -> tooltip.add(new TextComponent(String.format("%.2f%%", entry.chance() * 100))))
            ;
        }
    }
}
