package selnenor.vault.integration.jei.lootinfo;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.tooltip.LootInfoTooltip;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

// A JEI category for one loot-info group. Each page names a source in its top row, with the
// source's icon as the input, and lays the items it can give out below in a 9-wide grid.
@OnlyIn(Dist.CLIENT)
public class LootInfoRecipeCategory implements IRecipeCategory<LootInfoPage> {

    private static final int WIDTH = 9 * 18;
    private static final int HEADER_HEIGHT = 18;
    private static final int NAME_LEFT = 21;
    private static final int TEXT_OFFSET = 5;
    private static final int NAME_COLOR = 0x404040;

    private final RecipeType<LootInfoPage> recipeType;
    private final Component title;
    private final IDrawable background;
    private final IDrawable icon;

    public LootInfoRecipeCategory(IGuiHelper guiHelper, RecipeType<LootInfoPage> recipeType, ItemStack iconStack,
                                  Component title) {
        this.recipeType = recipeType;
        this.title = title;
        // The source row plus five rows of items: 162x108.
        this.background = guiHelper.createBlankDrawable(WIDTH, HEADER_HEIGHT + LootInfoFactory.ITEMS_PER_PAGE / 9 * 18);
        // A group with no icon shows a blank one.
        this.icon = iconStack.m_41619_()
                ? guiHelper.createBlankDrawable(16, 16)
                : guiHelper.createDrawableIngredient(VanillaTypes.ITEM_STACK, iconStack);
    }

    @Nonnull
    @Override
    public Component getTitle() {
        return this.title;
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
    public RecipeType<LootInfoPage> getRecipeType() {
        return this.recipeType;
    }

    @Nonnull
    @Override
    public ResourceLocation getUid() {
        return this.recipeType.getUid();
    }

    @Nonnull
    @Override
    public Class<? extends LootInfoPage> getRecipeClass() {
        return this.recipeType.getRecipeClass();
    }

    @Override
    @ParametersAreNonnullByDefault
    public void setRecipe(IRecipeLayoutBuilder builder, LootInfoPage page, IFocusGroup focuses) {
        // The source's icon, when it has one, is the input at the start of the top row.
        if (!page.source().icon().m_41619_()) {
            builder.addSlot(RecipeIngredientRole.INPUT, 1, 1).addItemStack(page.source().icon());
        }

        for (int index = 0; index < page.items().size(); index++) {
            var item = page.items().get(index);
            // Index 10 lands at x 19, y 18 + 19 = 37.
            builder.addSlot(RecipeIngredientRole.OUTPUT, 1 + 18 * (index % 9), HEADER_HEIGHT + 1 + 18 * (index / 9))
                    .addItemStack(new ItemStack(item))
                    .addTooltipCallback((view, tooltip) -> tooltip.addAll(LootInfoTooltip.sourceLineText(page.source(), item)));
        }
    }

    @Override
    @ParametersAreNonnullByDefault
    public void draw(LootInfoPage page, IRecipeSlotsView recipeSlotsView, PoseStack poseStack, double mouseX, double mouseY) {
        Font font = Minecraft.m_91087_().f_91062_;
        String name = page.source().name().getString();
        int room = WIDTH - NAME_LEFT;
        // Cut to the room left of the icon, ending it with "..".
        if (font.m_92895_(name) > room) {
            name = font.m_92834_(name, Math.max(0, room - font.m_92895_(".."))) + "..";
        }
        font.m_92883_(poseStack, name, NAME_LEFT, TEXT_OFFSET, LootInfoTooltip.colorOf(page.source()));
    }

    @Nonnull
    @Override
    @ParametersAreNonnullByDefault
    public List<Component> getTooltipStrings(LootInfoPage page, IRecipeSlotsView recipeSlotsView, double mouseX, double mouseY) {
        // The full source name over the top row, since it may be cut short.
        if (mouseY < HEADER_HEIGHT && mouseX >= NAME_LEFT) {
            return List.of(page.source().name());
        }
        return List.of();
    }
}
