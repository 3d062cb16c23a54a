/*
 * Builds the Pickups tab rows in a fixed order: preview, Feed, What Shows Up, Counters, Look and
 * Share. The constructor keeps only the option entries of the PICKUPS tab. FEED_ENTRY_IDS splits
 * that list between Feed and Look, and hasChanges and resetAll cover only those entries. Category,
 * counter and setup rows read PickupCategories.get() when they draw and call its setters on click.
 * Removals and imports return undo actions, which are passed to the menu's toasts. stackOf and
 * nameOf are static so PickupCategoryPage can use them too, and nameOf caches item names in a
 * static map for the life of the class.
 */
package selnenor.vault.client.gui.screen.options.page;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.VaultMod;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.overlay.pickupnotifier.PickupCategories;
import selnenor.vault.client.gui.screen.options.OptionsIcons;
import selnenor.vault.client.gui.screen.options.OptionsMenu;
import selnenor.vault.client.gui.screen.options.OptionsMenuTab;
import selnenor.vault.client.gui.screen.options.entry.OptionEntry;
import selnenor.vault.client.gui.screen.options.preview.PickupFeedPreview;
import selnenor.vault.client.gui.screen.options.row.CustomRow;
import selnenor.vault.client.gui.screen.options.row.EntryRow;
import selnenor.vault.client.gui.screen.options.row.HintRow;
import selnenor.vault.client.gui.screen.options.row.OptionsRow;
import selnenor.vault.client.gui.screen.options.row.PreviewRow;
import selnenor.vault.client.gui.screen.options.row.SectionRow;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.client.gui.screen.options.ui.OptionsWidgets;
import selnenor.vault.init.ModOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The Pickups tab: a {@link PickupFeedPreview preview} of the pickup feed, the
 * feed's own entries, the categories with their star and show toggles and
 * subviews, the counted items and the copy-paste setup row.
 */
public final class PickupsPage implements SearchablePage, ResettablePage
{
    /**
     * The fixed height given to the feed preview row.
     */
    private static final int PREVIEW_HEIGHT = 76;
    
    /** The feed's own entry ids, shown above "What Shows Up". */
    private static final Set<String> FEED_ENTRY_IDS = Set.of("pickup_feed_shown", "pickup_respect_rarity");
    
    /**
     * The needle matches in both directions. For example, "pin" is found inside "pinned", and
     * "loot tables" contains "loot".
     */
    private static final List<String> SEARCH_WORDS = List.of("pickup", "feed", "notifier", "counter", "pinned",
            "item", "loot", "category", "preset", "group", "rarity");
    
    /** Shorter searches do not bring up the Pickups tab. */
    private static final int MIN_SEARCH_LENGTH = 3;
    
    /** How much bigger the star and the counts grow when they pop. */
    private static final float STAR_POP_SCALE = 0.35F;
    
    /** Item names by item id, each looked up once. */
    private static final Map<ResourceLocation, String> ITEM_NAMES = new HashMap<>();
    
    /**
     * Filled once in the constructor and never changed afterwards.
     */
    private final List<OptionEntry> pickupEntries;
    /**
     * One preview per page instance. Its draw method is handed to the preview row.
     */
    private final PickupFeedPreview preview = new PickupFeedPreview();
    
    public PickupsPage(List<OptionEntry> allEntries)
    {
        this.pickupEntries = allEntries.stream()
                .filter(entry -> entry.tab() == OptionsMenuTab.PICKUPS)
                .toList();
    }
    
    @Override
    public OptionsMenuTab tab()
    {
        return OptionsMenuTab.PICKUPS;
    }
    
    @Override
    public String title()
    {
        return OptionsMenuTab.PICKUPS.displayName();
    }
    
    @Override
    public String scrollKey()
    {
        return "tab:" + OptionsMenuTab.PICKUPS.name();
    }
    
    @Override
    public boolean hasChanges()
    {
        // Only option entries count here. Categories and counters changed through PickupCategories
        // do not make this true.
        return this.pickupEntries.stream().anyMatch(OptionEntry::isChanged);
    }
    
    @Override
    public Runnable resetAll()
    {
        // The undo action comes from EntriesTabPage.resetEntries and is handed back unchanged.
        return EntriesTabPage.resetEntries(this.pickupEntries);
    }
    
    @Override
    @SuppressWarnings("resource")
    public List<OptionsRow> searchRows(OptionsMenu menu, String needle)
    {
        // Needles shorter than 3 characters never match. For example, "it" is rejected even though
        // "item" contains it, while "feeds" matches because it contains "feed". The needle is
        // compared as given.
        boolean asksForPickups = needle.length() >= MIN_SEARCH_LENGTH && SEARCH_WORDS.stream()
                .anyMatch(word -> word.contains(needle) || needle.contains(word));
        if (!asksForPickups)
        {
            return List.of();
        }
        // A match adds a single row holding a jump button, at most 150 pixels wide, that switches
        // the menu to this tab.
        return List.of(new CustomRow((m, x, y, paneWidth, virtualY) -> m.widgets()
                .button("goto:pickups", "Open the Pickups Tab", x + 4F, y + 1F,
                        Math.min(150F, paneWidth - 8F), 20F)
                .onClick(() -> m.selectTab(OptionsMenuTab.PICKUPS))
                .draw()));
    }
    
    @Override
    public List<OptionsRow> rows(OptionsMenu menu)
    {
        // The category and counter lists are read while the rows are built, so the number of rows
        // is fixed until rows is called again.
        PickupCategories categories = PickupCategories.get();
        List<OptionsRow> rows = new ArrayList<>();
        rows.add(new PreviewRow(PREVIEW_HEIGHT, this.preview::draw));
        
        rows.add(new SectionRow("Feed"));
        // Feed entries keep the order they have in pickupEntries.
        this.pickupEntries.stream()
                .filter(entry -> FEED_ENTRY_IDS.contains(entry.id()))
                .forEach(entry -> rows.add(new EntryRow(entry)));
        
        rows.add(new SectionRow("What Shows Up"));
        rows.add(new HintRow("An item shows when its category is on. Star a category to make its pickups pop. Open a category to give its names a colour."));
        for (PickupCategories.Category category : categories.categories())
        {
            rows.add(new CustomRow((m, x, y, paneWidth, virtualY) ->
                    PickupsPage.drawCategoryRow(m, category, x, y, paneWidth)));
        }
        // A null category stands for Everything Else, which always comes after the real
        // categories.
        rows.add(new CustomRow((m, x, y, paneWidth, virtualY) ->
                PickupsPage.drawCategoryRow(m, null, x, y, paneWidth)));
        // The category is created when the button is clicked, and addCategory returns the object
        // that the new subview edits.
        rows.add(new CustomRow((m, x, y, paneWidth, virtualY) -> m.widgets()
                .button("pickup:newCategory", "+ New Category",
                        x + 4F, y + 1F, 96F, 20F)
                .onClick(() -> m.openSubview(new PickupCategoryPage(PickupCategories.get().addCategory("New Category"))))
                .draw()));
        
        rows.add(new SectionRow("Counters"));
        rows.add(new HintRow("Counts every pickup of these items, across all worlds, and keeps them at the top of the feed instead of in it."));
        // Each row captures only the item id. drawCounterRow looks up the current count every time
        // it draws.
        for (Map.Entry<ResourceLocation, Long> counter : categories.counters().entrySet())
        {
            rows.add(new CustomRow((m, x, y, paneWidth, virtualY) ->
                    PickupsPage.drawCounterRow(m, counter.getKey(), x, y, paneWidth)));
        }
        rows.add(new CustomRow((m, x, y, paneWidth, virtualY) -> m.widgets()
                .button("pickup:addCounter", "+ Count an Item",
                        x + 4F, y + 1F, 96F, 20F)
                .onClick(() -> m.openSubview(ItemPickerPage.forCounters()))
                .draw()));
        
        rows.add(new SectionRow("Look"));
        // Look gets every pickup entry that is not in FEED_ENTRY_IDS, so each entry shows up
        // exactly once across the two sections.
        this.pickupEntries.stream()
                .filter(entry -> !FEED_ENTRY_IDS.contains(entry.id()))
                .forEach(entry -> rows.add(new EntryRow(entry)));
        
        rows.add(new SectionRow("Share"));
        rows.add(new CustomRow(PickupsPage::drawShareRow));
        return rows;
    }
    
    /**
     * The item behind an id, or an empty stack when the registry has no such
     * item.
     */
    public static ItemStack stackOf(ResourceLocation itemId)
    {
        // An id that the registry cannot resolve yields an empty stack instead of null.
        Item item = ForgeRegistries.ITEMS.getValue(itemId);
        return item == null ? ItemStack.f_41583_ : new ItemStack(item);
    }
    
    /**
     * An item's name, or the item id when the item cannot be looked up.
     */
    public static String nameOf(ResourceLocation itemId)
    {
        // Only the first call for an id does the lookup. A fallback id string is cached the same
        // way as a real name.
        return ITEM_NAMES.computeIfAbsent(itemId, PickupsPage::lookUpName);
    }
    
    private static String lookUpName(ResourceLocation itemId)
    {
        ItemStack stack = stackOf(itemId);
        // An item that does not resolve is shown by its id string.
        if (stack.m_41619_())
        {
            return itemId.toString();
        }
        try
        {
            // A RuntimeException while reading the name is caught below and falls back to the id.
            return stack.m_41786_().getString();
        }
        catch (RuntimeException exception)
        {
            // A broken item name is cosmetic, the row still works with the id.
            VaultMod.LOGGER.warn("Could not get the name of {} for the pickup settings, showing its id", itemId, exception);
            return itemId.toString();
        }
    }
    
    /**
     * One category (or the built-in Everything Else, for which pass null): an
     * icon, a name, a star toggle and a show toggle. Clicking a category's row
     * opens its editing subview; a click on the star only toggles the star.
     */
    private static void drawCategoryRow(OptionsMenu menu, PickupCategories.Category category, float x, float y, float paneWidth)
    {
        OptionsCanvas canvas = menu.canvas();
        OptionsInput input = menu.input();
        PickupCategories categories = PickupCategories.get();
        // Everything Else uses the fixed id "else", which builds its row, control and star widget
        // keys.
        String id = category != null ? category.id() : "else";
        String rowId = "row:cat:" + id;
        String toggleId = "ctl:cat:" + id;
        String starId = "star:cat:" + id;
        
        // The row counts as hovered while any of its three hit areas is, so hovering the star or
        // the toggle keeps the row highlighted.
        boolean rowHovered = input.isHovered(rowId) || input.isHovered(toggleId) || input.isHovered(starId);
        EntryRow.drawHover(menu, "cat:" + id, rowHovered, x, y, paneWidth);
        // shown and starred are read once per draw. The click lambdas capture them, so a click
        // writes the opposite of the state that was drawn.
        boolean shown = category != null ? category.isShown() : categories.isEverythingElseShown();
        boolean starred = category != null ? category.isStarred() : categories.isEverythingElseStarred();
        
        // The icon: the category's icon item, or the Everything Else sprite.
        if (category != null)
        {
            canvas.item(PickupsPage.stackOf(category.icon()), x + 4F, y + 3F, 16F);
        }
        else
        {
            canvas.sprite(OptionsIcons.PICKUP_EVERYTHING_ELSE, x + 4F, y + 3F, 16F, 16F);
        }
        
        // The name is fitted to paneWidth - 100. Since it starts at x + 24, it ends by paneWidth -
        // 76 at most, which keeps it clear of the ">" at paneWidth - 64.
        String name = canvas.fitText(category != null ? category.name() : "Everything Else", Math.round(paneWidth) - 100);
        // A hidden category's name is grey, whatever its name colour.
        Integer nameColour = category != null ? category.nameColour() : null;
        // A hidden row is drawn in 0xD0D0D0. A shown row uses the category's colour or white, and
        // Everything Else always gets white when shown.
        int nameColor = !shown ? 0xD0D0D0
                : nameColour != null ? nameColour : 0xFFFFFF;
        canvas.text(name, x + 24F, y + 7F, nameColor, true);
        if (category != null)
        {
            // The item count is drawn right after the fitted name, measured by its text width.
            canvas.text(" (" + category.items().size() + ")", x + 24F + canvas.textWidth(name), y + 7F,
                    0xE0E0E0, false);
            if (rowHovered)
            {
                canvas.text(">", x + paneWidth - 64F, y + 7F, 0xFFFFA0, true);
            }
        }
        // The hit area covers the full row, 21 pixels tall. Everything Else gets a null click, so
        // it opens no subview and only shows its tooltip.
        input.hit(canvas, rowId, x, y, paneWidth, 21F)
                .onClick(category == null ? null : () -> {
                    OptionsWidgets.playClick();
                    menu.openSubview(new PickupCategoryPage(category));
                })
                .tooltip(() -> category != null
                        ? List.of(new TextComponent(category.name()),
                                new TextComponent(category.items().size() + " items. Click to see and change them.")
                                        .m_130940_(ChatFormatting.GRAY))
                        : List.of(new TextComponent("Everything Else"),
                                new TextComponent("Every item that is in none of the categories above: vanilla items, soul shards, coins...")
                                        .m_130940_(ChatFormatting.GRAY)));
        
        // The star pops when it is clicked.
        float starX = x + paneWidth - 50F;
        float starY = y + 3F;
        // The pulse key "star:" + id is separate from the star's hit key "star:cat:" + id. The
        // click below pulses the same key it reads here.
        float starPop = input.pulseProgress("star:" + id, 170L);
        PoseStack pose = canvas.pose();
        pose.m_85836_();
        // Scaling only happens while the progress is non-negative. The factor is 1 + 0.35 times
        // the Easing.BUMP value, so a bump of 1 gives 1.35.
        if (starPop >= 0F)
        {
            float scale = 1F + STAR_POP_SCALE * Easing.BUMP.calc(starPop);
            // The pose calls use the star's centre (starX + 8, starY + 8), the scale, then the
            // negated centre, so the pop grows around the middle of the 16-pixel sprite.
            pose.m_85837_(starX + 8F, starY + 8F, 0D);
            pose.m_85841_(scale, scale, 1F);
            pose.m_85837_(-(starX + 8F), -(starY + 8F), 0D);
        }
        // Stars that are off are dimmed until hovered.
        canvas.pushOpacity(starred || input.isHovered(starId) ? 1F : 0.6F);
        canvas.sprite(starred ? OptionsIcons.PICKUP_STAR : OptionsIcons.PICKUP_STAR_OFF,
                starX, starY, 16F, 16F);
        canvas.popOpacity();
        // The hit area below is registered after the pose is restored, so it stays the unscaled
        // 16x16 square even during a pop.
        pose.m_85849_();
        // A click flips the star on the category, or the Everything Else flag when category is
        // null, then starts the pop pulse.
        input.hit(canvas, starId, starX, starY, 16F, 16F)
                .onClick(() -> {
                    OptionsWidgets.playClick();
                    if (category != null)
                    {
                        category.setStarred(!starred);
                    }
                    else
                    {
                        categories.setEverythingElseStarred(!starred);
                    }
                    input.pulse("star:" + id);
                })
                .tooltip(() -> List.of(new TextComponent(starred ? "Pops when picked up" : "Normal pickup"),
                        new TextComponent(PickupsPage.starHint()).m_130940_(ChatFormatting.GRAY)));
        
        // The toggle sits 22 pixels from the right edge. A click flips the captured shown value
        // and pulses the toggle's value key.
        menu.widgets().toggle(toggleId, shown, x + paneWidth - 4F - 18F, y + 6F)
                .rowHovered(rowHovered)
                .onClick(() -> {
                    if (category != null)
                    {
                        category.setShown(!shown);
                    }
                    else
                    {
                        categories.setEverythingElseShown(!shown);
                    }
                    input.pulse(OptionsWidgets.valueKey(toggleId));
                })
                .tooltip(() -> List.of(new TextComponent(shown ? "Shown in the feed" : "Hidden from the feed")))
                .draw();
    }
    
    /**
     * The tooltip hint of a star, naming the rarity upgrade only when the
     * rarity styling option is on.
     */
    private static String starHint()
    {
        // The option is read each time the tooltip is built, so the hint follows the current
        // rarity setting.
        return ModOptions.PICKUP_NOTIFIER.getValue().shouldRespectRarity()
                ? "Starred categories always show at least as Rare: bigger, with a pop and a glint, for drops you never want to miss."
                : "Starred categories show bigger in the feed and pop in, for drops you never want to miss.";
    }
    
    /**
     * One counted item: its icon, its name, the running total, a reset to 0 and
     * an x to stop counting it.
     */
    private static void drawCounterRow(OptionsMenu menu, ResourceLocation itemId, float x, float y, float paneWidth)
    {
        OptionsCanvas canvas = menu.canvas();
        OptionsInput input = menu.input();
        PickupCategories categories = PickupCategories.get();
        // This one id is the hover prefix, the row key for drawHover, and the pulse key that the
        // reset click sets off.
        String id = "counter:" + itemId;
        String rowId = "row:" + id;
        String resetId = "reset:" + id;
        String removeId = "remove:" + id;
        
        boolean rowHovered = input.isHovered(rowId) || input.isHovered(resetId) || input.isHovered(removeId);
        EntryRow.drawHover(menu, id, rowHovered, x, y, paneWidth);
        canvas.item(PickupsPage.stackOf(itemId), x + 4F, y + 3F, 16F);
        String name = PickupsPage.nameOf(itemId);
        canvas.text(canvas.fitText(name, Math.round(paneWidth) - 110),
                x + 24F, y + 7F, 0xFFFFFF, true);
        
        // The running total, which pops when it is reset.
        long count = categories.counters().getOrDefault(itemId, 0L);
        String countText = String.valueOf(count);
        // The count is centred on paneWidth - 48. For example, text 12 pixels wide starts at x +
        // paneWidth - 54.
        float countX = x + paneWidth - 26F - 22F - canvas.textWidth(countText) / 2F;
        // Reuses STAR_POP_SCALE, so a reset count pops by the same amount as a star, over the 180L
        // span given here.
        float pop = input.pulseProgress(id, 180L);
        PoseStack pose = canvas.pose();
        pose.m_85836_();
        if (pop >= 0F)
        {
            float scale = 1F + STAR_POP_SCALE * Easing.BUMP.calc(pop);
            // The pop centres on the middle of the text horizontally and on y + 11 vertically.
            float centerX = countX + canvas.textWidth(countText) / 2F;
            pose.m_85837_(centerX, y + 11F, 0D);
            pose.m_85841_(scale, scale, 1F);
            pose.m_85837_(-centerX, -(y + 11F), 0D);
        }
        canvas.text(countText, countX, y + 7F, 0xFFFF55, true);
        pose.m_85849_();
        // The tooltip reads the count again when it is built, instead of using the count captured
        // for drawing.
        input.hit(canvas, rowId, x, y, paneWidth, 21F)
                .tooltip(() -> List.of(new TextComponent(name),
                        new TextComponent("Picked up " + categories.counters().getOrDefault(itemId, 0L)
                                + " times, across all worlds.").m_130940_(ChatFormatting.GRAY)));
        
        // Reset the count to zero.
        canvas.sprite(input.isHovered(resetId) ? ScreenTextures.CYCLE_HIGHLIGHT : ScreenTextures.CYCLE,
                x + paneWidth - 30F, y + 6F, 10F, 10F);
        // The hit square is 12x12 around the 10x10 icon, one pixel larger on each side.
        input.hit(canvas, resetId, x + paneWidth - 31F, y + 5F, 12F, 12F)
                .onClick(() -> {
                    OptionsWidgets.playClick();
                    // The count is reset before the pulse on id, so the popping number is the new
                    // value.
                    categories.resetCount(itemId);
                    input.pulse(id);
                })
                .tooltip(() -> List.of(new TextComponent("Reset the count to 0")));
        
        // Stop counting: an x that turns red when hovered.
        canvas.text("x", x + paneWidth - 13F, y + 7F,
                input.isHovered(removeId) ? 0xFF5555 : 0xE0E0E0, true);
        // stopCounting returns the undo action, which goes to the toast together with the name
        // resolved above.
        input.hit(canvas, removeId, x + paneWidth - 16F, y + 4F, 11F, 14F)
                .onClick(() -> {
                    OptionsWidgets.playClick();
                    Runnable undo = categories.stopCounting(itemId);
                    menu.showToast("Stopped counting " + name + ".", undo);
                })
                .tooltip(() -> List.of(new TextComponent("Stop counting this item"),
                        new TextComponent("It shows in the feed again.").m_130940_(ChatFormatting.GRAY)));
    }
    
    private static void drawShareRow(OptionsMenu menu, float x, float y, float paneWidth, int virtualY)
    {
        PickupCategories categories = PickupCategories.get();
        menu.widgets().button("pickup:copy", "Copy Setup",
                x + 4F, y + 1F, 80F, 20F)
                .onClick(() -> {
                    // The text from exportSetup is passed to the client object reached through
                    // Minecraft. The toast gets null, so it offers no undo.
                    Minecraft.m_91087_().f_91068_.m_90911_(categories.exportSetup());
                    menu.showToast("Copied. Paste Setup on another machine brings it over.", null);
                })
                .tooltip(() -> PickupsPage.shareTooltip("Copy Setup",
                        "Copies your categories and counted items, to paste on another machine or share with a friend."))
                .draw();
        menu.widgets().button("pickup:paste", "Paste Setup",
                x + 88F, y + 1F, 80F, 20F)
                .onClick(() -> {
                    // The client's text goes to importSetup. A null undo is read as nothing
                    // imported, and that choice picks the toast message.
                    Runnable undo = categories.importSetup(Minecraft.m_91087_().f_91068_.m_90876_());
                    menu.showToast(undo == null
                            ? "The clipboard holds no pickup setup."
                            : "Pasted: your categories and counted items were replaced.", undo);
                })
                .tooltip(() -> PickupsPage.shareTooltip("Paste Setup",
                        "Replaces your categories and counted items with a copied setup. Your counts stay. You can undo it."))
                .draw();
    }
    
    /** The title and paragraph of a share button's tooltip. */
    private static List<Component> shareTooltip(String title, String text)
    {
        // Both share buttons use this format: the title as the first line, then the text in gray.
        return List.of(new TextComponent(title), new TextComponent(text).m_130940_(ChatFormatting.GRAY));
    }
}
