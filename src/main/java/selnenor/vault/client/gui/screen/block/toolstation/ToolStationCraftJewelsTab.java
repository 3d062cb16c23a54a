/*
 * Turns the client's cached jewel-crafting recipes into a divided GreedBuyList, one section per
 * recipe group. Each draw, sections() rebuilds the grouping, but it reuses the JewelRow objects
 * kept in rowsByRecipe under the recipe id, so each row's state carries over between frames. A row
 * reads its recipe's first display output once, for its icon, its suffix title and its tooltip. It
 * checks cost and inventory room through the screen's station. A buy sends a craft message to the
 * server and plays local effects; the tab does not change the inventory itself. hoveredNeeds and
 * tabIcon read rowsByRecipe only, so before the first draw they see no rows.
 */
package selnenor.vault.client.gui.screen.block.toolstation;

import selnenor.vault.client.data.ClientForgeRecipesData;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.screen.canvas.CanvasMaterialsDock;
import selnenor.vault.client.gui.screen.greed.GreedBuyList;
import selnenor.vault.client.gui.screen.options.ui.IconLook;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.config.recipe.ForgeRecipeType;
import selnenor.vault.container.ToolStationContainer;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.crafting.recipe.JewelCraftingRecipe;
import selnenor.vault.gear.crafting.recipe.VaultForgeRecipe;
import selnenor.vault.gear.data.GearDataCache;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.item.tool.LeanJewels;
import selnenor.vault.network.message.ServerboundToolStationActionMessage;
import selnenor.vault.util.InventoryUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * The jewel crafting tab: the jewel-crafting recipes offered as a {@link GreedBuyList}, grouped by
 * recipe group, one jewel per click and as many as possible on a shift-click.
 *
 * <p>The rows are cached per recipe id, so their state persists across redraws.
 */
final class ToolStationCraftJewelsTab {
    /**
     * Row layout sizes passed to drawDividedSections; the row cap goes to the GreedBuyList
     * constructor.
     */
    private static final int ROW_HEIGHT = 20;
    private static final int ROW_GAP = 1;
    private static final int DIVIDER_HEIGHT = 5;
    private static final int MAX_STAGGERED_ROWS = 12;

    /**
     * Icon and text offsets, measured from a row frame's top-left corner; text starts at x 26,
     * right of the icon slot drawn at x 3.
     */
    private static final float ICON_INSET = 3.0F;

    private static final float ICON_SLOT_Y = 1.0F;
    private static final float TEXT_X = 26.0F;
    private static final float TEXT_Y = 6.0F;
    private static final float COST_RIGHT_PADDING = 6.0F;
    private static final float COST_GAP = 6.0F;

    /** How much the icon grows at the peak of the pop after a craft. */
    private static final float POP_SCALE = 0.4F;

    /** Orange for a jewel that carries no color components. */
    private static final int FALLBACK_JEWEL_RGB = 0xFFAA00;

    /** The tab icon while there are no jewel recipes. */
    private static final ItemStack PLAIN_JEWEL = new ItemStack(ModItems.JEWEL);

    private final ToolStationScreen screen;
    private final GreedBuyList list;
    /**
     * Insertion-ordered, so tabIcon's findFirst returns the row created first, on the first draw
     * that ran.
     */
    private final Map<String, JewelRow> rowsByRecipe = new LinkedHashMap<>();

    ToolStationCraftJewelsTab(ToolStationScreen screen) {
        this.screen = screen;
        list = new GreedBuyList(screen.canvas(), screen.input(), screen.effects(), screen.hoverTooltips(),
                "jewels", MAX_STAGGERED_ROWS, "Click again to craft");
    }

    /** Every jewel recipe's inputs, flattened into one list. */
    List<ItemStack> everyRecipeInput() {
        List<ItemStack> allInputs = new ArrayList<>();

        // Every JEWEL_CRAFTING recipe is included, even one sections() skips for not being a
        // JewelCraftingRecipe. Repeated inputs are kept, so an item used by two recipes appears
        // twice.
        for (VaultForgeRecipe recipe : ClientForgeRecipesData.getRecipes(List.of(ForgeRecipeType.JEWEL_CRAFTING))) {
            allInputs.addAll(recipe.getInputs());
        }

        return allInputs;
    }

    CanvasMaterialsDock.Needs hoveredNeeds() {
        // The first hovered row wins; with no hovered row, or no rows yet, the result is NONE.
        for (JewelRow row : rowsByRecipe.values()) {
            if (screen.input().isHovered(row.id())) {
                return CanvasMaterialsDock.Needs.of(row.title, row.recipe.getInputs());
            }
        }

        return CanvasMaterialsDock.Needs.NONE;
    }

    ItemStack tabIcon() {
        return rowsByRecipe.values().stream().findFirst().<ItemStack>map(row -> row.displayStack).orElse(PLAIN_JEWEL);
    }

    void restartEnter(long now) {
        list.restartEnter(now);
    }

    void draw(long now) {
        List<GreedBuyList.Section> sections = sections();
        // The bounds are fixed canvas coordinates: the list spans 168 by 120 from (8, 18).
        list.drawDividedSections(8.0F, 18.0F, 168.0F, 120.0F,
                sections, ROW_HEIGHT, ROW_GAP, DIVIDER_HEIGHT);

        // An empty result covers both no recipes at all and recipes that are all of another class.
        if (sections.isEmpty()) {
            screen.canvas().textCentered("No jewels to craft", 92.0F, 68.0F, 0x3F3F3F, false);
        }
    }

    /**
     * Rebuilds the grouped order from the recipe cache each call, while the row objects persist
     * per recipe id.
     */
    private List<GreedBuyList.Section> sections() {
        // Groups keep the order in which the recipe list first names them, and each group keeps
        // its rows in recipe order.
        Map<String, List<JewelRow>> sectionRows = new LinkedHashMap<>();

        for (VaultForgeRecipe recipe : ClientForgeRecipesData.getRecipes(List.of(ForgeRecipeType.JEWEL_CRAFTING))) {
            if (!(recipe instanceof JewelCraftingRecipe jewelRecipe)) {
                continue;
            }

            // The row is built once per id, so its icon, affix and title stay as they were read on
            // first sight.
            JewelRow row = rowsByRecipe.computeIfAbsent(jewelRecipe.getId().toString(), key -> new JewelRow(jewelRecipe));
            sectionRows.computeIfAbsent(jewelRecipe.getGroup(), group -> new ArrayList<>()).add(row);
        }

        List<GreedBuyList.Section> sections = new ArrayList<>();
        sectionRows.forEach((group, rows) -> sections.add(new GreedBuyList.Section(group, rows)));
        return sections;
    }

    /** The jewel's color components; orange for one that carries none. */
    static int[] jewelColors(ItemStack jewel) {
        var gear = GearDataCache.of(jewel);
        List<Integer> components = gear.getJewelColorComponents();

        // Always yields at least one entry, which lets buy() read index 0 without a length check.
        if (components == null || components.isEmpty()) {
            return new int[]{FALLBACK_JEWEL_RGB};
        }

        // Drops the top byte, so 0xFF12AB34 becomes 0x12AB34.
        return components.stream().mapToInt(rgb -> rgb & 0xFFFFFF).toArray();
    }

    /**
     * A jewel's first suffix, or null when it has none.
     */
    @Nullable
    private static VaultGearModifier<?> onlyAffix(ItemStack jewel) {
        var data = VaultGearData.read(jewel);
        List<VaultGearModifier<?>> suffixes = data.getModifiers(VaultGearModifier.AffixType.SUFFIX);
        return suffixes.isEmpty() ? null : suffixes.get(0);
    }

    /**
     * The affix's display line as a suffix; the modifier name is the fallback for an affix that
     * cannot render.
     */
    static <T> MutableComponent affixLine(VaultGearModifier<T> affix) {
        var display = affix.getAttribute().getReader()
                .getDisplay(affix, VaultGearModifier.AffixType.SUFFIX);
        // getDisplay can return null, and the code checks for it; the name fallback keeps the
        // title from being null.
        return display != null ? display : new TextComponent(affix.getAttribute().getReader().getModifierName());
    }

    /**
     * The affix's legendary range in pouches, when it has one and both ends can be displayed.
     */
    private static <T> List<Component> legendaryLine(VaultGearModifier<T> affix) {
        return LeanJewels.legendaryRange(affix).map(range -> {
            var min = affix.getAttribute().getReader().getValueDisplay(range.min());
            var max = affix.getAttribute().getReader().getValueDisplay(range.max());

            List<Component> lines = List.<Component>of();

            // If either end has no display, the line is left out and no half-empty range is shown.
            if (min != null && max != null) {
                lines = List.of(ToolStationScreen.colored("Legendary in pouches: "
                        + min.getString() + " to " + max.getString(), 0xAAAAAA));
            }

            return lines;
        }).orElse(List.of());
    }

    /** One jewel recipe as a row: the affix gives the title, the recipe size the cost. */
    private final class JewelRow implements GreedBuyList.Row {
        private final JewelCraftingRecipe recipe;
        private final ItemStack displayStack;
        @Nullable
        private final VaultGearModifier<?> affix;
        private final String title;

        private JewelRow(JewelCraftingRecipe recipe) {
            this.recipe = recipe;
            this.displayStack = recipe.getDisplayOutput(0);
            this.affix = onlyAffix(displayStack);
            // A jewel with no suffix gets its title from a string read off the recipe's jewel
            // attribute instead.
            this.title = affix == null ? recipe.getJewelAttribute().m_135815_() : affixLine(affix).getString();
        }

        @Override
        public String id() {
            return "jewel:" + recipe.getId();
        }

        private boolean affordable() {
            // affordableTimes counts how many times the station can pay the inputs; one full set
            // is enough.
            return screen.station().affordableTimes(recipe.getInputs()) >= 1;
        }

        @Override
        public boolean isOpen() {
            // A row is open only if it is affordable and the result still fits in the inventory;
            // otherwise it is greyed out.
            return affordable() && screen.hasRoomFor(displayStack);
        }

        @Override
        public void drawContent(GreedBuyList.Frame frame) {
            OptionsCanvas canvas = screen.canvas();
            boolean open = isOpen();

            canvas.sprite(ScreenTextures.INSET_ITEM_SLOT_BACKGROUND,
                    frame.x() + ICON_INSET, frame.y() + ICON_SLOT_Y);

            // The icon pops briefly after a craft.
            float popProgress = screen.input().pulseProgress("pop:" + id(), 280L);
            // The pulse lasts 280 ms. A negative progress means none is running, which keeps the
            // scale at 1.
            float popFactor = popProgress >= 0.0F ? 1.0F + POP_SCALE * Mth.m_14031_(popProgress * (float) Math.PI) : 1.0F;

            // The 9-unit offset centers the icon in its slot, and frame.lift() raises it with the
            // row.
            list.drawIcon(displayStack, frame.x() + ICON_INSET + 9.0F, frame.y() + ICON_SLOT_Y + 9.0F - frame.lift(),
                    popFactor, 1.0F, open ? IconLook.NORMAL : IconLook.GREYSCALE);

            String cost = String.valueOf(recipe.getSize());
            float costRight = frame.x() + frame.width() - COST_RIGHT_PADDING;
            // The title gets the space between TEXT_X and the cost. For example, with frame x 8
            // and width 168, costRight is 170; a cost 6 wide leaves 170 - 6 - 6 - 8 - 26 = 124.
            int textWidth = Math.round(costRight - canvas.textWidth(cost) - COST_GAP - frame.x() - TEXT_X);

            // An armed row swaps its title for the click-again prompt, in the same fitted width.
            if (frame.armed()) {
                canvas.text(canvas.fitText(list.clickAgainText(), textWidth), frame.x() + TEXT_X, frame.y() + TEXT_Y,
                        0x6B2E00, false);
            } else {
                canvas.text(canvas.fitText(title, textWidth), frame.x() + TEXT_X, frame.y() + TEXT_Y,
                        open ? 0xFFFFFF : 0xB3A68A, open);
            }

            canvas.textRight(cost, costRight, frame.y() + TEXT_Y, open ? 0xFFB359 : 0xB3A68A, open);
        }

        @Override
        public void buy(boolean shiftHeld, GreedBuyList.Frame frame) {
            ToolStationScreen screen = ToolStationCraftJewelsTab.this.screen;
            ToolStationContainer station = screen.station();
            int room = InventoryUtil.roomFor(station.getPlayer().m_150109_(), displayStack);
            // A plain click is always 1. A shift-click is capped by 64, by inventory room and by
            // affordable times: room 40 and 100 affordable give 40, while room 0 gives 0 and a
            // shake.
            int count = shiftHeld ? Math.min(64, Math.min(room, station.affordableTimes(recipe.getInputs()))) : 1;

            if (count < 1) {
                // Nothing can be crafted: shake the row instead.
                screen.effects().shake(id(), screen.input().now());
                return;
            }

            // The message carries only the recipe id and the shift flag, so count here only feeds
            // the popup below.
            ModNetwork.sendToServer(ServerboundToolStationActionMessage.craftJewel(recipe.getId(), shiftHeld));

            // Pop the icon and show the crafted count in the jewel's first color.
            screen.input().pulse("pop:" + id());
            // jewelColors never returns an empty array, so colors[0] always exists.
            int[] colors = ToolStationCraftJewelsTab.jewelColors(displayStack);

            screen.effects().pop("+" + count, frame.x() + 16.0F, frame.y(),
                    colors[0], 1.8F, 1.0F, 14.0F, 620L, screen.input().now());
            screen.popWhereItLands(displayStack);
        }

        @Override
        public void refuseLocked(GreedBuyList.Frame frame) {
            // Nothing to do; the tooltip says why the row is locked.
        }

        @Override
        public List<Component> tooltip(boolean armed) {
            ToolStationScreen screen = ToolStationCraftJewelsTab.this.screen;
            List<Component> lines = new ArrayList<>();

            // Tooltip order: result, affix, size, costs, legendary range, then a status line.
            lines.add(new TextComponent("Craft: ").m_7220_(displayStack.m_41786_()));

            if (affix != null) {
                lines.add(affixLine(affix));
            }

            lines.add(new TextComponent("Size: ").m_7220_(ToolStationScreen.colored(
                    String.valueOf(recipe.getSize()), 0xB0C0FA)));

            lines.addAll(screen.costLines(recipe.getInputs()));

            if (affix != null) {
                lines.addAll(legendaryLine(affix));
            }

            // A closed row gives its reason: it reports missing materials first, and reports a
            // full inventory only when the cost can be paid.
            if (!isOpen()) {
                lines.add(ToolStationScreen.colored(
                        affordable() ? "Your inventory is full" : "Not enough materials", 0xFF5555));
            } else if (armed) {
                lines.add(ToolStationScreen.colored("Click again to craft, shift: as many as you can", 0xFFE58A));
            } else {
                lines.add(ToolStationScreen.colored("Click to pick it, click again to craft", 0xAAAAAA));
            }

            return lines;
        }
    }

    /**
     * The given colors with white appended at the end.
     */
    static int[] withWhite(int[] jewelColors) {
        // Copies the colors and adds white last: {0x12AB34} becomes {0x12AB34, 0xFFFFFF}, and an
        // empty array becomes just {0xFFFFFF}.
        int[] colors = new int[jewelColors.length + 1];
        System.arraycopy(jewelColors, 0, colors, 0, jewelColors.length);
        colors[jewelColors.length] = 0xFFFFFF;
        return colors;
    }
}
