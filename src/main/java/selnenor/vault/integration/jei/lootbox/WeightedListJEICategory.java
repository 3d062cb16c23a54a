/*
 * Provides a reusable JEI recipe category that draws one WeightedListJEI page as a 9x6 grid of
 * output slots over a shared texture. Each slot's tooltip shows the entry's chance as a
 * percentage. The title, icon and recipe type come from the constructor, so several categories can
 * be built from this one class. getUid and getRecipeClass are both derived from that recipe type.
 */
package selnenor.vault.integration.jei.lootbox;

import selnenor.vault.VaultMod;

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

public class WeightedListJEICategory implements IRecipeCategory<WeightedListJEI> {
    private static final ResourceLocation TEXTURE = VaultMod.id("textures/gui/jei/loot_info.png");

    private final RecipeType<WeightedListJEI> recipeType;
    private final Component title;
    private final IDrawable background;
    private final IDrawable icon;

    public WeightedListJEICategory(IGuiHelper guiHelper, RecipeType<WeightedListJEI> recipeType, ItemStack iconStack, Component title) {
        this.recipeType = recipeType;
        this.title = title;
        // The background is 162x108 pixels: nine 18-pixel columns by six 18-pixel rows. This
        // matches the 54 entries that fit on one page.
        this.background = guiHelper.createDrawable(TEXTURE, 0, 0, 9 * 18, 6 * 18);
        this.icon = guiHelper.createDrawableIngredient(VanillaTypes.ITEM_STACK, iconStack);
    }

    @Override
    @Nonnull
    public Component getTitle() {
        return this.title;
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
    public RecipeType<WeightedListJEI> getRecipeType() {
        return this.recipeType;
    }

    @Override
    @Nonnull
    public ResourceLocation getUid() {
        // Because the uid comes from the recipe type, two instances given the same type report the
        // same uid.
        return this.getRecipeType().getUid();
    }

    @Override
    @Nonnull
    public Class<? extends WeightedListJEI> getRecipeClass() {
        return this.getRecipeType().getRecipeClass();
    }

    @Override
    @ParametersAreNonnullByDefault
    public void setRecipe(IRecipeLayoutBuilder builder, WeightedListJEI recipe, IFocusGroup focuses) {
        var list = recipe.entries();

        for (var i = 0; i < list.size(); i++) {
            var entry = list.get(i);
            // Index i maps to column i % 9 and row i / 9, offset by 1 pixel inside the slot
            // border. For example, i = 10 lands at x = 19, y = 19.
            final var x = 1 + 18 * (i % 9);
            final var y = 1 + 18 * (i / 9);

            // The tooltip formats chance times 100 with two decimals, so 0.25 shows as 25.00%.
            // Each lambda captures its own entry, so every slot shows its own value.
            builder.addSlot(RecipeIngredientRole.OUTPUT, x, y)
                    .addItemStack(entry.stack())
                    .addTooltipCallback((view, tooltip) -> tooltip.add(new TextComponent(String.format("%.2f%%", entry.chance() * 100))))
            ;
        }
    }
}
