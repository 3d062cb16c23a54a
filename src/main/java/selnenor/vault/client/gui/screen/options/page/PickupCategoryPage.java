/*
 * Builds the editor rows for one category: a hand-drawn name field, the show and pop toggles, a
 * name-colour mode cycle, a colour picker, an item grid and an action row. The entries read and
 * write the Category directly through method references and lambdas, so each change lands on the
 * category as soon as it is made. pickedColour is shared by the mode cycle and the picker, so
 * switching back to a custom colour restores the last one picked. rows computes the grid size and
 * whether the picker row appears from the category's state at the time it is called. Clicking a
 * slot removes that item. Deleting the category also closes the subview, and both actions show a
 * toast that carries the undo.
 */
package selnenor.vault.client.gui.screen.options.page;

import selnenor.vault.client.gui.button.VaultButtonTint;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.overlay.pickupnotifier.PickupCategories;
import selnenor.vault.client.gui.screen.options.OptionsMenu;
import selnenor.vault.client.gui.screen.options.OptionsMenuTab;
import selnenor.vault.client.gui.screen.options.entry.ColourEntry;
import selnenor.vault.client.gui.screen.options.entry.CycleEntry;
import selnenor.vault.client.gui.screen.options.entry.ToggleEntry;
import selnenor.vault.client.gui.screen.options.row.CustomRow;
import selnenor.vault.client.gui.screen.options.row.EntryRow;
import selnenor.vault.client.gui.screen.options.row.OptionsRow;
import selnenor.vault.client.gui.screen.options.row.SectionRow;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.client.gui.screen.options.ui.OptionsTextField;
import selnenor.vault.client.gui.screen.options.ui.OptionsWidgets;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;

/**
 * The editor for one {@link PickupCategories.Category}, opened as a subview of
 * the {@link PickupsPage Pickups tab}: its name, the colour item names get in
 * the feed, and the items of the category, shown as a grid of slots that each
 * drop their item from the category when clicked. Adding items opens the item
 * picker; deleting the category returns to the tab.
 */
public final class PickupCategoryPage implements OptionsPage
{
    /**
     * The side of one grid cell in pixels. Each item icon is drawn at 16 pixels with a 1-pixel
     * inset, which leaves room for the slot background.
     */
    static final int SLOT_SIZE = 18;
    
    private static final int NAME_MAX_LENGTH = 32;
    /**
     * Used three ways: as the left margin of the grid, counted twice when working out how many
     * slots fit a row, and as the extra height of the grid row. Half of it offsets the grid from
     * the top.
     */
    private static final int GRID_PADDING = 4;
    
    /**
     * The fallback name colour when the category has neither a colour of its own nor a default
     * colour.
     */
    private static final int WHITE = 0xFFFFFF;
    
    private final PickupCategories.Category category;
    private final OptionsTextField nameField;
    private final ToggleEntry shownEntry;
    private final ToggleEntry starredEntry;
    private final CycleEntry<Boolean> colourModeEntry;
    private final ColourEntry colourEntry;
    
    /**
     * The colour the picker was last left on, so flipping a category from the
     * item's own colour to a custom one lands on the last custom colour.
     */
    private int pickedColour;
    
    /**
     * Every entry is built once per page instance, and each one binds its getter and setter to
     * this category object.
     */
    public PickupCategoryPage(PickupCategories.Category category)
    {
        this.category = category;
        // Each edit goes straight to category::setName. The field holds at most NAME_MAX_LENGTH
        // (32) characters.
        this.nameField = new OptionsTextField(category.name(), NAME_MAX_LENGTH, category::setName);
        this.shownEntry = new ToggleEntry("category_shown", OptionsMenuTab.PICKUPS, "Category", "Show in the Feed",
                "Pickups of these items show in the feed.",
                category::isShown, category::setShown, category.isShown());
        this.starredEntry = new ToggleEntry("category_starred", OptionsMenuTab.PICKUPS, "Category", "Pop When Picked Up",
                "These pickups show bigger in the feed and pop in.",
                category::isStarred, category::setStarred, category.isStarred());
        
        // The category's own default name colour, if it has one; otherwise white.
        Integer defaultColour = category.defaultNameColour();
        // The seed order is the current colour, then the category default, then white. For
        // example, a category with no name colour and a default of 0xFFAA00 starts the picker at
        // 0xFFAA00.
        this.pickedColour = category.nameColour() != null ? category.nameColour()
                : defaultColour != null ? defaultColour : WHITE;
        // The cycle's Boolean is true while a name colour is set. The setter's parameter, named
        // own, stores pickedColour when it is true and null when it is false, and null means each
        // item keeps its own colour.
        this.colourModeEntry = new CycleEntry<>("category_colour_mode", OptionsMenuTab.PICKUPS, "Category", "Name Colour",
                "The colour item names of this category get in the feed. Item's Own keeps each item's colour, like gold for unique gear.",
                List.of(CycleEntry.Choice.of(false, "Item's Own"), CycleEntry.Choice.of(true, "Pick a Colour")),
                () -> category.nameColour() != null,
                own -> category.setNameColour(own ? pickedColour : null),
                defaultColour != null);
        this.colourEntry = new ColourEntry("category_colour", OptionsMenuTab.PICKUPS, "Category", "Colour",
                "Colour of the item names of this category in the feed.",
                () -> category.nameColour() != null ? category.nameColour() : this.pickedColour,
                rgb -> {
                    // pickedColour is updated before the category is written, so a later switch to
                    // Item's Own and back reapplies this rgb.
                    this.pickedColour = rgb;
                    category.setNameColour(rgb);
                }, defaultColour != null ? defaultColour : WHITE);
        // The picker row is only shown while the category has a custom colour. rows checks isShown
        // before adding it.
        this.colourEntry.shownWhen(() -> category.nameColour() != null);
    }
    
    @Override
    public String title()
    {
        // The name is read on every call, so the breadcrumb follows renames.
        return "Pickups > " + this.category.name();
    }
    
    @Override
    public String scrollKey()
    {
        // Keyed by the category id, not its name, so renaming the category does not change the
        // key.
        return "pickups:category:" + this.category.id();
    }
    
    @Override
    public List<OptionsRow> rows(OptionsMenu menu)
    {
        List<OptionsRow> rows = new ArrayList<>();
        rows.add(new CustomRow(this::drawNameRow));
        rows.add(new EntryRow(this.shownEntry));
        rows.add(new EntryRow(this.starredEntry));
        rows.add(new EntryRow(this.colourModeEntry));
        if (this.colourEntry.isShown())
        {
            rows.add(new EntryRow(this.colourEntry));
        }
        
        // The list is fetched once here. Both the section count and the grid lambda use this same
        // reference.
        List<ResourceLocation> items = this.category.items();
        rows.add(new SectionRow("Items (" + items.size() + ")"));
        // As many slots per grid row as fit the pane width.
        int perRow = Math.max(1, (menu.rowWidth() - 2 * GRID_PADDING) / SLOT_SIZE);
        // Ceiling division. For example, 23 items at 10 per row need 3 rows, so the row height is
        // 3 * 18 + 4 = 58. An empty list still gets one row, which holds the empty message.
        int gridRows = Math.max(1, (items.size() + perRow - 1) / perRow);
        rows.add(new CustomRow(gridRows * SLOT_SIZE + GRID_PADDING,
                (m, x, y, width, virtualY) -> this.drawItemGrid(m, items, perRow, x, y)));
        rows.add(new CustomRow(this::drawButtonsRow));
        return rows;
    }
    
    /**
     * The name field, drawn directly since it is a text field rather than an
     * option entry.
     */
    private void drawNameRow(OptionsMenu menu, float x, float y, float paneWidth, int virtualY)
    {
        OptionsCanvas canvas = menu.canvas();
        canvas.text("Name", x + 5F, y + 7F, WHITE, true);
        // The field is at most 150 pixels wide and shrinks with the pane. It is right-aligned 4
        // pixels from the pane's edge.
        float fieldWidth = Math.min(150F, paneWidth - 60F);
        menu.widgets().textField("category:name", this.nameField, "Category name",
                x + paneWidth - 4F - fieldWidth, y + 3F, fieldWidth, 15F,
                () -> menu.focusTextField(this.nameField));
    }
    
    private void drawItemGrid(OptionsMenu menu, List<ResourceLocation> items, int perRow, float x, float y)
    {
        OptionsCanvas canvas = menu.canvas();
        OptionsInput input = menu.input();
        // With no items, nothing gets a hit area, and only the hint text is drawn.
        if (items.isEmpty())
        {
            canvas.text("No items yet. Add some below.", x + GRID_PADDING, y + 6F,
                    0x3F3F3F, false);
            return;
        }
        for (int i = 0; i < items.size(); i++)
        {
            ResourceLocation itemId = items.get(i);
            // Slot i goes in column i % perRow and row i / perRow. For example, i = 12 with perRow
            // = 10 is column 2, row 1, so sx = x + 4 + 36 and sy = y + 2 + 18.
            float sx = x + GRID_PADDING + (i % perRow) * SLOT_SIZE;
            float sy = y + GRID_PADDING / 2F + (i / perRow) * SLOT_SIZE;
            // A slot that is not visible is skipped before its hit area is registered, so it takes
            // no hover or clicks.
            if (!canvas.isVisible(sx, sy, SLOT_SIZE, SLOT_SIZE))
            {
                continue;
            }
            // Hover and click state are keyed by the item id, not by the slot index.
            String wid = "slot:" + itemId;
            canvas.sprite(ScreenTextures.INSET_ITEM_SLOT_BACKGROUND, sx, sy);
            canvas.item(PickupsPage.stackOf(itemId), sx + 1F, sy + 1F, 16F);
            if (input.isHovered(wid))
            {
                // The hovered slot gets a translucent red wash and an x, which mark the click as a
                // removal.
                canvas.fill(sx + 1F, sy + 1F, 16F, 16F, 0xFF3C3C, 0.35F);
                canvas.text("x", sx + 6F, sy + 5F, WHITE, true);
            }
            // The name is resolved once and captured by both the click and the tooltip lambdas.
            String name = PickupsPage.nameOf(itemId);
            input.hit(canvas, wid, sx, sy, SLOT_SIZE, SLOT_SIZE)
                    .onClick(() -> {
                        OptionsWidgets.playClick();
                        // removeItem returns the undo action, and the toast is given that action.
                        Runnable undo = PickupCategories.get().removeItem(this.category, itemId);
                        menu.showToast("Removed " + name + ".", undo);
                    })
                    .tooltip(() -> List.of(new TextComponent(name),
                            new TextComponent("Click to take it out of " + this.category.name())
                                    .m_130940_(ChatFormatting.GRAY)));
        }
    }
    
    private void drawButtonsRow(OptionsMenu menu, float x, float y, float paneWidth, int virtualY)
    {
        menu.widgets().button("category:add", "Add Items...",
                x + 4F, y + 1F, 90F, 20F)
                .onClick(() -> menu.openSubview(ItemPickerPage.forCategory(this.category)))
                .draw();
        // Built-in categories get only the Add button.
        if (!this.category.isBuiltIn())
        {
            menu.widgets().button("category:delete", "Delete Category",
                    x + 98F, y + 1F, 96F, 20F)
                    .tint(VaultButtonTint.DANGER)
                    .onClick(() -> {
                        // The category is removed first, then the subview closes, then the toast
                        // shows. The toast reads the name from the category object it still holds.
                        Runnable undo = PickupCategories.get().removeCategory(this.category);
                        menu.closeSubview();
                        menu.showToast("Deleted " + this.category.name() + ".", undo);
                    })
                    .draw();
        }
    }
}
