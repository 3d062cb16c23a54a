/*
 * Builds and draws JEI's drop-source pages. pages() takes every item with loot sources, sorts its
 * sources and cuts them into LootWherePage chunks that fit one background. setRecipe places the
 * item and the source icons in slots. draw writes the level header, then each row's
 * LootInfoTooltip numbers right-aligned, then the name fitted into the space left.
 * getTooltipStrings maps the mouse back to a header column or a row. Slot rows, text rows and
 * tooltip hit tests line up only because all of them use HEADER_HEIGHT and ROW_HEIGHT.
 */
package selnenor.vault.integration.jei.lootinfo;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.overlay.VaultBarOverlay;
import selnenor.vault.client.gui.style.GuiStylePalette;
import selnenor.vault.client.gui.style.GuiStyleTextures;
import selnenor.vault.client.gui.tooltip.LootInfoTooltip;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.core.world.loot.LootSources;
import selnenor.vault.init.ModBlocks;

import java.util.ArrayList;
import java.util.Comparator;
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
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

// A JEI category listing where an item drops. The output slot holds the item and each row below
// the header is one source, with its chance and average count drawn on the right.
@OnlyIn(Dist.CLIENT)
public class LootWhereRecipeCategory implements IRecipeCategory<LootWherePage> {

    public static final RecipeType<LootWherePage> RECIPE_TYPE =
            RecipeType.create("the_vault", "loot_where", LootWherePage.class);

    private static final int WIDTH = 162;

    private static final int HEADER_HEIGHT = 20;
    private static final int ROW_HEIGHT = 18;
    // Seven rows of eighteen pixels fill the background below the header.
    private static final int ROWS_PER_PAGE = 7;

    private static final int NAME_LEFT = 21;
    /**
     * Added to a row's top, so text sits 5 pixels down inside its 18-pixel row; the header text
     * uses it too.
     */
    private static final int TEXT_OFFSET = 5;

    // The chance column ends at the right edge; the average column ends to its left.
    private static final int CHANCE_RIGHT = WIDTH;
    // Space between the columns, and between a row's name and its numbers.
    private static final int COLUMN_GAP = 6;
    private static final int CHANCE_HEADER_WIDTH = 36;
    /**
     * 162 - 36 - 6 = 120, so the avg text ends at x 120 and the chance text at x 162.
     */
    private static final int AVERAGE_RIGHT = CHANCE_RIGHT - CHANCE_HEADER_WIDTH - COLUMN_GAP;

    private static final int HEADER_COLOR = 0x555555;
    private static final int NUMBER_COLOR = 0x404040;
    private static final int LATER_COLOR = 0x555555;

    private final IDrawable background;
    private final IDrawable icon;

    public LootWhereRecipeCategory(IGuiHelper guiHelper) {
        // The height works out to 146 pixels: 20 for the header and 126 for the rows.
        this.background = guiHelper.createBlankDrawable(WIDTH, HEADER_HEIGHT + ROWS_PER_PAGE * ROW_HEIGHT);
        this.icon = guiHelper.createDrawableIngredient(VanillaTypes.ITEM_STACK, new ItemStack(ModBlocks.GILDED_CHEST));
    }

    // Splits each item's sources into pages of at most ROWS_PER_PAGE rows.
    public static List<LootWherePage> pages() {
        var pages = new ArrayList<LootWherePage>();

        for (var item : LootSources.itemsWithSources()) {
            // Sorted on a copy, so the list from sourcesOf is left as it was.
            var sources = new ArrayList<>(LootSources.sourcesOf(item));

            // Sorted by group, then by name.
            sources.sort(Comparator.<LootSources.Source>comparingInt(source -> source.group().ordinal())
                    .thenComparing(source -> source.name().getString()));

            // An item with 16 sources gives three pages, with rows 0-6, 7-13 and 14-15. An item
            // with no sources gives none. List.copyOf gives each page its own list rather than a
            // view of sources.
            for (int index = 0; index < sources.size(); index += ROWS_PER_PAGE) {
                pages.add(new LootWherePage(
                        item,
                        List.copyOf(sources.subList(index, Math.min(sources.size(), index + ROWS_PER_PAGE)))));
            }
        }

        return pages;
    }

    @Nonnull
    @Override
    public Component getTitle() {
        return new TextComponent("Where It Drops");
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
    public RecipeType<LootWherePage> getRecipeType() {
        return RECIPE_TYPE;
    }

    @Nonnull
    @Override
    public ResourceLocation getUid() {
        return RECIPE_TYPE.getUid();
    }

    @Nonnull
    @Override
    public Class<? extends LootWherePage> getRecipeClass() {
        return RECIPE_TYPE.getRecipeClass();
    }

    @Override
    @ParametersAreNonnullByDefault
    public void setRecipe(IRecipeLayoutBuilder builder, LootWherePage page, IFocusGroup focuses) {
        // The item itself sits in the output slot.
        builder.addSlot(RecipeIngredientRole.OUTPUT, 1, 1)
                .addItemStack(new ItemStack(page.item()));

        // Each source with an icon gets an input slot at the start of its row.
        for (int index = 0; index < page.sources().size(); index++) {
            var icon = page.sources().get(index).icon();
            // Rows whose icon stack has m_41619_ true get no slot, but the index still advances,
            // so other slots keep matching their drawn rows. For example, row 2 has its slot at y
            // 20 + 36 + 1 = 57.
            if (!icon.m_41619_()) {
                builder.addSlot(RecipeIngredientRole.INPUT, 1, HEADER_HEIGHT + index * ROW_HEIGHT + 1)
                        .addItemStack(icon);
            }
        }
    }

    @Override
    @ParametersAreNonnullByDefault
    public void draw(LootWherePage page, IRecipeSlotsView recipeSlotsView, PoseStack poseStack, double mouseX, double mouseY) {
        // Nothing is drawn without a local player, since each row's line is built with that
        // player.
        Player player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return;
        }

        Font font = Minecraft.m_91087_().f_91062_;
        int headerY = TEXT_OFFSET;
        font.m_92883_(poseStack, "Level " + VaultBarOverlay.vaultLevel, NAME_LEFT, headerY, HEADER_COLOR);
        drawRight(font, poseStack, "avg", AVERAGE_RIGHT, headerY, HEADER_COLOR);
        drawRight(font, poseStack, "chance", CHANCE_RIGHT, headerY, HEADER_COLOR);

        for (int index = 0; index < page.sources().size(); index++) {
            var source = page.sources().get(index);
            var line = LootInfoTooltip.lineFor(source, page.item(), player);

            // Row 0 text sits at y 25, row 1 at y 43.
            int y = HEADER_HEIGHT + index * ROW_HEIGHT + TEXT_OFFSET;

            // The numbers are drawn first, so the name gets exactly the room left of them.
            int rightTextLeft = drawRowNumbers(font, poseStack, line, y);
            // Example: if the numbers start at x 100, the name may use 100 - 6 - 21 = 73 pixels.
            String name = fitted(font, source.name().getString(), rightTextLeft - COLUMN_GAP - NAME_LEFT);

            font.m_92883_(poseStack, name, NAME_LEFT, y, readableOnPage(LootInfoTooltip.colorOf(source)));
        }
    }

    // Draws a row's numbers and returns the left edge of the leftmost one. A source out of reach
    // shows its reach text in the header color instead.
    private static int drawRowNumbers(Font font, PoseStack poseStack, LootInfoTooltip.SourceLine line, int y) {
        // Out-of-reach rows draw only the reach text, right-aligned to the chance column's edge.
        // Its left edge is then the name's limit.
        if (!line.here()) {
            return drawRight(font, poseStack, LootInfoTooltip.reachText(line), CHANCE_RIGHT, y, HEADER_COLOR);
        }

        int rightTextLeft = drawRight(font, poseStack, LootInfoTooltip.chanceText(line.expectation().chanceOfAtLeastOne()),
                CHANCE_RIGHT, y, NUMBER_COLOR);

        // The avg text is drawn only for sources that drop in stacks. When it is drawn, its left
        // edge replaces the chance text's left edge as the name's limit.
        if (line.dropsInStacks()) {
            rightTextLeft = drawRight(font, poseStack, LootInfoTooltip.countText(line.expectation().expectedCount()),
                    AVERAGE_RIGHT, y, NUMBER_COLOR);
        }

        return rightTextLeft;
    }

    // Makes the color readable on the active style's panel, falling back to a fixed contrast
    // against the default panel grey when the style has no palette.
    private static int readableOnPage(int color) {
        GuiStylePalette palette = GuiStyleTextures.activeStyle().getPalette();
        if (palette == null) {
            return ColorUtil.readableOn(color, 0xC6C6C6, 4.5);
        }

        return palette.readableOnPanel(color);
    }

    @Nonnull
    @Override
    @ParametersAreNonnullByDefault
    public List<Component> getTooltipStrings(LootWherePage page, IRecipeSlotsView recipeSlotsView, double mouseX, double mouseY) {
        // Header tooltips explain the two number columns.
        if (mouseY < HEADER_HEIGHT) {
            // The avg tooltip covers x above 90 up to 120, and the chance tooltip x above 126 up
            // to 162. The rest of the header shows nothing.
            if (mouseX > 90.0 && mouseX <= AVERAGE_RIGHT) {
                return List.of(new TextComponent("Average amount when it drops in stacks"));
            }
            if (mouseX > CHANCE_RIGHT - CHANCE_HEADER_WIDTH && mouseX <= CHANCE_RIGHT) {
                return List.of(new TextComponent("The chance with your Item Quantity and Item Rarity, hover a row for each stat"));
            }
            return List.of();
        }

        // Example: mouseY 60 gives (60 - 20) / 18 = 2, the third row; the cast truncates toward
        // zero.
        int index = (int) ((mouseY - HEADER_HEIGHT) / ROW_HEIGHT);
        // Positions left of NAME_LEFT, where the icon slot sits, and rows past the page's last
        // source return nothing.
        if (mouseX < NAME_LEFT || index < 0 || index >= page.sources().size()) {
            return List.of();
        }

        var source = page.sources().get(index);

        // The full name first, since the row may have cut it short.
        var lines = new ArrayList<Component>();
        lines.add(source.name());
        lines.addAll(LootInfoTooltip.sourceLineText(source, page.item()));
        return lines;
    }

    // Cuts the name to fit the width, ending it with "..".
    private static String fitted(Font font, String name, int width) {
        // Example: with width 73 and a name wider than that, m_92834_ is given 73 minus the
        // m_92895_ width of ".." as its room, and ".." is appended. A negative room is raised to
        // 0.
        if (font.m_92895_(name) <= width) {
            return name;
        }
        return font.m_92834_(name, Math.max(0, width - font.m_92895_(".."))) + "..";
    }

    // Draws text ending at right and returns where it started.
    private static int drawRight(Font font, PoseStack poseStack, String text, int right, int y, int color) {
        // The right edge stays fixed whatever the text's width. The returned left x is what
        // callers use as the limit for anything drawn to its left.
        int left = right - font.m_92895_(text);
        font.m_92883_(poseStack, text, left, y, color);
        return left;
    }
}
