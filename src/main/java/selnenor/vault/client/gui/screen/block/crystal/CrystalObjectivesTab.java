/*
 * Builds the objective-seal tab of the crystal workbench screen. It lists each
 * CrystalSealForgeRecipe the client holds for the OBJECTIVES tab as a row in a GreedBuyList, with
 * an info panel and HUD preview beside the list. Each draw rebuilds the row list from the client
 * recipes but reuses SealRow objects cached by recipe id, so a row's look is resolved only once.
 * The panel shows the hovered row, else an armed row, else the last row bought, else a general
 * help text. A row is open only when it is unlocked, affordable and fits in the inventory; buying
 * sends a craft message to the server and plays local pop effects.
 */
package selnenor.vault.client.gui.screen.block.crystal;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.helper.ObjectiveHudPreview;
import selnenor.vault.client.gui.screen.canvas.CanvasMaterialsDock;
import selnenor.vault.client.gui.screen.canvas.StationCostLines;
import selnenor.vault.client.gui.screen.greed.GreedBuyList;
import selnenor.vault.client.gui.screen.options.ui.IconLook;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.container.CrystalWorkbenchContainer;
import selnenor.vault.container.crystal.CrystalWorkbenchCraft;
import selnenor.vault.container.crystal.CrystalWorkbenchTab;
import selnenor.vault.container.spi.StationPayment;
import selnenor.vault.gear.crafting.recipe.CrystalSealForgeRecipe;
import selnenor.vault.gear.crafting.recipe.VaultForgeRecipe;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ServerboundCrystalWorkbenchActionMessage;
import selnenor.vault.util.InventoryUtil;
import selnenor.vault.util.SidedHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * Objective seals - one {@link selnenor.vault.gear.crafting.recipe.CrystalSealForgeRecipe} per seal,
 * rendered as shop rows. Clicking a row sends a craft request to the server.
 */
final class CrystalObjectivesTab implements CrystalWorkbenchCraftView {

    private static final int ROW_HEIGHT = 20;
    private static final int ROW_GAP = 1;
    /**
     * Passed unchanged to GreedBuyList as its row limit argument.
     */
    private static final int MAX_STAGGERED_ROWS = 10;
    private static final int ICON_INSET = 3;
    private static final int ICON_SLOT_Y = 1;
    private static final int TEXT_X = 25;
    private static final int TEXT_Y = 6;
    private static final int PRICE_RIGHT_PADDING = 3;
    private static final int PRICE_Y = 2;
    /**
     * Width kept free at the right of a row for the price or lock text; with TEXT_X it sets the
     * title width, so a 152-wide frame leaves 152 - 25 - 34 = 93 pixels for the title.
     */
    private static final int PRICE_ROOM = 34;
    /**
     * Factor applied to Mth.m_14031_(progress * PI) in drawContent and added to a base scale of
     * 1.0 while a pop pulse runs.
     */
    private static final float ICON_POP_SCALE = 0.40f;
    private static final float CRAFT_POP_SCALE = 1.8f;
    private static final float CRAFT_POP_RISE = 14.0f;
    private static final int PREVIEW_HINT_RGB = 0x555555;
    /**
     * One shared stack, used only as the currency icon passed to drawPrice.
     */
    private static final ItemStack ALEXANDRITE = new ItemStack(ModItems.ALEXANDRITE_GEM);

    private final CrystalWorkbenchScreen screen;
    private final GreedBuyList list;
    /**
     * Keyed by the recipe id string in insertion order; entries are added lazily by rows() and
     * never removed, so hover lookups follow the order rows were first seen.
     */
    private final Map<String, SealRow> rowsByRecipe = new LinkedHashMap<>();
    /**
     * Set only in buy, and used by shownRow as the last fallback so the panel keeps showing the
     * seal just crafted.
     */
    @Nullable
    private SealRow lastPicked;

    /**
     * The list is keyed "seals", and its arm text is what clickAgainText later returns for an
     * armed row.
     */
    CrystalObjectivesTab(CrystalWorkbenchScreen screen) {
        this.screen = screen;
        this.list = new GreedBuyList(
                screen.canvas(),
                screen.input(),
                screen.effects(),
                screen.hoverTooltips(),
                "seals",
                MAX_STAGGERED_ROWS,
                "Click again to craft"
        ).scrollbarOnlyWhenNeeded().tooltipsLeftOfCursor();
    }

    private CrystalWorkbenchContainer bench() {
        return screen.bench();
    }

    ItemStack tabIcon() {
        return new ItemStack(ModItems.CRYSTAL_SEAL_SAGE);
    }

    @Override
    public void restartEnter() {
        this.list.restartEnter(this.screen.input().now());
    }

    /**
     * Concatenates the inputs of every objective recipe, seal or not, keeping duplicates, for the
     * materials dock.
     */
    @Override
    public List<ItemStack> dockInputs() {
        List<ItemStack> inputs = new ArrayList<>();
        for (VaultForgeRecipe recipe : CrystalWorkbenchCraft.clientRecipes(CrystalWorkbenchTab.OBJECTIVES)) {
            inputs.addAll(recipe.getInputs());
        }
        return inputs;
    }

    @Override
    public CanvasMaterialsDock.Needs hoveredNeeds() {
        SealRow hovered = this.hoveredRow();

        // Without a hovered row the dock gets Needs.NONE; otherwise the row's title and its raw
        // recipe inputs.
        return hovered == null ? CanvasMaterialsDock.Needs.NONE
                : CanvasMaterialsDock.Needs.of(hovered.title(), hovered.recipe.getInputs());
    }

    @Nullable
    private SealRow hoveredRow() {
        // Rows are checked in map order, so if several report hovered the earliest cached one
        // wins.
        for (SealRow row : this.rowsByRecipe.values()) {
            if (this.screen.input().isHovered(row.id())) {
                return row;
            }
        }

        return null;
    }

    @Nullable
    private SealRow shownRow() {
        // Priority is hover, then the first armed row in map order, then lastPicked, which may
        // still be null.
        SealRow hovered = this.hoveredRow();

        if (hovered != null) {
            return hovered;
        }

        for (SealRow row : this.rowsByRecipe.values()) {
            if (this.list.isArmed(row.id())) {
                return row;
            }
        }

        return this.lastPicked;
    }

    private List<SealRow> rows() {
        List<SealRow> rows = new ArrayList<>();

        // Row order follows the order of clientRecipes; recipes that are not
        // CrystalSealForgeRecipe are skipped, so they never get a row.
        for (VaultForgeRecipe recipe : CrystalWorkbenchCraft.clientRecipes(CrystalWorkbenchTab.OBJECTIVES)) {
            if (recipe instanceof CrystalSealForgeRecipe sealRecipe) {
                // computeIfAbsent keeps one SealRow per id across frames instead of creating one
                // every draw.
                rows.add(this.rowsByRecipe.computeIfAbsent(sealRecipe.getId().toString(), key -> new SealRow(sealRecipe)));
            }
        }

        return rows;
    }

    @Override
    public void draw(long now) {
        List<SealRow> rows = this.rows();

        // The list occupies x 8, y 18, 160 wide and 124 high.
        this.list.draw(8, 18, 160, 124, rows, ROW_HEIGHT, ROW_GAP);

        if (rows.isEmpty()) {
            // x 88 is the horizontal middle of the list area (8 + 160 / 2).
            this.screen.canvas().textCentered("No seals to craft", 88, 76, 0x3F3F3F, false);
        }

        this.drawPanel(now);
    }

    private void drawPanel(long now) {
        OptionsCanvas canvas = this.screen.canvas();
        SealRow shown = this.shownRow();
        // Resolved once before the lambda so the preview callback sees the same look as the panel
        // text.
        Optional<ObjectiveSealLook> look = shown == null ? Optional.empty() : shown.look;
        List<CrystalInfoBox.Line> lines = new ArrayList<>();

        if (shown == null) {
            lines.add(new CrystalInfoBox.Text("Objective Seals", 0xFFFFFF));
            lines.add(new CrystalInfoBox.Text("A seal sets a crystal's objective. Craft one here, then put it in the " +
                    "Seal socket on the Crystal tab.", 0xAAAAAA));
        } else {
            shown.panelLines(lines);
        }

        // The callback receives the preview rectangle chosen by CrystalInfoBox; 84 and 74 are
        // passed through to it.
        CrystalInfoBox.draw(canvas, this.screen.input(), lines, (x, y, width, height) -> {
            if (look.isPresent()) {
                ObjectiveHudPreview.draw(canvas, look.get().preview(), look.get().boardSize(), x, y, width, height, now);
            } else {
                // Shifted up 4 pixels from the rectangle's center.
                canvas.textCentered("Hover a seal to preview it", x + width / 2.0F, y + height / 2.0F - 4.0F,
                        PREVIEW_HINT_RGB, false);
            }
        }, 84, 74);
    }

    @Override
    public boolean renderTooltip(PoseStack poseStack, int mouseX, int mouseY) {
        return false;
    }

    private final class SealRow implements GreedBuyList.Row {

        private final CrystalSealForgeRecipe recipe;
        private final ItemStack seal;
        private final Optional<ObjectiveSealLook> look;

        /**
         * The seal is the recipe's first display output; an empty look makes title, rgb and
         * panelLines fall back to the item name, white and a level-only line.
         */
        private SealRow(CrystalSealForgeRecipe recipe) {
            this.recipe = recipe;
            this.seal = recipe.getDisplayOutput(0);
            this.look = ObjectiveSealLook.of(this.seal.m_41720_());
        }

        @Override
        public String id() {
            // This id also keys hover, arming, shakes and the "pop:" pulse, so it must stay unique
            // per recipe.
            return "seal:" + this.recipe.getId();
        }

        private String title() {
            return this.look.map(ObjectiveSealLook::objectiveName).orElseGet(() -> this.seal.m_41786_().getString());
        }

        private int rgb() {
            return this.look.map(ObjectiveSealLook::rgb).orElse(0xFFFFFF);
        }

        private boolean unlocked() {
            CrystalWorkbenchContainer bench = CrystalObjectivesTab.this.bench();

            return this.recipe.canCraft(bench.getPlayer(), SidedHelper.getVaultLevel(bench.getPlayer()));
        }

        private int vaultLevel() {
            return SidedHelper.getVaultLevel(CrystalObjectivesTab.this.bench().getPlayer());
        }

        /**
         * Clamped at zero so any negative result from StationPayment reads as unaffordable.
         */
        private int affordableTimes() {
            CrystalWorkbenchContainer bench = CrystalObjectivesTab.this.bench();

            return Math.max(0, StationPayment.affordableTimes(bench.getPlayer(), bench, this.recipe.getInputs()));
        }

        private boolean hasRoom() {
            return InventoryUtil.roomFor(CrystalObjectivesTab.this.bench().getPlayer().m_150109_(), this.seal) >= 1;
        }

        /**
         * Sums the counts of every alexandrite input and ignores all other inputs; stacks of 3 and
         * 2 give 5.
         */
        private int alexandriteCost() {
            int cost = 0;

            for (ItemStack input : this.recipe.getInputs()) {
                if (input.m_150930_(ModItems.ALEXANDRITE_GEM)) {
                    cost += input.m_41613_();
                }
            }

            return cost;
        }

        /**
         * Checks run in order and the first failure is returned. If the vault level already
         * satisfies the recipe but it is still locked, the greed tier is named; otherwise the
         * level is.
         */
        @Nullable
        private String refusal() {
            if (!this.unlocked()) {
                return this.recipe.isUnlockedAt(this.vaultLevel())
                        ? "Unlocks at Greed Tier " + this.recipe.getUnlockGreedTier()
                        : "Unlocks at level " + this.recipe.getUnlockLevel();
            } else if (this.affordableTimes() < 1) {
                return "Not enough materials";
            } else if (!this.hasRoom()) {
                return "Your inventory is full";
            }

            return null;
        }

        @Override
        public boolean isOpen() {
            return this.refusal() == null;
        }

        @Override
        public void drawContent(GreedBuyList.Frame frame) {
            CrystalObjectivesTab tab = CrystalObjectivesTab.this;
            OptionsCanvas canvas = tab.screen.canvas();
            boolean unlocked = this.unlocked();
            boolean open = this.isOpen();

            canvas.sprite(ScreenTextures.INSET_ITEM_SLOT_BACKGROUND,
                    frame.x() + ICON_INSET, frame.y() + ICON_SLOT_Y);

            // Pulse of 280 ms keyed per row; a negative progress means no pulse is running, so the
            // scale stays 1.0.
            float popProgress = tab.screen.input().pulseProgress("pop:" + this.id(), 280L);
            float scale = popProgress >= 0.0F
                    ? 1.0F + ICON_POP_SCALE * Mth.m_14031_(popProgress * (float) Math.PI)
                    : 1.0F;

            // The +9 offsets center the icon in the slot sprite, raised by the frame's lift, and
            // the icon is drawn as unavailable whenever the row is not open.
            tab.list.drawIcon(this.seal, frame.x() + ICON_INSET + 9, frame.y() + ICON_SLOT_Y + 9 - frame.lift(), scale, 1.0F, IconLook.availableIf(open));

            float right = frame.x() + frame.width() - PRICE_RIGHT_PADDING;
            int textWidth = Math.round(frame.width() - TEXT_X - PRICE_ROOM);

            // An armed row replaces its title with the click-again prompt in dark orange.
            if (frame.armed()) {
                canvas.text(canvas.fitText(tab.list.clickAgainText(), textWidth),
                        frame.x() + TEXT_X, frame.y() + TEXT_Y, 0x6B2E00, false);
            } else {
                canvas.text(canvas.fitText(this.title(), textWidth),
                        frame.x() + TEXT_X, frame.y() + TEXT_Y,
                        open ? 0xFFFFFF : 0xB3A68A,
                        open);
            }

            // Unlocked rows show the alexandrite price, marked affordable when it can be paid at
            // least once; locked rows show only the short requirement.
            if (unlocked) {
                tab.list.drawPrice(this.alexandriteCost(), ALEXANDRITE, right, frame.y() + PRICE_Y,
                        this.affordableTimes() >= 1, frame.armed(), frame.now());
            } else {
                String lock = this.recipe.isUnlockedAt(this.vaultLevel())
                        ? "Tier " + this.recipe.getUnlockGreedTier()
                        : "Lv " + this.recipe.getUnlockLevel();

                canvas.textRight(lock, right, frame.y() + TEXT_Y, 0xB3A68A, false);
            }
        }

        @Override
        public void buy(boolean shiftHeld, GreedBuyList.Frame frame) {
            CrystalObjectivesTab tab = CrystalObjectivesTab.this;
            CrystalWorkbenchScreen screen = tab.screen;
            CrystalWorkbenchContainer bench = tab.bench();
            int room = InventoryUtil.roomFor(bench.getPlayer().m_150109_(), this.seal);
            // A plain click crafts one; shift takes the smallest of 64, inventory room and
            // affordable times, so room 10 and 3 affordable gives 3.
            int count = shiftHeld ? Math.min(64, Math.min(room, this.affordableTimes())) : 1;

            // Zero means nothing can be made or stored, so the row shakes and no message is sent.
            if (count < 1) {
                screen.effects().shake(this.id(), screen.input().now());
                return;
            }

            // Set before sending so the panel keeps this seal even after the cursor leaves the
            // row.
            tab.lastPicked = this;
            // The message carries only the recipe id and the shift flag, so the "+count" pop below
            // is the client's own figure.
            ModNetwork.sendToServer(ServerboundCrystalWorkbenchActionMessage.craftSeal(this.recipe.getId(), shiftHeld));
            screen.input().pulse("pop:" + this.id());
            screen.effects().pop("+" + count, frame.x() + 16, frame.y(), this.rgb(),
                    CRAFT_POP_SCALE, 1.0F, CRAFT_POP_RISE, 620L, screen.input().now());
            screen.popWhereItLands(this.seal);
        }

        /**
         * Shows the first refusal reason 4 pixels above the row's horizontal center; nothing is
         * shown when the row has no refusal.
         */
        @Override
        public void refuseLocked(GreedBuyList.Frame frame) {
            String reason = this.refusal();

            if (reason != null) {
                CrystalObjectivesTab.this.screen.refusePop(reason,
                        frame.x() + frame.width() / 2.0F, frame.y() - 4);
            }
        }

        @Override
        public List<Component> tooltip(boolean armed) {
            // The armed flag is not used; the tooltip is the same either way.
            List<Component> lines = new ArrayList<>();

            lines.add(new TextComponent("Craft: ").m_7220_(this.seal.m_41786_()));
            lines.addAll(this.costLines());

            return lines;
        }

        private List<Component> costLines() {
            CrystalWorkbenchContainer bench = CrystalObjectivesTab.this.bench();

            // Each input is tested alone as a one-element list, so a line shows whether that
            // single cost can be paid, not all inputs together.
            return StationCostLines.forInputs(this.recipe.getInputs(),
                    cost -> StationPayment.affordableTimes(bench.getPlayer(), bench, List.of(cost)) >= 1);
        }

        private void panelLines(List<CrystalInfoBox.Line> lines) {
            int level = this.recipe.getUnlockLevel();
            int greedTier = this.recipe.getUnlockGreedTier();
            // Each present requirement is prefixed with " · "; with both values zero the text is
            // empty.
            String levelText = (level > 0 ? " \u00B7 level " + level + "+" : "")
                    + (greedTier > 0 ? " \u00B7 Greed Tier " + greedTier + "+" : "");

            lines.add(new CrystalInfoBox.Text(this.seal.m_41786_().getString(), this.rgb()));
            // With a look, the requirement text follows the objective name and is followed by the
            // description and rewards.
            this.look.ifPresentOrElse(shown -> {
                lines.add(new CrystalInfoBox.Text(shown.objectiveName() + levelText, 0xAAAAAA));
                lines.add(new CrystalInfoBox.Gap());
                lines.add(new CrystalInfoBox.Text(shown.description(), 0xAAAAAA));
                lines.add(new CrystalInfoBox.Gap());
                lines.add(new CrystalInfoBox.Text("Rewards: " + shown.rewards(), shown.rgb()));
            }, () -> {
                if (!levelText.isEmpty()) {
                    // substring(3) drops the leading space, middle dot and space, so level 5 with
                    // no greed tier becomes "level 5+".
                    lines.add(new CrystalInfoBox.Text(levelText.substring(3), 0xAAAAAA));
                }
            });
        }
    }
}
