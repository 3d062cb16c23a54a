/*
 * Shows a searchable grid of item slots that the player ticks and unticks. The ticks live in a
 * private copy of the chosen ids, which goes to the page's apply callback only when Done is
 * pressed; Cancel just closes the subview. The two factories differ only in texts, scroll key, the
 * target category used by tooltips, and the callback that stores the result. Each edit to the
 * filter drops the cached results, and the next rows call searches again. The grid's column count,
 * row height and slots all come from that one result list.
 */
package selnenor.vault.client.gui.screen.options.page;

import selnenor.vault.VaultMod;
import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.button.VaultButtonTint;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.overlay.pickupnotifier.PickupCategories;
import selnenor.vault.client.gui.screen.options.OptionsMenu;
import selnenor.vault.client.gui.screen.options.row.CustomRow;
import selnenor.vault.client.gui.screen.options.row.HintRow;
import selnenor.vault.client.gui.screen.options.row.OptionsRow;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.client.gui.screen.options.ui.OptionsTextField;
import selnenor.vault.client.gui.screen.options.ui.OptionsWidgets;
import selnenor.vault.init.ModTextureAtlases;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * A sub-view for choosing which items are tracked: counted, or sorted into a category. Until the
 * player types, the grid shows the items they have already tracked instead of every item.
 */
public final class ItemPickerPage implements OptionsPage {

    private static final TextureAtlasRegion CHECK = TextureAtlasRegion.of(ModTextureAtlases.QUESTS, VaultMod.id("gui/quests/check"));

    /** The most items a search shows. */
    private static final int MAX_RESULTS = 270;

    /**
     * Pixel margin around the grid; each slot is 18 pixels square.
     */
    private static final int GRID_PADDING = 4;
    /**
     * Size of the check mark before the click bump enlarges it.
     */
    private static final int CHECK_SIZE = 11;

    private final String title;
    private final String hint;
    private final String scrollKey;
    @Nullable
    private final PickupCategories.Category target;
    /**
     * Receives the page's selected set when Done is pressed.
     */
    private final Consumer<Set<ResourceLocation>> apply;

    /** Everything ticked, committed on Done. */
    private final Set<ResourceLocation> selected;
    /**
     * Any edit makes results null, so the next results() call searches again.
     */
    private final OptionsTextField filter = new OptionsTextField("", 40, text -> this.results = null);
    @Nullable
    private List<ResourceLocation> results;

    private ItemPickerPage(String title, String hint, String scrollKey, @Nullable PickupCategories.Category target,
                           Set<ResourceLocation> selected, Consumer<Set<ResourceLocation>> apply) {
        this.title = title;
        this.hint = hint;
        this.scrollKey = scrollKey;
        this.target = target;
        // Copied so ticks stay local until Done.
        this.selected = new LinkedHashSet<>(selected);
        this.apply = apply;
    }

    /** A picker for the items whose pickups are counted. */
    public static ItemPickerPage forCounters() {
        PickupCategories categories = PickupCategories.get();
        // The categories instance fetched here is the one whose setCountedItems receives the
        // result on Done.
        return new ItemPickerPage("Pickups > Count Items",
                "Click items to count them. Green means counted. Type to find items from any mod.",
                "pickups:picker:counters", null, categories.counters().keySet(), categories::setCountedItems);
    }

    public static ItemPickerPage forCategory(PickupCategories.Category category) {
        // Unlike the counter picker, this one looks up PickupCategories.get() again when Done is
        // pressed.
        return new ItemPickerPage("Pickups > Add Items",
                "Click items to put them in this category. An item lives in one category, so adding it here moves it. Type to find items from any mod.",
                "pickups:picker:" + category.id(), category, new LinkedHashSet<>(category.items()),
                items -> PickupCategories.get().setItems(category, items));
    }

    @Override
    public String title() {
        return this.title;
    }

    @Override
    public String scrollKey() {
        return this.scrollKey;
    }

    @Override
    public List<OptionsRow> rows(OptionsMenu menu) {
        List<ResourceLocation> items = results();
        // Columns that fit after both side paddings at 18 pixels each, never fewer than one. For a
        // row width of 200, (200 - 8) / 18 gives 10.
        int perRow = Math.max(1, (menu.rowWidth() - GRID_PADDING * 2) / 18);
        // Ceiling division: 23 items over 10 columns gives 3 rows. An empty list still reserves
        // one row, which holds the "Nothing matches." text.
        int gridRows = Math.max(1, (items.size() + perRow - 1) / perRow);

        List<OptionsRow> rows = new ArrayList<>();
        rows.add(new CustomRow(this::drawFilterRow));
        rows.add(new HintRow(this.hint));
        // Height is the grid plus GRID_PADDING; drawGrid puts half of that padding above the first
        // row.
        rows.add(new CustomRow(gridRows * 18 + GRID_PADDING, (rowMenu, x, y, width, height) ->
                drawGrid(rowMenu, items, perRow, x, y)));
        rows.add(new CustomRow(this::drawButtonsRow));
        return rows;
    }

    private List<ResourceLocation> results() {
        if (this.results == null) {
            // The needle is trimmed and lowercased once, and names are lowercased before matching,
            // so name matching ignores case.
            this.results = search(this.filter.value().trim().toLowerCase(Locale.ROOT));
        }
        return this.results;
    }

    /**
     * With an empty needle, gathers the current ticks plus every item already in a category or
     * counted. Otherwise it scans the whole item registry. In both cases ids not in the registry
     * are dropped, and the rest are sorted by lowercased name and cut to MAX_RESULTS.
     */
    private List<ResourceLocation> search(String needle) {
        // Using a set drops ids that come from several sources.
        Set<ResourceLocation> found = new LinkedHashSet<>();
        if (needle.isEmpty()) {
            // Nothing typed yet: show what has been tracked, instead of a grid of every item.
            PickupCategories categories = PickupCategories.get();
            // Unsaved ticks are included so they stay visible once the filter is cleared.
            found.addAll(this.selected);
            categories.categories().forEach(category -> found.addAll(category.items()));
            found.addAll(categories.counters().keySet());
        } else {
            // Match the item's name or its registry id, so a mod id finds that mod's items.
            for (Item item : ForgeRegistries.ITEMS) {
                ResourceLocation id = item.getRegistryName();
                // Registry entries without an id are skipped.
                if (id != null && (lowerCaseName(item).contains(needle) || id.toString().contains(needle))) {
                    found.add(id);
                }
            }
        }
        // The limit is applied after sorting, so a broad search keeps the first 270 names in
        // alphabetical order.
        return found.stream()
                .filter(ForgeRegistries.ITEMS::containsKey)
                .sorted(Comparator.comparing(id -> lowerCaseName(ForgeRegistries.ITEMS.getValue(id))))
                .limit(MAX_RESULTS).toList();
    }

    private static String lowerCaseName(Item item) {
        // Uses the same PickupsPage.nameOf text that the slot tooltip shows, so the sort order
        // matches the names the player sees.
        return PickupsPage.nameOf(item.getRegistryName()).toLowerCase(Locale.ROOT);
    }

    private void drawFilterRow(OptionsMenu menu, float x, float y, float width, int height) {
        menu.canvas().text("Find", x + 5, y + 7, 0xFFFFFF, true);
        // Clicking the field gives keyboard focus to the filter.
        menu.widgets().textField("picker:filter", this.filter, "Item name...",
                x + 34, y + 3, width - 40, 15, () -> menu.focusTextField(this.filter));
    }

    private void drawGrid(OptionsMenu menu, List<ResourceLocation> items, int perRow, float x, float y) {
        OptionsCanvas canvas = menu.canvas();
        OptionsInput input = menu.input();
        if (items.isEmpty()) {
            canvas.text("Nothing matches.", x + 6, y + 6, 0x3F3F3F, false);
            return;
        }
        for (int index = 0; index < items.size(); index++) {
            ResourceLocation itemId = items.get(index);
            // The column is index % perRow and the row is index / perRow. With 10 columns, index
            // 23 is column 3, row 2: 54 pixels right and 36 down, plus padding.
            float slotX = x + GRID_PADDING + index % perRow * 18;
            float slotY = y + (GRID_PADDING / 2f) + index / perRow * 18;
            // Off-screen slots are skipped along with their hit area, so only visible slots take
            // clicks.
            if (!canvas.isVisible(slotX, slotY, 18, 18)) {
                continue;
            }

            // This key ties together the slot's hover state and its pulse animation.
            String slotId = "pick:" + itemId;
            canvas.sprite(ScreenTextures.INSET_ITEM_SLOT_BACKGROUND, slotX, slotY);
            canvas.item(PickupsPage.stackOf(itemId), slotX + 1, slotY + 1, 16);

            if (this.selected.contains(itemId)) {
                // A 170 ms pulse; a negative progress gives no growth, so the check stays at its
                // normal size.
                float pop = input.pulseProgress(slotId, 170L);
                float grow = pop >= 0 ? Easing.BUMP.calc(pop) : 0;
                canvas.fill(slotX + 1, slotY + 1, 16, 16, 0x3CDC5A, 0.35f);
                // The growth is taken off the position and added twice to the size, so the check
                // grows evenly around the same centre.
                canvas.sprite(CHECK, slotX + 6 - grow, slotY + 6 - grow, CHECK_SIZE + grow * 2, CHECK_SIZE + grow * 2);
            }
            if (input.isHovered(slotId)) {
                canvas.fill(slotX + 1, slotY + 1, 16, 16, 0xFFFFFF, 0.3f);
            }
            input.hit(canvas, slotId, slotX, slotY, 18, 18)
                    .onClick(() -> {
                        OptionsWidgets.playClick();
                        // A click ticks or un-ticks the item; what it means on Done depends on the page.
                        if (!this.selected.remove(itemId)) {
                            this.selected.add(itemId);
                        }
                        input.pulse(slotId);
                    })
                    .tooltip(() -> slotTooltip(itemId));
        }
    }

    private List<Component> slotTooltip(ResourceLocation itemId) {
        List<Component> lines = new ArrayList<>();
        lines.add(new TextComponent(PickupsPage.nameOf(itemId)));
        PickupCategories.Category owner = PickupCategories.get().categoryOf(itemId);
        // The note appears only in a category picker, and only for an item owned by another
        // category, since adding it here would move it.
        if (this.target != null && owner != null && owner != this.target) {
            lines.add(new TextComponent("Now in " + owner.name()).m_130940_(ChatFormatting.GRAY));
        }
        return lines;
    }

    private void drawButtonsRow(OptionsMenu menu, float x, float y, float width, int height) {
        menu.widgets().button("picker:done", "Done (" + this.selected.size() + ")", x + 4, y + 1, 80, 20)
                .tint(VaultButtonTint.CONFIRM)
                .onClick(() -> {
                    // The page's own set is passed, and the subview closes right after.
                    this.apply.accept(this.selected);
                    menu.closeSubview();
                })
                .draw();
        menu.widgets().button("picker:cancel", "Cancel", x + 88, y + 1, 60, 20)
                .onClick(menu::closeSubview)
                .draw();
    }
}
