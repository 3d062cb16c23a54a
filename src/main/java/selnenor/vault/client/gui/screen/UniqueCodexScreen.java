/*
 * Shows a two-page book screen that first lists unique gear grouped by slot type across one or
 * more index spreads, then shows each unique's codex entry, two entries per spread. Everything on
 * the current spread lives in pageElements: setActivePage removes those elements, rebuilds them
 * for the new page number through initPageElements, and updates the prev/next buttons against
 * getPageCount. Screen pages 0 through introductionPageCount are index spreads, and every higher
 * number maps to a pair of codex pages. Rendering page 0 recomputes that count, and the
 * constructor always shows page 0, so item spreads and index links see a computed count. Item
 * previews are fresh gear stacks built from the unique gear config and rolled at the current vault
 * level.
 */
package selnenor.vault.client.gui.screen;

import com.mojang.datafixers.util.Pair;

import selnenor.vault.client.gui.framework.ScreenRenderers;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.ButtonElement;
import selnenor.vault.client.gui.framework.element.ClickableLabelElement;
import selnenor.vault.client.gui.framework.element.GearModelPreviewElement;
import selnenor.vault.client.gui.framework.element.LabelElement;
import selnenor.vault.client.gui.framework.element.TextureAtlasElement;
import selnenor.vault.client.gui.framework.element.spi.AbstractSpatialElement;
import selnenor.vault.client.gui.framework.element.spi.ILayoutStrategy;
import selnenor.vault.client.gui.framework.render.ScreenTooltipRenderer;
import selnenor.vault.client.gui.framework.render.Tooltips;
import selnenor.vault.client.gui.framework.screen.AbstractElementScreen;
import selnenor.vault.client.gui.framework.screen.layout.ScreenLayout;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.text.LabelTextStyle;
import selnenor.vault.client.gui.framework.text.TextAlign;
import selnenor.vault.client.gui.overlay.VaultBarOverlay;
import selnenor.vault.client.gui.style.KeepsOwnTextColours;
import selnenor.vault.config.UniqueCodexConfig;
import selnenor.vault.config.UniqueGearConfig;
import selnenor.vault.dynamodel.DynamicModel;
import selnenor.vault.gear.GearRollHelper;
import selnenor.vault.gear.VaultGearRarity;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.tooltip.UniqueRollLines;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModDynamicModels;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModItems;
import selnenor.vault.util.function.Memo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.LogicalSide;

import org.jetbrains.annotations.NotNull;

public class UniqueCodexScreen extends AbstractElementScreen implements KeepsOwnTextColours {
    /**
     * Both navigation buttons are created once and never removed; setActivePage only toggles
     * whether they are enabled and visible.
     */
    private final ButtonElement<?> btnPrev;
    private final ButtonElement<?> btnNext;
    /**
     * Screen page number: 0 through introductionPageCount show index spreads, and any higher
     * number n shows codex pages 2*(n - introductionPageCount - 1) and the one after it.
     */
    private int activePage = 0;
    /**
     * Holds only the current spread's elements, kept apart from the background and buttons so
     * initPageElements can remove exactly these before building the next spread.
     */
    private List<AbstractSpatialElement<?>> pageElements;

    // Constants for layout
    private static final int HALF_PAGE_WIDTH = 120;
    /**
     * Y at which index columns start on every spread except the first, whose left column starts at
     * 50 to clear the title.
     */
    private static final int PAGE_START_Y = 30;
    /**
     * Height of one index row; a category takes one header row, one row per unique and a 5 pixel
     * gap.
     */
    private static final int LINE_HEIGHT = 10;
    /**
     * An index column may grow down to this y; a category that would cross it moves to the right
     * column or to the next spread.
     */
    private static final int MAX_PAGE_HEIGHT = 190;

    // Dynamic page calculation for introduction pages
    private int introductionPageCount = 1; // At least one page for intro + categories

    public UniqueCodexScreen() {
        super(new TextComponent("Unique Codex"), ScreenRenderers.getImmediate(), ScreenTooltipRenderer::create);

        // Every element is placed in coordinates local to this fixed 288 by 246 GUI and moved into
        // place by its layout strategy.
        this.setGuiSize(Spatials.size(288, 246));
        this.pageElements = new ArrayList<>();

        // Background
        this.addElement(
                new TextureAtlasElement<>(Spatials.size(288, 246), ScreenTextures.UNIQUE_CODEX_BACKGROUND)
                        .layout(this.translateWorldSpatial())
        );


        // Navigation buttons
        this.btnPrev = this.addElement(
                new ButtonElement<>(Spatials.positionXY(25, 213), ScreenTextures.UNIQUE_CODEX_NAV_LEFT, () -> this.setActivePage(this.getActivePage() - 1))
                        .layout(this.translateWorldSpatial())
        );

        this.btnNext = this.addElement(
                new ButtonElement<>(Spatials.positionXY(245, 213), ScreenTextures.UNIQUE_CODEX_NAV_RIGHT, () -> this.setActivePage(this.getActivePage() + 1))
                        .layout(this.translateWorldSpatial())
        );

        // No sound plays here because activePage already equals 0, and showing page 0 is what
        // first computes introductionPageCount.
        this.setActivePage(0);
    }

    public int getActivePage() {
        return this.activePage;
    }

    public void setActivePage(int activePage) {
        // The click sound needs f_91074_ to be non-null and is skipped when the page number does
        // not change.
        if (Minecraft.m_91087_().f_91074_ != null && this.activePage != activePage) {
            Minecraft.m_91087_().f_91074_.m_5496_(SoundEvents.f_11713_, 1.0F, 1.0F);
        }

        this.activePage = activePage;
        // Elements are rebuilt before the button checks because rendering page 0 recomputes
        // introductionPageCount, which getPageCount adds in.
        this.initPageElements(activePage);
        boolean hasPreviousPage = activePage > 0;
        // Next stays available while the page is below getPageCount(), which is the number of the
        // last item spread; with introductionPageCount 1 and 5 codex pages that is 1 + 3 = 4, so
        // page 3 has a next button and page 4 does not.
        boolean hasNextPage = activePage < this.getPageCount();

        this.btnPrev.setEnabled(hasPreviousPage);
        this.btnPrev.setVisible(hasPreviousPage);
        this.btnNext.setEnabled(hasNextPage);
        this.btnNext.setVisible(hasNextPage);

        // Asks for a new layout pass so the freshly added page elements and the changed buttons
        // get positioned.
        ScreenLayout.requestLayout();
    }

    protected void initPageElements(int activePage) {
        // Every element of the previous spread is removed from the screen before the list is
        // replaced, so spreads never pile up.
        if (this.pageElements != null) {
            this.pageElements.forEach(this::removeElement);
        }

        this.pageElements = new ArrayList<>();

        // Check if this is an introduction page (first pages)
        if (activePage <= this.introductionPageCount) {
            // Render introduction page with vault gear index
            this.renderIntroductionPage(activePage);
        } else {
            // Render regular item pages
            this.renderItemPages(activePage - this.introductionPageCount);
        }

        // The render helpers only fill pageElements; the elements become part of the screen here.
        for (AbstractSpatialElement<?> element : this.pageElements) {
            this.addElement(element);
        }
    }

    /**
     * Index spreads use the same numbers as screen pages, so pageNum 0 is the spread that carries
     * the title.
     */
    private void renderIntroductionPage(int pageNum) {
        // Calculate introduction page count if we just started
        if (pageNum == 0) {
            // Recomputed only when page 0 is shown, so every later page and every index link uses
            // the count taken at page 0's last render.
            calculateIntroductionPageCount();
        }

        UniqueCodexConfig.IntroductionPage intro = ModConfigs.UNIQUE_CODEX.getIntroduction();
        pageElements = new ArrayList<>();

        // Add title if on first page
        if (pageNum == 0) {
            pageElements.add(new LabelElement(
                    Spatials.positionXY(20, 20).size(240, LINE_HEIGHT),
                    new TextComponent("Unique Codex")
                            .m_6270_(Style.f_131099_.m_131148_(TextColor.m_131268_("#7D520E"))
                                    .m_131136_(true)),
                    LabelTextStyle.defaultStyle().align(TextAlign.CENTER)
            ).layout(this.translateWorldSpatial()));
        }


        // Render index, passing the pageNum parameter
        renderIndexEntries(intro.getIndex(), pageNum);
    }

    /**
     * Replays the index layout to count spreads beyond the first: categories fill the left column
     * from y 50, then the right column from 30, and each overflow of the right column starts a new
     * spread whose columns both begin at 30.
     */
    private void calculateIntroductionPageCount() {
        UniqueCodexConfig.IntroductionPage intro = ModConfigs.UNIQUE_CODEX.getIntroduction();
        Map<UniqueCodexConfig.IntroductionPage.SlotType, List<ResourceLocation>> index = intro.getIndex();

        int pageCount = 0;
        // Worked example: a category with 3 uniques is 10 + 30 + 5 = 45 high, so from 50 the left
        // column takes three of them (95, 140, 185), and a fourth (230 > 190) moves to the right
        // column at 30.
        int currentY = PAGE_START_Y + 20; // Leave space for title
        boolean isRightPage = false;

        for (Map.Entry<UniqueCodexConfig.IntroductionPage.SlotType, List<ResourceLocation>> entry : index.entrySet()) {
            // Skip null keys
            if (entry.getKey() == null) continue;

            // Calculate height needed for this category and its items
            int categoryHeight = LINE_HEIGHT + (entry.getValue().size() * LINE_HEIGHT) + 5;

            if (!isRightPage && (currentY + categoryHeight) > MAX_PAGE_HEIGHT) {
                // Move to right page in the same spread
                isRightPage = true;
                currentY = PAGE_START_Y;
            }

            // Checked straight after the switch to the right column, so a category taller than 160
            // that overflows even an empty right column goes on to a new spread in the same step.
            if (isRightPage && (currentY + categoryHeight) > MAX_PAGE_HEIGHT) {
                // Move to next spread
                pageCount++;
                isRightPage = false;
                currentY = PAGE_START_Y;
            }

            // Update current Y position for the next category
            currentY += categoryHeight;
        }

        // Index pages run from 0 to introductionPageCount inclusive, so the last spread is pageCount
        this.introductionPageCount = pageCount;
    }

    /**
     * Works in two passes: the first replays the column layout over the whole index to pick out
     * the categories whose spread number equals targetPageNum, and the second lays out only those
     * categories from the top of that spread, adding a header label and one clickable row per
     * unique.
     */
    private void renderIndexEntries(Map<UniqueCodexConfig.IntroductionPage.SlotType, List<ResourceLocation>> index, int targetPageNum) {
        pageElements = new ArrayList<>();

        // Title - only on first page
        if (targetPageNum == 0) {
            pageElements.add(new LabelElement(
                    Spatials.positionXY(20, 20).size(240, LINE_HEIGHT),
                    new TextComponent("Unique Codex")
                            .m_6270_(Style.f_131099_.m_131148_(TextColor.m_131268_("#7D520E"))
                                    .m_131136_(true)),
                    LabelTextStyle.defaultStyle()
                            .align(TextAlign.CENTER)
            ).layout(this.translateWorldSpatial()));
        }

        // Layout variables
        int currentPage = 0;
        int leftY = 50; // The first pass always starts on page 0, which starts lower to account for the title
        int rightY = 30;
        boolean onRightSide = false;

        // Skip categories until we reach our target page
        List<Map.Entry<UniqueCodexConfig.IntroductionPage.SlotType, List<ResourceLocation>>> categoriesToRender =
                new ArrayList<>();

        // First pass to determine which categories are on our target page
        for (Map.Entry<UniqueCodexConfig.IntroductionPage.SlotType, List<ResourceLocation>> entry : index.entrySet()) {
            if (entry.getKey() == null) continue;

            int categoryHeight = LINE_HEIGHT + (entry.getValue().size() * LINE_HEIGHT) + 5;

            // Check if we need to move to the right side
            if (!onRightSide && (leftY + categoryHeight) > MAX_PAGE_HEIGHT) {
                onRightSide = true;
                rightY = PAGE_START_Y;
            } else if (onRightSide && (rightY + categoryHeight) > MAX_PAGE_HEIGHT) {
                // Move to next page
                currentPage++;
                // Both columns of a later spread start at PAGE_START_Y, matching the reset of
                // leftY to 30 below for any targetPageNum other than 0.
                onRightSide = false;
                leftY = PAGE_START_Y;
                rightY = PAGE_START_Y;
            }

            // If this category is on our target page, add it to the list
            if (currentPage == targetPageNum) {
                // Picked categories keep the map's iteration order, which is the order they are
                // drawn in below.
                categoriesToRender.add(entry);
            }

            // Update positions for next category
            if (onRightSide) {
                rightY += categoryHeight;
            } else {
                leftY += categoryHeight;
            }
        }

        // Reset positions for rendering
        leftY = targetPageNum == 0 ? 50 : 30;
        rightY = 30;
        onRightSide = false;

        // Now render only the categories for this page
        for (Map.Entry<UniqueCodexConfig.IntroductionPage.SlotType, List<ResourceLocation>> entry : categoriesToRender) {
            // Calculate height needed for this category
            int categoryHeight = LINE_HEIGHT + (entry.getValue().size() * LINE_HEIGHT) + 5;

            // Move to the right side once the left side is full
            if (!onRightSide && (leftY + categoryHeight) > MAX_PAGE_HEIGHT) {
                // The second pass never leaves the right column once there, since it only holds
                // one spread's worth of categories.
                onRightSide = true;
            }

            // Determine X position based on side
            int xPos = onRightSide ? HALF_PAGE_WIDTH + 35 : 20;
            // The left column sits at x 20 and the right at 120 + 35 = 155, the same x the item
            // spreads use for their right page.
            int yPos = onRightSide ? rightY : leftY;

            // Slot type as category header
            pageElements.add(new LabelElement(
                    Spatials.positionXY(xPos, yPos).size(HALF_PAGE_WIDTH - 10, LINE_HEIGHT),
                    new TextComponent(formatSlotName(entry.getKey()))
                            .m_6270_(Style.f_131099_.m_131148_(TextColor.m_131268_("#7D520E"))),
                    LabelTextStyle.defaultStyle().align(TextAlign.LEFT)
            ).layout(this.translateWorldSpatial()));

            // Items in this slot - make them interactive
            int itemY = yPos + LINE_HEIGHT;
            // Each unique becomes a 100 wide row under its header, labelled with its codex title
            // or, failing that, its id.
            for (ResourceLocation uniqueId : entry.getValue()) {
                // Use a ClickableLabelElement for each unique item
                pageElements.add(new ClickableLabelElement(
                        Spatials.positionXY(xPos, itemY).size(HALF_PAGE_WIDTH - 20, LINE_HEIGHT),
                        new TextComponent("- " + getUniqueName(uniqueId))
                                .m_130940_(ChatFormatting.BLACK),
                        TextColor.m_131270_(ChatFormatting.BLACK),
                        TextColor.m_131270_(ChatFormatting.DARK_GRAY),
                        TextColor.m_131270_(ChatFormatting.GRAY),
                        LabelTextStyle.defaultStyle().align(TextAlign.LEFT),
                        () -> {
                            // A negative index from getPageIndex makes the click do nothing.
                            int pageIndex = ModConfigs.UNIQUE_CODEX.getPageIndex(uniqueId);
                            if (pageIndex >= 0) {
                                // Calculate which tab this item is on
                                // Each tab has 2 pages (left and right), and here I add the number of introduction pages
                                int itemPageNumber = pageIndex / 2;
                                // Two codex pages share a spread, so codex page p sits on item
                                // spread p / 2 + 1; with introductionPageCount 1, p = 5 gives 1 +
                                // 2 + 1 = 4, and page 4 renders codex pages 4 and 5, putting p on
                                // the right.
                                int actualPageNumber = this.introductionPageCount + itemPageNumber;

                                this.setActivePage(actualPageNumber + 1); // +1 because the introduction pages run from 0 to introductionPageCount
                            }
                        },
                        true
                ).layout(this.translateWorldSpatial()));
                itemY += LINE_HEIGHT;
            }

            // Update position for next category
            if (onRightSide) {
                // The next category in the same column starts 5 pixels below this category's last
                // unique row.
                rightY = itemY + 5; // Add a little spacing
            } else {
                leftY = itemY + 5; // Add a little spacing
            }
        }
    }

    /**
     * The argument counts item spreads from 1, so spread s shows codex pages 2(s-1) and 2(s-1)+1;
     * spread 1 shows pages 0 and 1.
     */
    private void renderItemPages(int activePage) {
        // Get pages for the current spread
        UniqueCodexConfig.UniqueCodexPage leftPage = ModConfigs.UNIQUE_CODEX.getPage((activePage - 1) * 2);
        UniqueCodexConfig.UniqueCodexPage rightPage = ModConfigs.UNIQUE_CODEX.getPage((activePage - 1) * 2 + 1);

        // Render left page
        if (leftPage != null) {
            this.renderItemPage(leftPage, true);
        }

        // Render right page
        if (rightPage != null) {
            // A null page leaves that half of the spread empty.
            this.renderItemPage(rightPage, false);
        }
    }

    /**
     * Adds a title, an optional NEW badge, a gear preview with a roll tooltip and a wrapped
     * description for one codex page, at x 20 on the left half or 155 on the right.
     */
    private void renderItemPage(UniqueCodexConfig.UniqueCodexPage page, boolean isLeftPage) {
        // Adjust coordinates for right page
        int xOffset = isLeftPage ? 20 : 155;

        // Render title
        Component text = page.getTitle();
        this.pageElements.add(new LabelElement(
                Spatials.positionXY(xOffset, 30).size(100, 20),
                text,
                LabelTextStyle.defaultStyle().align(TextAlign.LEFT)
        ).layout(this.translateWorldSpatial()));
        if (page.isNewInUpdate()) {
            // Draw the NEW badge above the title
            Minecraft.m_91087_().f_91062_.m_92852_(text);
            // The badge's y works out to 25 minus f_92710_, from the same origin as the title at y
            // 30.
            this.pageElements.add(new TextureAtlasElement<>(Spatials.positionXY(xOffset, 35 - Minecraft.m_91087_().f_91062_.f_92710_ - 10),
                    ScreenTextures.NEW_BADGE
            ).layout(this.translateWorldSpatial()));
        }

        // Render item preview
        Supplier<ItemStack> stackSupplier = Memo.reactive(() -> {
            // The preview's stack and the tooltip's roll lines are both produced from this page's
            // unique id through Memo.reactive, keyed on page::getUniqueId.
            return getItemStackForPage(page.getUniqueId());
        }, page::getUniqueId);

        Supplier<List<Component>> tooltipSupplier = Memo.reactive(() -> {
            // Roll lines use the client's current VaultBarOverlay.vaultLevel, the same level
            // written onto the preview stack.
            return UniqueRollLines.forUnique(page.getUniqueId(), VaultBarOverlay.vaultLevel, LogicalSide.CLIENT);
        }, page::getUniqueId);

        this.pageElements.add(
                new GearModelPreviewElement(Spatials.positionXY(xOffset, 45), Spatials.size(110, 62), stackSupplier, null)
                        .tooltip(Tooltips.multi(tooltipSupplier))
                        .layout(this.translateWorldSpatial())
        );

        // Laid out by restrictWidth(100) instead of translateWorldSpatial, so the width stays at
        // 100 while wrap() breaks the text into lines.
        this.pageElements.add(new LabelElement(
                Spatials.positionXY(xOffset, 113).width(100),
                page.getDescription(),
                LabelTextStyle.defaultStyle().wrap().left()
        ).layout(this.restrictWidth(100)));
    }

    /**
     * Builds a gear stack for a unique: a jewel when the config entry has no models, otherwise the
     * item tied to one randomly chosen model, and ERROR_ITEM when the entry or a model is missing.
     * Each built stack gets UNIQUE rarity, the entry id as roll type, the unique key and the
     * current vault level, and is then passed to GearRollHelper.initializeGear.
     */
    private ItemStack getItemStackForPage(ResourceLocation uniqueId) {
        Optional<UniqueGearConfig.Entry> entry = ModConfigs.UNIQUE_GEAR.getEntry(uniqueId);
        // The sword only survives when a model is found but has no associated item.
        ItemStack stack = new ItemStack(ModItems.SWORD); // Default stack

        if (entry.isPresent()) {
            // Entries without models show as jewels; this branch writes the same gear data as the
            // model branch below and returns early.
            if (entry.get().getModels() == null) {
                stack = new ItemStack(ModItems.JEWEL);

                VaultGearData data = VaultGearData.read(stack);

                data.setRarity(VaultGearRarity.UNIQUE);
                data.createOrReplaceAttributeValue(ModGearAttributes.GEAR_ROLL_TYPE, entry.get().getId().toString());
                data.createOrReplaceAttributeValue(ModGearAttributes.UNIQUE_ITEM_KEY, uniqueId);
                data.setItemLevel(VaultBarOverlay.vaultLevel);
                data.write(stack);

                GearRollHelper.initializeGear(stack, getMinecraft().f_91074_);

                return stack;
            }

            // getRandom means the preview for the same unique can differ each time this method
            // runs.
            ResourceLocation model = entry.get().getModels().getRandom().orElse(null);
            if (model == null) {
                return new ItemStack(ModItems.ERROR_ITEM);
            }

            // Create actual item with correct visual model
            Optional<Pair<? extends DynamicModel<?>, Item>> item = ModDynamicModels.REGISTRIES.getModelAndAssociatedItem(model);

            if (item.isPresent()) {
                stack = new ItemStack(item.get().getSecond());
            }

            VaultGearData data = VaultGearData.read(stack);

            data.setRarity(VaultGearRarity.UNIQUE);
            data.createOrReplaceAttributeValue(ModGearAttributes.GEAR_ROLL_TYPE, entry.get().getId().toString());
            data.createOrReplaceAttributeValue(ModGearAttributes.UNIQUE_ITEM_KEY, uniqueId);
            data.setItemLevel(VaultBarOverlay.vaultLevel);
            data.write(stack);

            GearRollHelper.initializeGear(stack, getMinecraft().f_91074_);

            return stack;
        }

        // An id with no unique gear entry shows the error item.
        return new ItemStack(ModItems.ERROR_ITEM);
    }

    /**
     * Maps a slot type to its index header text; any slot not listed falls to "Unknown".
     */
    private String formatSlotName(UniqueCodexConfig.IntroductionPage.SlotType slot) {
        // Needed because switching on a null enum throws a NullPointerException.
        if (slot == null) {
            return "Unknown Type";
        }

        return switch (slot) {
            case HEAD -> "Helmets";
            case CHEST -> "Chestplates";
            case LEGS -> "Leggings";
            case FEET -> "Boots";
            case SWORD -> "Swords";
            case AXE -> "Axes";
            case OFFHAND -> "Shields/Wands/Foci";
            case SHIELD -> "Shields";
            case WAND -> "Wands";
            case FOCUS -> "Foci";
            case JEWEL -> "Jewels";
            case MAGNET -> "Magnets";
            default -> "Unknown";
        };
    }

    /**
     * Takes the title of the first codex page with this unique id, so a unique indexed without its
     * own page is listed by m_135815_ of its id.
     */
    private String getUniqueName(ResourceLocation uniqueId) {
        return ModConfigs.UNIQUE_CODEX.getPages().stream()
                .filter(page -> page.getUniqueId().equals(uniqueId))
                .findFirst()
                .map(page -> page.getTitle().getString())
                .orElse(uniqueId.m_135815_());
    }

    /**
     * Moves the element by the GUI origin like the other layouts but forces its width;
     * restrictHeight and restrictSize below do the same for height and for both.
     */
    protected @NotNull ILayoutStrategy restrictWidth(int width) {
        return (screen, gui, parent, world) -> {
            world.translateXY(this.getGuiSpatial())
                    .width(width);
        };
    }

    protected @NotNull ILayoutStrategy restrictHeight(int height) {
        return (screen, gui, parent, world) -> {
            world.translateXY(this.getGuiSpatial())
                    .height(height);
        };
    }

    protected @NotNull ILayoutStrategy restrictSize(int width, int height) {
        return (screen, gui, parent, world) -> {
            world.translateXY(this.getGuiSpatial())
                    .size(width, height);
        };
    }

    private int getPageCount() {
        // +1 for the possible odd page
        int uniquePageCount = (ModConfigs.UNIQUE_CODEX.getPages().size()+1) / 2;
        // Item spreads round up: 5 codex pages need (5 + 1) / 2 = 3 spreads, the last with an
        // empty right half. Adding introductionPageCount gives the number of the last page rather
        // than a page count, because numbering starts at 0.
        return this.introductionPageCount + uniquePageCount;
    }
}
