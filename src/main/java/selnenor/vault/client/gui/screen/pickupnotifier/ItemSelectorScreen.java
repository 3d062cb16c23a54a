/*
 * Shows a screen that lets the player choose a set of item registry IDs from every item in
 * ForgeRegistries.ITEMS, and hands that set to a callback. The constructor copies any initial
 * selection, scans the registry into allValidItems and derives filteredItems from the current
 * search text. Typing in the search box is parsed into a SearchQuery, which matchesQuery applies
 * before sortFilteredItems orders the result. m_7856_ computes the layout fields and creates the
 * search box, and the draw and mouse methods read those fields, so they rely on it having run
 * first. Done passes the live selectedItems set to the callback and returns to lastScreen, while
 * Cancel and m_7379_ return without calling it.
 */
package selnenor.vault.client.gui.screen.pickupnotifier;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.NotNull;

/**
 * The screen is rebuilt around shared mutable state: the selection, the filtered list, the scroll
 * row and the layout values from the last layout or draw pass.
 */
public class ItemSelectorScreen extends Screen {

    private final Screen lastScreen;
    private final Consumer<Set<ResourceLocation>> onItemsSelected;
    /**
     * Stores registry IDs rather than stacks, so a selection survives rebuilding and re-sorting of
     * the item lists. It is the same set object that is later handed to the callback.
     */
    private final Set<ResourceLocation> selectedItems = new HashSet<>();

    private EditBox searchBox;
    /**
     * A subset of allValidItems in display order; grid slot indexes map straight into this list.
     */
    private List<ItemStack> filteredItems = new ArrayList<>();
    private List<ItemStack> allValidItems = new ArrayList<>();
    /**
     * The raw search text. It is kept across calls to m_7856_ so a newly created search box shows
     * the same text.
     */
    private String lastSearchText = "";
    /**
     * Measured in grid rows, not pixels: the first visible slot is item scrollOffset *
     * ITEMS_PER_ROW.
     */
    private int scrollOffset = 0;

    private static final int ITEMS_PER_ROW = 9;
    private static final int SLOT_SIZE = 18;
    /**
     * HEADER_HEIGHT is both the search box's top and the base for the grid's top, which is
     * HEADER_HEIGHT + gridStartY.
     */
    private static final int HEADER_HEIGHT = 36;
    private static final int FOOTER_HEIGHT = 56;
    private static final int SCROLLBAR_WIDTH = 8;

    private int visibleRows;
    private int gridStartY;
    private int gridX;

    private boolean isDraggingScrollbar = false;
    /**
     * Track position and size are written only while drawing a scrollable grid, so clicks and
     * drags use the values from the last frame.
     */
    private int scrollbarX;
    private int scrollbarY;
    private int scrollbarHeight;

    private SortMode currentSort = SortMode.ALPHABETICAL;

    /**
     * cycleSort steps through the constants in declaration order, and displayName is the label
     * drawn on the sort button.
     */
    private enum SortMode {
        ALPHABETICAL("A-Z"),
        BY_MOD("Mod"),
        BY_REGISTRY("ID");

        private final String displayName;

        SortMode(String displayName) {
            this.displayName = displayName;
        }
    }

    /**
     * An empty string in any filter field means that filter is not applied, and selectedOnly
     * restricts results to selected IDs.
     */
    private record SearchQuery(
            String nameFilter,
            String modFilter,
            String tooltipFilter,
            String tagFilter,
            String idFilter,
            boolean selectedOnly) {}

    /**
     * The alternatives are tried left to right at each position, so a leading "^" is always split
     * off as its own token: "^sword" yields selectedOnly plus the name word "sword".
     */
    private static final Pattern SEARCH_PATTERN =
            Pattern.compile("(\\^)|(@\\S+)|(#\\S+)|(\\$\\S+)|(&\\S+)|(\\S+)");

    public ItemSelectorScreen(Screen lastScreen, Consumer<Set<ResourceLocation>> onItemsSelected) {
        this(lastScreen, onItemsSelected, Set.of());
    }

    public ItemSelectorScreen(
            Screen lastScreen,
            Consumer<Set<ResourceLocation>> onItemsSelected,
            Set<ResourceLocation> initialSelection) {
        super(new TextComponent("Select Items"));
        this.lastScreen = lastScreen;
        this.onItemsSelected = onItemsSelected;
        // The initial set is copied into this screen's own set, so later toggles change
        // selectedItems, not the caller's set.
        this.selectedItems.addAll(initialSelection);

        buildAllValidItems();
        // Runs once here so the list is ready before any layout; lastSearchText is empty at this
        // point, so every valid item passes.
        buildFilteredItemList();
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        // Example: a height of 240 leaves 240 - 36 - 56 = 148 px, giving 148 / 18 = 8 visible
        // rows. At least one row is always kept.
        int availableHeight = this.f_96544_ - HEADER_HEIGHT - FOOTER_HEIGHT;
        this.visibleRows = Math.max(1, availableHeight / SLOT_SIZE);
        // This is ceiling division: 100 items give (100 + 8) / 9 = 12 rows.
        int totalRows = (filteredItems.size() + ITEMS_PER_ROW - 1) / ITEMS_PER_ROW;
        // The offset is clamped again because the screen size may have changed. When everything
        // fits, totalRows - visibleRows is negative and the outer max brings it to 0.
        this.scrollOffset = Math.max(0, Math.min(scrollOffset, totalRows - visibleRows));

        int widgetWidth = ITEMS_PER_ROW * SLOT_SIZE;
        // Centers the 162 px wide grid; for example, a width of 320 gives 160 - 81 = 79.
        this.gridX = this.f_96543_ / 2 - widgetWidth / 2;
        this.gridStartY = 24;

        // The search box leaves 44 px on the right of the grid width: 40 px for the sort button
        // and a 4 px gap.
        int searchWidth = widgetWidth - 44;
        this.searchBox =
                new EditBox(
                        this.f_96547_,
                        gridX,
                        HEADER_HEIGHT,
                        searchWidth,
                        20,
                        new TextComponent("Search"));
        this.searchBox.m_94199_(100);
        this.searchBox.m_94182_(true);
        this.searchBox.m_94194_(true);
        this.searchBox.m_94202_(0xFFFFFF);
        this.searchBox.m_94144_(lastSearchText);
        // The grid is rebuilt and scrolled back to the top only when the text really changes, so
        // repeated notifications with the same text do nothing.
        this.searchBox.m_94151_(
                text -> {
                    if (!text.equals(lastSearchText)) {
                        lastSearchText = text;
                        scrollOffset = 0;
                        buildFilteredItemList();
                    }
                });
        this.searchBox.m_94178_(true);
        this.m_7787_(this.searchBox);
    }

    @Override
    public void m_96624_() {
        super.m_96624_();
        // searchBox is assigned only in m_7856_, so it is null before the first layout.
        if (this.searchBox != null) {
            this.searchBox.m_94120_();
        }
    }

    private void buildAllValidItems() {
        allValidItems.clear();

        for (Item item : ForgeRegistries.ITEMS.getValues()) {
            // Each item is guarded on its own, so one item whose stack cannot be built is skipped
            // instead of aborting the whole scan.
            try {
                ItemStack stack = new ItemStack(item);
                if (stack.m_41619_()) continue;

                ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(item);
                if (itemId == null) continue;

                allValidItems.add(stack);
            } catch (Exception ignored) {
            }
        }
    }

    private SearchQuery parseSearchQuery(String text) {
        String nameFilter = "";
        String modFilter = "";
        String tooltipFilter = "";
        String tagFilter = "";
        String idFilter = "";
        boolean selectedOnly = false;

        // The whole query is lowercased with Locale.ROOT, and every target string in matchesQuery
        // is lowercased the same way, so matching ignores case.
        Matcher matcher = SEARCH_PATTERN.matcher(text.toLowerCase(Locale.ROOT));

        StringBuilder nameBuilder = new StringBuilder();

        while (matcher.find()) {
            String token = matcher.group();

            if (token.equals("^")) {
                selectedOnly = true;
                continue;
            }

            // When a prefix repeats, the last token wins. A bare "@" is caught by the catch-all
            // group, but it still lands here with an empty filter, which clears the mod filter.
            if (token.startsWith("@")) {
                modFilter = token.substring(1);
                continue;
            }

            if (token.startsWith("#")) {
                tooltipFilter = token.substring(1);
                continue;
            }

            if (token.startsWith("$")) {
                tagFilter = token.substring(1);
                continue;
            }

            if (token.startsWith("&")) {
                idFilter = token.substring(1);
                continue;
            }

            // Plain words are joined with single spaces and tested as one substring. "iron sword"
            // therefore needs those words adjacent and in that order in the display name, not each
            // word anywhere.
            if (nameBuilder.length() > 0) {
                nameBuilder.append(" ");
            }
            nameBuilder.append(token);
        }

        nameFilter = nameBuilder.toString();

        // Example: "@the_vault sword ^" gives mod "the_vault", name "sword" and selectedOnly true,
        // with the other filters empty.
        return new SearchQuery(
                nameFilter, modFilter, tooltipFilter, tagFilter, idFilter, selectedOnly);
    }

    private void buildFilteredItemList() {
        filteredItems.clear();

        // Each rebuild re-parses the full text and re-tests every item, then restores the current
        // sort order.
        SearchQuery query = parseSearchQuery(lastSearchText);

        for (ItemStack stack : allValidItems) {
            if (matchesQuery(stack, query)) {
                filteredItems.add(stack);
            }
        }

        sortFilteredItems();
    }

    private boolean matchesQuery(ItemStack stack, SearchQuery query) {
        // An item with no registry key can never match, because selection and ID filtering both
        // depend on the key.
        ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (itemId == null) return false;

        if (query.selectedOnly() && !selectedItems.contains(itemId)) {
            return false;
        }

        // The cheaper string checks run before the tooltip and tag checks, so most rejected items
        // never reach those costlier lookups.
        String displayName = stack.m_41786_().getString().toLowerCase(Locale.ROOT);
        String namespace = itemId.m_135827_().toLowerCase(Locale.ROOT);
        String fullId = itemId.toString().toLowerCase(Locale.ROOT);

        if (!query.nameFilter().isEmpty() && !displayName.contains(query.nameFilter())) {
            return false;
        }

        if (!query.modFilter().isEmpty() && !namespace.contains(query.modFilter())) {
            return false;
        }

        if (!query.idFilter().isEmpty() && !fullId.contains(query.idFilter())) {
            return false;
        }

        // The item passes if any single returned line contains the text. If building the lines
        // throws, the item is treated as not matching.
        if (!query.tooltipFilter().isEmpty()) {
            try {
                List<Component> tooltip =
                        stack.m_41651_(null, TooltipFlag.Default.NORMAL);
                boolean found = false;
                for (Component line : tooltip) {
                    if (line.getString().toLowerCase(Locale.ROOT).contains(query.tooltipFilter())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    return false;
                }
            } catch (Exception ignored) {
                return false;
            }
        }

        // Tag names are matched by substring on their ID string, so "$ores" may hit several tags;
        // the item only needs to belong to one of them. If the tag manager is null, this filter is
        // skipped and the item passes.
        if (!query.tagFilter().isEmpty()) {
            net.minecraftforge.registries.tags.ITagManager<Item> tagManager =
                    ForgeRegistries.ITEMS.tags();
            if (tagManager != null) {
                boolean hasMatchingTag = false;
                for (net.minecraft.tags.TagKey<Item> tagKey : tagManager.getTagNames().toList()) {
                    if (tagKey.f_203868_().toString().toLowerCase(Locale.ROOT).contains(query.tagFilter())) {
                        net.minecraftforge.registries.tags.ITag<Item> tag = tagManager.getTag(tagKey);
                        if (tag.contains(stack.m_41720_())) {
                            hasMatchingTag = true;
                            break;
                        }
                    }
                }
                if (!hasMatchingTag) {
                    return false;
                }
            }
        }

        return true;
    }

    private void sortFilteredItems() {
        // List.sort is stable, so items with equal keys keep their relative order from the
        // previous list. Items without a key sort under "" and therefore come first in the Mod and
        // ID modes.
        switch (currentSort) {
            case ALPHABETICAL:
                filteredItems.sort(Comparator.comparing(
                        s -> s.m_41786_().getString().toLowerCase(Locale.ROOT)));
                break;
            // Items are grouped by namespace, then ordered by lowercased display name within each
            // namespace.
            case BY_MOD:
                filteredItems.sort(Comparator.comparing((ItemStack s) -> {
                    ResourceLocation id = ForgeRegistries.ITEMS.getKey(s.m_41720_());
                    return id != null ? id.m_135827_() : "";
                }).thenComparing(
                        s -> s.m_41786_().getString().toLowerCase(Locale.ROOT)));
                break;
            case BY_REGISTRY:
                filteredItems.sort(Comparator.comparing(s -> {
                    ResourceLocation id = ForgeRegistries.ITEMS.getKey(s.m_41720_());
                    return id != null ? id.toString() : "";
                }));
                break;
        }
    }

    private void cycleSort() {
        SortMode[] modes = SortMode.values();
        // Wraps from the last mode to the first: A-Z, then Mod, then ID, then A-Z again. Only the
        // order changes, and the scroll offset is left as it is.
        currentSort = modes[(currentSort.ordinal() + 1) % modes.length];
        sortFilteredItems();
    }

    private void saveAndClose() {
        // The callback gets the live set, not a copy.
        onItemsSelected.accept(selectedItems);
        this.f_96541_.m_91152_(lastScreen);
    }

    @Override
    public void m_6305_(@NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        this.m_7333_(poseStack);

        // The title is centered at y 12, above the search row.
        this.m_93215_(poseStack, this.f_96547_, this.f_96539_, this.f_96543_ / 2, 12, 0xFFFFFF);

        int gridY = HEADER_HEIGHT + gridStartY;
        int widgetWidth = ITEMS_PER_ROW * SLOT_SIZE;

        searchBox.m_6305_(poseStack, mouseX, mouseY, partialTick);

        // The hit rectangles for the sort button, Done and Cancel are repeated in m_6375_, so a
        // geometry change must be made in both places.
        int sortBtnX = gridX + widgetWidth - 40;
        int sortBtnY = HEADER_HEIGHT;
        boolean sortHovered = mouseX >= sortBtnX && mouseX < sortBtnX + 40 &&
                mouseY >= sortBtnY && mouseY < sortBtnY + 20;
        this.m_93172_(poseStack, sortBtnX, sortBtnY, sortBtnX + 40, sortBtnY + 20,
                sortHovered ? 0xFF555555 : 0xFF333333);
        this.m_93208_(poseStack, this.f_96547_, currentSort.displayName,
                sortBtnX + 20, sortBtnY + 6, 0xFFFFFF);

        renderItemGrid(poseStack, gridX, gridY, mouseX, mouseY);

        // The buttons sit 8 px under the last visible row. Each is (162 - 4) / 2 = 79 px wide,
        // with a 4 px gap between them.
        int buttonY = gridY + visibleRows * SLOT_SIZE + 8;
        int buttonWidth = (widgetWidth - 4) / 2;

        boolean doneHovered = mouseX >= gridX && mouseX < gridX + buttonWidth &&
                mouseY >= buttonY && mouseY < buttonY + 20;
        this.m_93172_(poseStack, gridX, buttonY, gridX + buttonWidth, buttonY + 20,
                doneHovered ? 0xFF447744 : 0xFF335533);
        // The label shows how many IDs are selected, counting ones hidden by the current filter.
        this.m_93208_(poseStack, this.f_96547_, "Done (" + selectedItems.size() + ")",
                gridX + buttonWidth / 2, buttonY + 6, 0xFFFFFF);

        int cancelX = gridX + buttonWidth + 4;
        boolean cancelHovered = mouseX >= cancelX && mouseX < cancelX + buttonWidth &&
                mouseY >= buttonY && mouseY < buttonY + 20;
        this.m_93172_(poseStack, cancelX, buttonY, cancelX + buttonWidth, buttonY + 20,
                cancelHovered ? 0xFF774444 : 0xFF553333);
        this.m_93208_(poseStack, this.f_96547_, "Cancel",
                cancelX + buttonWidth / 2, buttonY + 6, 0xFFFFFF);

        // The tooltips are drawn after everything else so they appear on top of the grid and
        // buttons.
        renderHoveredItemTooltip(poseStack, gridX, gridY, mouseX, mouseY);

        renderSearchHelpTooltip(poseStack, mouseX, mouseY);
    }

    private void renderSearchHelpTooltip(PoseStack poseStack, int mouseX, int mouseY) {
        // The syntax help appears only while the pointer is over the search box.
        if (searchBox != null && searchBox.m_5953_(mouseX, mouseY)) {
            List<Component> tooltip = new ArrayList<>();
            tooltip.add(new TextComponent("Search Syntax:").m_130940_(net.minecraft.ChatFormatting.GOLD));
            tooltip.add(new TextComponent("@modid").m_130940_(net.minecraft.ChatFormatting.AQUA)
                    .m_7220_(new TextComponent(" - Filter by mod").m_130940_(net.minecraft.ChatFormatting.GRAY)));
            tooltip.add(new TextComponent("#text").m_130940_(net.minecraft.ChatFormatting.AQUA)
                    .m_7220_(new TextComponent(" - Search in tooltip").m_130940_(net.minecraft.ChatFormatting.GRAY)));
            tooltip.add(new TextComponent("$tag").m_130940_(net.minecraft.ChatFormatting.AQUA)
                    .m_7220_(new TextComponent(" - Search by tag").m_130940_(net.minecraft.ChatFormatting.GRAY)));
            tooltip.add(new TextComponent("&id").m_130940_(net.minecraft.ChatFormatting.AQUA)
                    .m_7220_(new TextComponent(" - Search by registry ID").m_130940_(net.minecraft.ChatFormatting.GRAY)));
            tooltip.add(new TextComponent("^").m_130940_(net.minecraft.ChatFormatting.GREEN)
                    .m_7220_(new TextComponent(" - Show selected items only").m_130940_(net.minecraft.ChatFormatting.GRAY)));
            tooltip.add(new TextComponent(""));
            tooltip.add(new TextComponent("Example: ").m_130940_(net.minecraft.ChatFormatting.GRAY)
                    .m_7220_(new TextComponent("@the_vault sword").m_130940_(net.minecraft.ChatFormatting.WHITE)));
            this.m_169388_(poseStack, tooltip, java.util.Optional.empty(), mouseX, mouseY);
        }
    }

    private void renderItemGrid(PoseStack poseStack, int gridX, int gridY, int mouseX, int mouseY) {
        ItemRenderer itemRenderer = Minecraft.m_91087_().m_91291_();

        for (int row = 0; row < visibleRows; row++) {
            for (int col = 0; col < ITEMS_PER_ROW; col++) {
                int slotX = gridX + col * SLOT_SIZE;
                int slotY = gridY + row * SLOT_SIZE;

                // Three overlapping fills draw a slot: a light outer square, a dark inset on the
                // lower right, then a light inner fill, which gives a bevelled edge.
                this.m_93172_(poseStack, slotX, slotY, slotX + SLOT_SIZE, slotY + SLOT_SIZE, 0xFF8B8B8B);
                this.m_93172_(poseStack, slotX + 1, slotY + 1, slotX + SLOT_SIZE, slotY + SLOT_SIZE, 0xFF373737);
                this.m_93172_(poseStack, slotX + 1, slotY + 1, slotX + SLOT_SIZE - 1, slotY + SLOT_SIZE - 1, 0xFF8B8B8B);

                // The same index formula is used for hover and clicks, so drawing, tooltips and
                // toggling all agree on which item a slot shows.
                int index = (scrollOffset + row) * ITEMS_PER_ROW + col;
                if (index < filteredItems.size()) {
                    ItemStack stack = filteredItems.get(index);
                    ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(stack.m_41720_());

                    if (itemId != null && selectedItems.contains(itemId)) {
                        // The 0x80 alpha makes a translucent green overlay, so the selected item
                        // stays visible through it.
                        this.m_93172_(poseStack, slotX + 1, slotY + 1, slotX + SLOT_SIZE - 1, slotY + SLOT_SIZE - 1, 0x8000FF00);
                    }

                    // A rendering failure for one item is swallowed so the rest of the grid still
                    // draws.
                    try {
                        itemRenderer.m_115123_(stack, slotX + 1, slotY + 1);
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        int totalRows = (filteredItems.size() + ITEMS_PER_ROW - 1) / ITEMS_PER_ROW;
        if (totalRows > visibleRows) {
            scrollbarX = gridX + ITEMS_PER_ROW * SLOT_SIZE + 2;
            scrollbarY = gridY;
            scrollbarHeight = visibleRows * SLOT_SIZE;

            // Example: with 8 visible rows of 12, the track is 144 px and the thumb is max(20, 144
            // * 8 / 12) = 96 px. The 20 px floor keeps the thumb grabbable in long lists.
            int scrollbarThumbHeight = Math.max(20, (scrollbarHeight * visibleRows) / totalRows);
            int maxScroll = totalRows - visibleRows;
            // maxScroll is at least 1 here because totalRows > visibleRows. With maxScroll 4 and
            // offset 2, the thumb sits at gridY + (144 - 96) * 2 / 4 = gridY + 24.
            int scrollbarThumbY = gridY + (scrollbarHeight - scrollbarThumbHeight) * scrollOffset / maxScroll;

            this.m_93172_(poseStack, scrollbarX, gridY, scrollbarX + SCROLLBAR_WIDTH,
                    gridY + scrollbarHeight, 0xFF373737);
            this.m_93172_(poseStack, scrollbarX + 1, scrollbarThumbY,
                    scrollbarX + SCROLLBAR_WIDTH - 1, scrollbarThumbY + scrollbarThumbHeight, 0xFF8B8B8B);
        }
    }

    private void renderHoveredItemTooltip(PoseStack poseStack, int gridX, int gridY, int mouseX, int mouseY) {
        if (mouseX >= gridX && mouseX < gridX + ITEMS_PER_ROW * SLOT_SIZE &&
                mouseY >= gridY && mouseY < gridY + visibleRows * SLOT_SIZE) {

            // Integer division maps the pointer to a slot; an empty slot past the list's end shows
            // no tooltip.
            int col = (mouseX - gridX) / SLOT_SIZE;
            int row = (mouseY - gridY) / SLOT_SIZE;
            int index = (scrollOffset + row) * ITEMS_PER_ROW + col;

            if (index >= 0 && index < filteredItems.size()) {
                ItemStack stack = filteredItems.get(index);
                this.m_6057_(poseStack, stack, mouseX, mouseY);
            }
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        int gridY = HEADER_HEIGHT + gridStartY;
        int widgetWidth = ITEMS_PER_ROW * SLOT_SIZE;

        int sortBtnX = gridX + widgetWidth - 40;
        int sortBtnY = HEADER_HEIGHT;
        // Clicks are tested in a fixed order: sort button, Done/Cancel, scrollbar track, grid,
        // then search box and super. An earlier match returns true and stops later handlers.
        if (mouseX >= sortBtnX && mouseX < sortBtnX + 40 &&
                mouseY >= sortBtnY && mouseY < sortBtnY + 20) {
            cycleSort();
            return true;
        }

        int buttonY = gridY + visibleRows * SLOT_SIZE + 8;
        int buttonWidth = (widgetWidth - 4) / 2;
        if (mouseY >= buttonY && mouseY < buttonY + 20) {
            if (mouseX >= gridX && mouseX < gridX + buttonWidth) {
                saveAndClose();
                return true;
            }
            int cancelX = gridX + buttonWidth + 4;
            if (mouseX >= cancelX && mouseX < cancelX + buttonWidth) {
                // Cancel leaves without calling the callback, so toggles made on this screen are
                // not reported.
                this.f_96541_.m_91152_(lastScreen);
                return true;
            }
        }

        int totalRows = (filteredItems.size() + ITEMS_PER_ROW - 1) / ITEMS_PER_ROW;
        if (totalRows > visibleRows) {
            if (mouseX >= scrollbarX && mouseX < scrollbarX + SCROLLBAR_WIDTH &&
                    mouseY >= scrollbarY && mouseY < scrollbarY + scrollbarHeight) {
                // A click anywhere on the track jumps the list to that point and starts a drag
                // that lasts until the next mouse release.
                isDraggingScrollbar = true;
                updateScrollFromMouse(mouseY);
                return true;
            }
        }

        if (mouseX >= gridX && mouseX < gridX + ITEMS_PER_ROW * SLOT_SIZE &&
                mouseY >= gridY && mouseY < gridY + visibleRows * SLOT_SIZE) {

            int col = (int) (mouseX - gridX) / SLOT_SIZE;
            int row = (int) (mouseY - gridY) / SLOT_SIZE;
            int index = (scrollOffset + row) * ITEMS_PER_ROW + col;

            if (index >= 0 && index < filteredItems.size()) {
                ItemStack stack = filteredItems.get(index);
                ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(stack.m_41720_());

                if (itemId != null) {
                    if (selectedItems.contains(itemId)) {
                        selectedItems.remove(itemId);
                    } else {
                        selectedItems.add(itemId);
                    }
                    // The list is rebuilt so that a "^" filter drops a deselected item at once.
                    // The scroll offset is kept as it is.
                    buildFilteredItemList();
                    return true;
                }
            }
        }

        if (searchBox != null) {
            // The search box gets the click only after every other region has declined it, so it
            // can gain or lose focus.
            searchBox.m_6375_(mouseX, mouseY, button);
        }

        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (isDraggingScrollbar) {
            updateScrollFromMouse(mouseY);
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Dragging ends on any button release, wherever the pointer is.
        isDraggingScrollbar = false;
        return super.m_6348_(mouseX, mouseY, button);
    }

    private void updateScrollFromMouse(double mouseY) {
        int totalRows = (filteredItems.size() + ITEMS_PER_ROW - 1) / ITEMS_PER_ROW;
        int maxScroll = Math.max(0, totalRows - visibleRows);

        // The pointer's fraction of the track maps linearly onto the scroll range: 108 px into a
        // 144 px track is 0.75, which times a maxScroll of 4 gives row 3.
        double relativeY = (mouseY - scrollbarY) / (double) scrollbarHeight;
        scrollOffset = (int) Math.round(relativeY * maxScroll);
        // The clamp keeps pointers above or below the track, and an empty list, within
        // 0..maxScroll.
        scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset));
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int totalRows = (filteredItems.size() + ITEMS_PER_ROW - 1) / ITEMS_PER_ROW;
        int maxScroll = Math.max(0, totalRows - visibleRows);

        // Each wheel event moves exactly one row whatever its magnitude. A positive delta scrolls
        // toward the top, and the event is always reported as handled.
        if (delta > 0) {
            scrollOffset = Math.max(0, scrollOffset - 1);
        } else if (delta < 0) {
            scrollOffset = Math.min(maxScroll, scrollOffset + 1);
        }

        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (searchBox != null && searchBox.m_93696_()) {
            // 256 is GLFW's Escape key code. While the search box has focus, Escape only unfocuses
            // it instead of closing the screen.
            if (keyCode == 256) {
                searchBox.m_94178_(false);
                return true;
            }
            return searchBox.m_7933_(keyCode, scanCode, modifiers);
        }

        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        // Typed characters go to the search box only when it has focus; otherwise they fall
        // through to the screen.
        if (searchBox != null && searchBox.m_93696_()) {
            return searchBox.m_5534_(codePoint, modifiers);
        }
        return super.m_5534_(codePoint, modifiers);
    }

    @Override
    public void m_7379_() {
        // Closing returns to the previous screen without calling the callback, the same as Cancel.
        this.f_96541_.m_91152_(lastScreen);
    }
}
