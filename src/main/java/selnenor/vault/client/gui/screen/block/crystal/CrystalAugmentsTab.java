/*
 * Draws the augments tab of the crystal workbench: one button per series from
 * CrystalWorkbenchAugments.craftableSeries(), a large result slot and an info panel for the
 * hovered or picked series. Clicking an open series stores it in pickedKey, selects it on the
 * container's craft locally and sends the same choice to the server; clicking a locked one shakes
 * the button and pops the gate reason instead. The result slot shows the container's craft result
 * only while that craft is on the augments tab and the picked series can be made at least once,
 * and taking it goes through the screen's vanilla-style slot click. pickedKey is the state shared
 * by the buttons, result slot, panel, dock needs and tooltips.
 */
package selnenor.vault.client.gui.screen.block.crystal;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.overlay.VaultBarOverlay;
import selnenor.vault.client.gui.screen.canvas.CanvasBigSlot;
import selnenor.vault.client.gui.screen.canvas.CanvasButtonCount;
import selnenor.vault.client.gui.screen.canvas.CanvasMaterialsDock;
import selnenor.vault.client.gui.screen.canvas.StationCostLines;
import selnenor.vault.client.gui.screen.options.ui.IconLook;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.client.gui.screen.options.ui.OptionsWidgets;
import selnenor.vault.container.CrystalWorkbenchContainer;
import selnenor.vault.container.crystal.CrystalWorkbenchAugments;
import selnenor.vault.container.crystal.CrystalWorkbenchTab;
import selnenor.vault.container.spi.StationPayment;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ServerboundCrystalWorkbenchActionMessage;
import selnenor.vault.world.theme.ThemeMobGroups;
import selnenor.vault.world.theme.ThemeSeries;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.item.ItemStack;

/**
 * Augments: one augment per theme series.
 * <p>
 * Regular series take the classic catalyst spots of {@link CrystalWorkbenchLayout}, seasonal series
 * a row of their own. Not-yet-won series show as a silhouette, series blocked by level or not
 * craftable in grey, and the quantity counter is replaced by a dash while a series is locked.
 */
final class CrystalAugmentsTab implements CrystalWorkbenchCraftView {

    /**
     * Widget id for the result slot, used for hover checks, shake, flash and the forge mark.
     */
    private static final String RESULT_ID = "augments:result";
    /**
     * Button ids are this prefix plus the series id, e.g. "aug:" followed by the id; hoveredSeries
     * strips the prefix to get the series back.
     */
    private static final String BUTTON_PREFIX = "aug:";
    // Regular series keep the classic workbench spots; seasonal series get their own row.
    private static final int[][] SEASONAL_SPOTS = {{56, 2}, {78, 2}, {100, 2}};
    /**
     * The label x is the centre of the middle seasonal spot: 78 + 20 / 2 = 88.
     */
    private static final int SEASONAL_LABEL_X = 88;
    /**
     * Pixels the "Seasonal" label sits above the seasonal row's button y.
     */
    private static final int SEASONAL_LABEL_LIFT = 10;
    private static final int SEASONAL_LABEL_RGB = 0x6A6A6A;
    private static final int COUNT_ZERO_RGB = 0x8B8B8B;
    private static final int DENSITY_BAR_RGB = 0xD9D9D9;

    private final CrystalWorkbenchScreen screen;
    private final OptionsCanvas canvas;
    private final OptionsInput input;
    private final OptionsWidgets widgets;
    /** Ambient flair scene drawn in the info box, keyed per series. */
    private final CrystalSummaryBox flair;
    /**
     * Augment items per series id, filled lazily by icon().
     */
    private final Map<String, ItemStack> icons = new HashMap<>();
    /**
     * Series id last picked on this tab, null before any pick; it is kept when the container's
     * craft selection moves elsewhere, so restartEnter can restore it.
     */
    @Nullable private String pickedKey;

    CrystalAugmentsTab(CrystalWorkbenchScreen screen) {
        this.screen = screen;
        this.canvas = screen.canvas();
        this.input = screen.input();
        this.widgets = new OptionsWidgets(this.canvas, this.input);
        this.flair = new CrystalSummaryBox(this.canvas, this.input);
    }

    /**
     * Read through the screen on each call rather than kept in a field.
     */
    private CrystalWorkbenchContainer bench() {
        return screen.bench();
    }

    private ItemStack icon(String seriesId) {
        // The series' augment item, built once per series and cached.
        return icons.computeIfAbsent(seriesId, CrystalWorkbenchAugments::result);
    }

    @Override
    public void restartEnter() {
        // Re-selects the remembered series only when the bench is back on the augments tab but its
        // craft selection still belongs to another tab; otherwise the result slot would stay empty
        // because drawResult requires the selection to be on AUGMENTS.
        if (pickedKey != null && bench().getCraft().selectedTab() != CrystalWorkbenchTab.AUGMENTS
                && bench().getTab() == CrystalWorkbenchTab.AUGMENTS) {
            select(pickedKey);
        }
    }

    @Override
    public List<ItemStack> dockInputs() {
        // The dock lists every augment cost, not just the picked one.
        return CrystalWorkbenchAugments.everyCost();
    }

    @Override
    public CanvasMaterialsDock.Needs hoveredNeeds() {
        ThemeSeries shown = hoveredSeries();
        // Hovering the result slot falls back to the picked series; with neither, the dock shows
        // no needs.
        if (shown == null && RESULT_ID.equals(input.hoverId())) shown = pickedSeries();
        return shown == null ? CanvasMaterialsDock.Needs.NONE : CanvasMaterialsDock.Needs.of(
                shown.displayName() + " Augment", CrystalWorkbenchAugments.cost(shown.id()));
    }

    @Nullable
    private ThemeSeries hoveredSeries() {
        String hovered = input.hoverId();
        // Ids without the prefix and unknown series ids both give null.
        if (hovered == null || !hovered.startsWith(BUTTON_PREFIX)) return null;
        return ThemeSeries.byId(hovered.substring(BUTTON_PREFIX.length())).orElse(null);
    }

    @Nullable
    private ThemeSeries pickedSeries() {
        return pickedKey == null ? null : ThemeSeries.byId(pickedKey).orElse(null);
    }

    /**
     * Zero for any gate other than OPEN; otherwise how many times the player and bench can pay the
     * cost, clamped so a negative result shows as zero.
     */
    private int craftable(ThemeSeries series) {
        if (CrystalWorkbenchAugments.gate(bench().getPlayer(), series.id()) != CrystalWorkbenchAugments.Gate.OPEN) return 0;
        return Math.max(0, StationPayment.affordableTimes(
                bench().getPlayer(), bench(), CrystalWorkbenchAugments.cost(series.id())));
    }

    @Override
    public void draw(long now) {
        // Split the catalogue into regular and seasonal series.
        List<ThemeSeries> regular = new ArrayList<>();
        List<ThemeSeries> seasonal = new ArrayList<>();
        for (ThemeSeries series : CrystalWorkbenchAugments.craftableSeries()) {
            (series.seasonal() ? seasonal : regular).add(series);
        }
        // Regular series take the catalyst spots; any beyond the available spots are not drawn.
        for (int index = 0; index < regular.size() && index < CrystalWorkbenchLayout.CATALYST_SPOTS.length; index++) {
            int[] spot = CrystalWorkbenchLayout.CATALYST_SPOTS[index];
            drawButton(regular.get(index), spot[0], CrystalWorkbenchLayout.buttonY(spot[1]), now);
        }
        for (int index = 0; index < seasonal.size() && index < SEASONAL_SPOTS.length; index++) {
            drawButton(seasonal.get(index), SEASONAL_SPOTS[index][0], CrystalWorkbenchLayout.buttonY(SEASONAL_SPOTS[index][1]), now);
        }
        if (!seasonal.isEmpty()) {
            // Centred over the seasonal row.
            canvas.textCentered("Seasonal", SEASONAL_LABEL_X, CrystalWorkbenchLayout.buttonY(2) - SEASONAL_LABEL_LIFT,
                    SEASONAL_LABEL_RGB, false);
        }
        drawResult(now);
        drawPanel(now);
    }

    /**
     * The look follows the gate: silhouette when not won, grey when blocked, and for open series
     * availableIf decides from whether at least one craft is affordable.
     */
    private void drawButton(ThemeSeries series, float x, float y, long now) {
        String id = BUTTON_PREFIX + series.id();
        CrystalWorkbenchAugments.Gate gate = CrystalWorkbenchAugments.gate(bench().getPlayer(), series.id());
        int count = craftable(series);
        IconLook look = switch (gate) {
            case NOT_WON -> IconLook.SILHOUETTE; // not won yet; the tooltip says how to unlock it
            case LEVEL, NOT_CRAFTABLE -> IconLook.GREYSCALE;
            case OPEN -> IconLook.availableIf(count > 0);
        };
        // Only the drawn x is shaken; the click handler and counter keep the unshaken x, so the
        // refusal pop and the count stay in place.
        float shaken = x + screen.effects().shakeOffset(id, now);
        widgets.button(id, "", shaken, y, 20, 20)
                .selected(series.id().equals(pickedKey))
                .icon(icon(series.id()), look)
                .onClick(() -> clickSeries(series, gate, x, y))
                .tooltip(() -> buttonTooltip(series, gate, count))
                .draw();
        // The counter sits one pixel below the 20-pixel button, centred at x + 10.
        float countY = y + 20 + 1;
        if (gate == CrystalWorkbenchAugments.Gate.OPEN) {
            CanvasButtonCount.draw(canvas, input, id + ":count", count, x + 10, countY);
        } else {
            canvas.textCentered("-", x + 10, countY, COUNT_ZERO_RGB, false);
        }
    }

    private void clickSeries(ThemeSeries series, CrystalWorkbenchAugments.Gate gate, float x, float y) {
        // A locked series is never selected: the button shakes and the reason pops up above its
        // centre.
        if (gate != CrystalWorkbenchAugments.Gate.OPEN) {
            screen.effects().shake(BUTTON_PREFIX + series.id(), input.now());
            screen.refusePop(gateReason(series, gate), x + 10, y - 4);
            return;
        }
        select(series.id());
    }

    private static String gateReason(ThemeSeries series, CrystalWorkbenchAugments.Gate gate) {
        return switch (gate) {
            case NOT_WON -> "Win a " + series.displayName() + " vault once";
            case LEVEL -> "Requires level " + series.minLevel();
            case NOT_CRAFTABLE -> "Can't be crafted";
            // Empty for OPEN; callers ask for a reason only when the gate is not OPEN.
            case OPEN -> "";
        };
    }

    private List<Component> buttonTooltip(ThemeSeries series, CrystalWorkbenchAugments.Gate gate, int count) {
        List<Component> lines = new ArrayList<>();
        lines.add(CrystalWorkbenchScreen.colored(series.displayName(), series.readableColor()));
        lines.add(CrystalWorkbenchScreen.colored("Tier " + series.craftTier()
                + (series.seasonal() ? " \u00b7 Seasonal" : ""), 0xAAAAAA));
        lines.add(CrystalWorkbenchScreen.colored("Biomes: ", 0xAAAAAA)
                .m_7220_(CrystalWorkbenchScreen.colored(String.join(", ", series.biomeNames()), 0xFFFFFF)));
        lines.add(TextComponent.f_131282_);
        // The cost line shows one augment piece, marked met by hasAugmentPieces on the held count.
        lines.add(StationCostLines.line(hasAugmentPieces(augmentPiecesHeld()), 1L,
                ModItems.AUGMENT_PIECE.m_41466_()));
        if (gate != CrystalWorkbenchAugments.Gate.OPEN) {
            // Seasonal series that were never won get an extra hint about their season.
            String reason = gateReason(series, gate)
                    + (gate == CrystalWorkbenchAugments.Gate.NOT_WON && series.seasonal() ? " (found during its season)" : "");
            lines.add(CrystalWorkbenchScreen.colored(reason, 0xFF5555));
        } else if (count <= 0) {
            // An open series that cannot be afforded once gets the materials warning instead of a
            // gate reason.
            lines.add(CrystalWorkbenchScreen.colored("Not enough materials", 0xFF5555));
        }
        return lines;
    }

    private long augmentPiecesHeld() {
        // Pieces are counted through the container's countForCost with a single augment piece
        // stack.
        return bench().countForCost(new ItemStack(ModItems.AUGMENT_PIECE));
    }

    private boolean hasAugmentPieces(long held) {
        // One piece is enough; the player's m_7500_ check also passes regardless of the count.
        return held >= 1 || bench().getPlayer().m_7500_();
    }

    private void select(String seriesId) {
        // The local pick is set first, then the container's craft selection is changed on this
        // side and the same selection is sent to the server.
        pickedKey = seriesId;
        bench().getCraft().select(bench().getPlayer(), CrystalWorkbenchTab.AUGMENTS, seriesId);
        ModNetwork.sendToServer(ServerboundCrystalWorkbenchActionMessage.selectRecipe(CrystalWorkbenchTab.AUGMENTS, seriesId));
        // Mark the result slot as freshly forged.
        CanvasBigSlot.forge(input, RESULT_ID, true);
    }

    private void drawResult(long now) {
        CrystalWorkbenchContainer bench = bench();
        ThemeSeries picked = pickedSeries();
        // mine means the container's craft is on the augments tab; ready means the picked series
        // is open and affordable at least once.
        boolean mine = picked != null && bench.getCraft().selectedTab() == CrystalWorkbenchTab.AUGMENTS;
        boolean ready = picked != null && craftable(picked) > 0;
        // With either false the slot shows an empty stack, even if the container still holds a
        // result.
        ItemStack shown = mine && ready ? bench.getCraftResultSlot().m_7993_() : ItemStack.f_41583_;
        // The picked series' own augment in grey, the stock no-item icon before a pick.
        CanvasBigSlot.EmptyIcon empty = picked == null
                ? CanvasBigSlot.atlasIcon(ScreenTextures.AUGMENT_NO_ITEM)
                : (canvas, x, y, size, time) -> canvas.item(icon(picked.id()), x, y, size, IconLook.GREYSCALE);
        float shake = screen.effects().shakeOffset(RESULT_ID, now);
        // picked and ready are captured as computed for this frame and passed to take() on click.
        CanvasBigSlot.draw(canvas, input, RESULT_ID, 70, 21, shake, shown, picked != null, empty)
                .onClick(() -> take(Screen.m_96638_(), picked, ready));
    }

    private void take(boolean shift, @Nullable ThemeSeries picked, boolean ready) {
        long now = input.now();
        // Without a pick the click only shakes the slot.
        if (picked == null) {
            screen.effects().shake(RESULT_ID, now);
            return;
        }
        if (!ready) {
            screen.effects().shake(RESULT_ID, now);
            CrystalWorkbenchAugments.Gate gate = CrystalWorkbenchAugments.gate(bench().getPlayer(), picked.id());
            // The gate reason wins over the materials message when both could apply.
            String reason = gate != CrystalWorkbenchAugments.Gate.OPEN ? gateReason(picked, gate) : "Not enough materials";
            screen.refusePop(reason, 88, 17);
            return;
        }
        // Shift state is passed through so shift-click moves the result as a vanilla slot would,
        // followed by a flash on the slot.
        screen.clickSlotLikeVanilla(bench().getCraftResultSlot(), shift);
        screen.effects().flash(RESULT_ID, now);
    }

    /**
     * The info panel for the hovered series, else the picked one, with the series' flair scene.
     */
    private void drawPanel(long now) {
        ThemeSeries series = hoveredSeries();
        if (series == null) series = pickedSeries();
        List<CrystalInfoBox.Line> lines = new ArrayList<>();
        // With nothing hovered or picked the panel shows only the intro text and no flair scene.
        if (series == null) {
            lines.add(new CrystalInfoBox.Text("Augments", 0xFFFFFF));
            lines.add(new CrystalInfoBox.Text("One augment per theme. Pick one to see its biomes, mobs and perk", 0xAAAAAA));
            CrystalInfoBox.draw(canvas, input, lines, null);
            return;
        }
        // Effectively final copy so the tooltip and flair lambdas below can capture it.
        ThemeSeries shown = series;
        lines.add(new CrystalInfoBox.Text(shown.displayName() + " Augment", shown.readableColor()));
        lines.add(new CrystalInfoBox.Text("Tier " + shown.craftTier()
                + (shown.minLevel() > 0 ? " \u00b7 level " + shown.minLevel() + "+" : "")
                + (shown.seasonal() ? " \u00b7 seasonal" : ""), 0xAAAAAA));
        lines.add(new CrystalInfoBox.Gap());
        // Mob bars: a full bar is the theme with the most; group bars take the series colour.
        Optional<ThemeMobGroups.SeriesMobs> mobs = ThemeMobGroups.of(shown.id(), VaultBarOverlay.vaultLevel);
        // Mob data is looked up at VaultBarOverlay.vaultLevel; when absent the bars and the gap
        // after them are skipped.
        if (mobs.isPresent()) {
            ThemeMobGroups.SeriesMobs seriesMobs = mobs.get();
            // The density bar uses the series' total mob value in a fixed light colour; its
            // tooltip rounds the per-room total, e.g. 7.6 becomes "About 8".
            lines.add(new CrystalInfoBox.Bar(shown.id() + ":density", null, "Mobs", seriesMobs.totalValue(), DENSITY_BAR_RGB,
                    () -> List.of(
                            CrystalWorkbenchScreen.colored("Mobs in " + shown.displayName(), shown.readableColor()),
                            CrystalWorkbenchScreen.colored("About " + Math.round(seriesMobs.totalPerRoom())
                                    + " per room at your level, if every spawner fires", 0xAAAAAA),
                            CrystalWorkbenchScreen.colored("Full bar = the theme with the most", 0x555555))));
            // One bar per mob group in the series colour, each with its own tooltip.
            for (ThemeMobGroups.GroupStock stock : seriesMobs.groups()) {
                lines.add(new CrystalInfoBox.Bar(shown.id() + ":" + stock.group().name(), stock.group().icon(),
                        stock.group().displayName(), stock.value(), shown.readableColor(), () -> groupTooltip(shown, stock)));
            }
            lines.add(new CrystalInfoBox.Gap());
        }
        // No perk line when the perk is empty or the literal "None".
        if (!shown.perk().isEmpty() && !"None".equals(shown.perk())) {
            lines.add(new CrystalInfoBox.Text("Perk: " + shown.perk(), shown.readableColor()));
        }
        lines.add(new CrystalInfoBox.Text("Biomes: " + String.join(", ", shown.biomeNames()), 0xAAAAAA));
        long pieces = augmentPiecesHeld();
        boolean enough = hasAugmentPieces(pieces);
        lines.add(new CrystalInfoBox.Gap());
        // Shows a tick or cross with the held count, e.g. "✔ 1 Augment Piece (3)" when three are
        // held.
        lines.add(new CrystalInfoBox.Text((enough ? "\u2714 " : "\u274c ") + "1 Augment Piece (" + pieces + ")",
                enough ? 0x55FF55 : 0xFF5555));
        // The flair scene for the shown series fills the box's region.
        CrystalInfoBox.draw(canvas, input, lines, (x, y, width, height) ->
                flair.drawFlairScene(x, y, width, height, shown.id(), now));
    }

    private static List<Component> groupTooltip(ThemeSeries series, ThemeMobGroups.GroupStock stock) {
        List<Component> lines = new ArrayList<>();
        lines.add(new TextComponent(
                stock.group().displayName() + " in " + series.displayName()));
        // The families line is left out when the group lists none.
        if (!stock.families().isEmpty()) {
            lines.add(CrystalWorkbenchScreen.colored(String.join(", ", stock.families()), 0xFFFFFF));
        }
        lines.add(CrystalWorkbenchScreen.colored("About " + Math.round(stock.perRoom()) + " per room at your level", 0xAAAAAA));
        lines.add(CrystalWorkbenchScreen.colored("Full bar = the theme with the most", 0x555555));
        return lines;
    }

    @Override
    public boolean renderTooltip(PoseStack poseStack, int mouseX, int mouseY) {
        // Only the result slot is handled here; any other hover returns false.
        if (!RESULT_ID.equals(input.hoverId())) return false;
        ThemeSeries picked = pickedSeries();
        // Before a pick, a plain hint tooltip explains how to use the slot.
        if (picked == null) {
            screen.renderComponentTooltipLines(poseStack, List.of(
                    new TextComponent("Result"),
                    CrystalWorkbenchScreen.colored("Pick a theme, then take its augment from here", 0xAAAAAA)), mouseX, mouseY);
            return true;
        }
        List<Component> extra = new ArrayList<>();
        extra.add(TextComponent.f_131282_);
        // The hint depends only on affordability, not on whether the craft selection is on this
        // tab.
        if (craftable(picked) > 0) {
            extra.add(CrystalWorkbenchScreen.colored("Take it to craft. Shift-click: into your inventory", 0xFFFF55));
        } else {
            extra.add(CrystalWorkbenchScreen.colored("Not enough materials", 0xFF5555));
        }
        // The tooltip is that of the series' augment item, with the hint lines appended.
        screen.renderItemTooltip(poseStack, icon(picked.id()), extra, mouseX, mouseY);
        return true;
    }

}
