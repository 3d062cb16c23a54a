/*
 * Lays out each vault recycler page in JEI and gives the category its title, icon and identity.
 * Everything that identifies the category (uid and recipe class) comes from one RecipeType, so
 * they cannot drift apart. setRecipe puts the input at the far left and places each output by its
 * index in the page's list, adding a tooltip with the chance and count range.
 */
package selnenor.vault.integration.jei;

import selnenor.vault.config.entry.ChanceItemStackEntry;
import selnenor.vault.init.ModBlocks;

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

/**
 * The vault recycler's pages: the input on the left and its three outputs in a row on the right,
 * each output slot telling its chance and count range.
 */
public class VaultRecyclerRecipeJEICategory implements IRecipeCategory<VaultRecyclerRecipeJEI> {

    /**
     * The namespace is the literal "the_vault", so the uid is the_vault:vault_recycler.
     */
    public static final RecipeType<VaultRecyclerRecipeJEI> RECIPE_TYPE =
            RecipeType.create("the_vault", "vault_recycler", VaultRecyclerRecipeJEI.class);

    /**
     * The x where the first output slot begins. Output slots sit at 55, 73 and 91, which is 54 + 1
     * + index × 18.
     */
    private static final int OUTPUTS_LEFT = 54;

    private final IDrawable background;
    private final IDrawable icon;

    public VaultRecyclerRecipeJEICategory(IGuiHelper guiHelper) {
        // The input, a gap, then three outputs: 108x18.
        this.background = guiHelper.createBlankDrawable(OUTPUTS_LEFT + 3 * 18, 18);
        // The category icon is drawn from a stack of the recycler block.
        this.icon = guiHelper.createDrawableIngredient(VanillaTypes.ITEM_STACK, new ItemStack(ModBlocks.VAULT_RECYCLER));
    }

    @Nonnull
    @Override
    public Component getTitle() {
        // The title is a plain literal, not a translation key.
        return new TextComponent("Vault Recycler");
    }

    @Nonnull
    @Override
    public IDrawable getBackground() {
        return this.background;
    }

    @Nonnull
    @Override
    public IDrawable getIcon() {
        return this.icon;
    }

    @Nonnull
    @Override
    public RecipeType<VaultRecyclerRecipeJEI> getRecipeType() {
        return RECIPE_TYPE;
    }

    @Nonnull
    @Override
    public ResourceLocation getUid() {
        // This and the recipe class are read back from RECIPE_TYPE, so a change there carries
        // through.
        return RECIPE_TYPE.getUid();
    }

    @Nonnull
    @Override
    public Class<? extends VaultRecyclerRecipeJEI> getRecipeClass() {
        return RECIPE_TYPE.getRecipeClass();
    }

    @Override
    @ParametersAreNonnullByDefault
    public void setRecipe(IRecipeLayoutBuilder builder, VaultRecyclerRecipeJEI recipe, IFocusGroup focuses) {
        builder.addSlot(RecipeIngredientRole.INPUT, 1, 1).addItemStack(recipe.input());

        // The loop index sets x, not a count of the slots added, so a skipped output leaves its
        // column empty.
        for (int index = 0; index < recipe.outputs().size(); index++) {
            ChanceItemStackEntry entry = recipe.outputs().get(index);
            ItemStack shown = entry.getMatchingStack();
            // An output that can never give anything keeps its place but gets no slot.
            if (shown.m_41619_() || entry.getMaxCount() <= 0) {
                continue;
            }
            ItemStack stack = shown.m_41777_();
            // After the check above, the maximum count is at least 1, so Math.max never changes
            // it. A 2-5 entry gets 5.
            stack.m_41764_(Math.max(1, entry.getMaxCount()));
            // Equal bounds show one number, such as "3"; otherwise a range, such as "2-5".
            String count = entry.getMinCount() == entry.getMaxCount()
                    ? String.valueOf(entry.getMinCount())
                    : entry.getMinCount() + "-" + entry.getMaxCount();
            builder.addSlot(RecipeIngredientRole.OUTPUT, OUTPUTS_LEFT + 1 + index * 18, 1)
                    .addItemStack(stack)
                    .addTooltipCallback((view, tooltip) -> {
                        // The chance is scaled by 100 and printed with two decimals: 0.125 becomes
                        // "12.50%".
                        tooltip.add(new TextComponent(String.format("%.2f%%", entry.getChance() * 100)));
                        tooltip.add(new TextComponent("Count: " + count));
                    });
        }
    }
}
