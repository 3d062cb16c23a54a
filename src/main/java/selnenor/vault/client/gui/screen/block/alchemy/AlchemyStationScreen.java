/*
 * Client screen for the alchemy station, drawing a potion slot, its effect slots and a scrolling
 * effect list each frame from the container's potion and player. The only screen-side state is
 * selectedSlot; the shake, flash, pulse and pop effects are keyed by string ids and kept by the
 * effects and input helpers. Clicking an effect slot selects it. Clicking a list row calls place,
 * which sends ServerboundAlchemyStationSlotMessage with the selected slot and that effect.
 * Right-clicking a slot sends the same message with a null effect to empty it. Every read of the
 * selection goes through selectedSlot(), which snaps an out-of-range value back into the open
 * slots.
 */
package selnenor.vault.client.gui.screen.block.alchemy;

import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.screen.canvas.CanvasBigSlot;
import selnenor.vault.client.gui.screen.canvas.CanvasClickTwice;
import selnenor.vault.client.gui.screen.canvas.CanvasContainerScreen;
import selnenor.vault.client.gui.screen.canvas.CanvasStationFrame;
import selnenor.vault.client.gui.screen.greed.GreedBuyList;
import selnenor.vault.client.gui.screen.options.ui.IconLook;
import selnenor.vault.client.gui.screen.options.ui.OptionsWidgets;
import selnenor.vault.config.AlchemyTableConfig;
import selnenor.vault.config.PotionConfig;
import selnenor.vault.container.AlchemyTableContainer;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.item.bottle.BottleItem;
import selnenor.vault.item.bottle.PotionEffect;
import selnenor.vault.item.bottle.PotionEffectDisplay;
import selnenor.vault.item.bottle.PotionRolls;
import selnenor.vault.item.bottle.PotionTiers;
import selnenor.vault.network.message.alchemy.ServerboundAlchemyStationSlotMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The alchemy station: on the left the potion, its tier and charges, its effect slots and the detail of
 * the selected slot; on the right the list of every configured effect. Pick a slot, then an effect, and
 * the effect goes into that slot. Effects that are not unlocked yet are still listed, but cannot be
 * placed.
 */
@OnlyIn(Dist.CLIENT)
public class AlchemyStationScreen extends CanvasContainerScreen<AlchemyTableContainer> {

    private static final int WINDOW_WIDTH = 176;
    private static final int WINDOW_HEIGHT = 240;
    private static final int PANEL_GAP = 4;
    private static final int PANEL_WIDTH = 160;
    /**
     * Equals WINDOW_WIDTH plus PANEL_GAP (176 + 4), so the effect panel starts just right of the
     * window with a 4-pixel gap.
     */
    private static final int PANEL_X = 180;

    private static final int TEXT_X = 8;
    private static final int TITLE_Y = 7;
    private static final int TIER_Y = 22;
    private static final int CHARGES_Y = 34;

    private static final int BIG_SLOT_X = 70;
    private static final int BIG_SLOT_Y = 21;
    private static final int SLOT_SIZE = 18;
    /**
     * SLOT_SIZE plus a 2-pixel gap; slotX uses the literal 18 and 2 for the same spacing, so the
     * two must change together.
     */
    private static final int SLOT_PITCH = 20;

    private static final int SLOTS_CENTER_X = 88;
    private static final int SLOTS_Y = 62;

    /** How wide the selected slot's box gets drawn around it, to each side. */
    private static final int SELECTED_FRAME_GROWTH = 2;

    private static final int DETAIL_Y = 88;
    private static final int DETAIL_WIDTH = 160;
    private static final int DETAIL_LINE_HEIGHT = 10;

    private static final int INVENTORY_LABEL_Y = 147;

    private static final int LIST_INSET_X = 7;
    private static final int LIST_Y = 19;
    /**
     * Works out to 160 - 7 * 2 = 146, the list inset by LIST_INSET_X on both sides of the panel.
     */
    private static final int LIST_WIDTH = PANEL_WIDTH - LIST_INSET_X * 2;
    private static final int LIST_HEIGHT = 214;
    private static final int ROW_HEIGHT = 30;
    private static final int ROW_GAP = 1;
    /**
     * Passed to GreedBuyList along with the other row settings in the constructor.
     */
    private static final int ROW_MAX_STAGGERED = 8;

    private static final int ROW_ICON_INSET = 5;
    private static final int ROW_ICON_SLOT_Y = 6;
    private static final int ROW_TEXT_X = 28;
    private static final int ROW_TITLE_Y = 6;
    private static final int ROW_SUBTITLE_Y = 17;
    private static final int ROW_RIGHT_PADDING = 6;
    private static final int ROW_TRAILING_GAP = 4;

    private static final int TITLE_RGB = 0x3F3F3F;
    private static final int WHITE_RGB = 0xFFFFFF;
    private static final int GRAY_RGB = 0xAAAAAA;
    private static final int DARK_GRAY_RGB = 0x555555;
    /** The "locked" red, shared by a slot you have not unlocked yet and a list row you cannot buy. */
    private static final int RED_RGB = 0xFF5555;
    /**
     * Tooltip colour for the replace hint once a row is armed; unarmed rows use GRAY_RGB.
     */
    private static final int ARMED_HINT_RGB = 0xFFE58A;

    private static final long SLOT_POP_MS = 300L;
    /**
     * Scale a freshly placed icon starts from before easing back to 1.
     */
    private static final float SLOT_POP_FROM = 1.6f;
    private static final long SLOT_FLASH_MS = 420L;
    private static final float SLOT_FLASH_ALPHA = 0.6f;
    private static final float SLOT_HOVER_ALPHA = 0.5f;

    private static final float LOCKED_SLOT_OPACITY = 0.4f;
    private static final float EMPTY_PLUS_OPACITY = 0.35f;

    private static final int PLACE_BURST_COUNT = 14;
    private static final float PLACE_BURST_SPEED = 45f;
    private static final long PLACE_BURST_LIFE_MS = 450L;
    private static final float PLACE_BURST_GRAVITY = 90f;
    private static final float PLACE_POP_SCALE_FROM = 1.8f;
    private static final float PLACE_POP_RISE = 12f;
    private static final float EMPTIED_POP_SCALE_FROM = 1.4f;
    private static final float EMPTIED_POP_RISE = 8f;
    private static final float BIG_SLOT_EMPTY_ICON_SCALE = 2f;

    /**
     * Also used to key the big slot's shake, pop and item tooltip, so it must stay in step across
     * drawBigSlot, clickPotionSlot, emptySlot and place.
     */
    private static final String BIG_SLOT_ID = "alchemy:potion";
    private static final String SLOT_ID_PREFIX = "alchemy:slot:";
    /**
     * Pulse keys per slot index, separate from SLOT_ID_PREFIX so the icon pop and the slot's flash
     * and shake animations are tracked apart.
     */
    private static final String SLOT_POP_PREFIX = "alchemy:slotpop:";

    /**
     * The armed-row text; drawContent shows it in place of the effect name after a first click
     * that would replace an effect.
     */
    private static final String CLICK_AGAIN_TO_REPLACE = CanvasClickTwice.hint(true, "replace");

    /** The scrolling list of effects on the right. */
    private final GreedBuyList effectList;

    /** Every effect in the config, in the order they are written there. */
    private final List<EffectRow> rows = new ArrayList<>();

    /** The slot the next pick goes to; -1 until one is chosen. */
    private int selectedSlot = -1;

    public AlchemyStationScreen(AlchemyTableContainer container, Inventory inventory, Component title) {
        super(container, inventory, title, WINDOW_WIDTH, WINDOW_HEIGHT);
        // The list draws with the canvas, input, effects and hover tooltips of the base screen, so
        // its rows share their hit testing and animation keys with the rest of the window.
        this.effectList = new GreedBuyList(this.canvas, this.input, this.effects, this.hoverTooltips,
                "alchemy:effects", ROW_MAX_STAGGERED, CLICK_AGAIN_TO_REPLACE).scrollbarOnlyWhenNeeded();
        // Starts the list's entry animation from the moment the screen opened.
        this.effectList.restartEnter(this.openedAtMs);
        // Rows are built once from the config here; unlock state is not cached, since each row
        // asks PotionRolls on every use.
        for (AlchemyTableConfig.EffectEntry entry : ModConfigs.VAULT_ALCHEMY_TABLE.getEffects()) {
            this.rows.add(new EffectRow(entry));
        }
    }

    /**
     * Wide enough for the window and the effect panel beside it.
     */
    @Override
    protected int fitWidth() {
        // The fitted width covers the window plus the gap and panel, 176 + 164 = 340.
        return CanvasStationFrame.fitWidth(WINDOW_WIDTH, PANEL_GAP + PANEL_WIDTH);
    }

    @Override
    protected int fitHeight() {
        return CanvasStationFrame.fitHeight(WINDOW_HEIGHT);
    }

    @Override
    protected void m_7856_() {
        // After the base setup, f_97735_ and f_97736_ are recomputed through CanvasStationFrame
        // from fitWidth() and WINDOW_HEIGHT. Using the combined width lets the window and its side
        // panel be placed as one block rather than the window alone.
        super.m_7856_();
        this.f_97735_ = CanvasStationFrame.windowLeft(this.f_96543_, this.fitWidth());
        this.f_97736_ = CanvasStationFrame.windowTop(this.f_96544_, WINDOW_HEIGHT);
    }

    private Player player() {
        return this.f_97732_.getPlayer();
    }

    private ItemStack potion() {
        return this.f_97732_.getPotion();
    }

    private int openSlots() {
        // Depends on the player's tier, not on the potion, so it can change while the screen is
        // open.
        return PotionTiers.slotCountOf(this.player());
    }

    /**
     * How many slots the highest tier has; the slot row is sized for all of them.
     */
    private static int mostSlots() {
        // Reads the last tier in the config, so this is the largest count only if tiers are listed
        // with non-decreasing slot counts.
        return ModConfigs.POTION.getTier(ModConfigs.POTION.getTierCount() - 1).getSlots();
    }

    private boolean canEditPotion() {
        return AlchemyTableContainer.canEdit(this.player(), this.potion(), 0);
    }

    private List<Optional<PotionEffect>> slotEffects() {
        // One entry per open slot, each empty or holding an effect; every slot lookup in this
        // screen goes through this list.
        return BottleItem.getSlotEffects(this.potion(), this.openSlots());
    }

    /** The selected slot, moved to the first empty one (or the first) when it is not an open slot. */
    private int selectedSlot() {
        int open = this.openSlots();
        if (this.selectedSlot < 0 || this.selectedSlot >= open) {
            // For example, with three open slots and selectedSlot at 4 (after the tier dropped) or
            // -1 (on open), this picks the first empty slot, or slot 0 when all three are full.
            // Passing -1 as skipping means no index is skipped.
            this.selectedSlot = this.firstEmptySlot(-1).orElse(0);
        }
        return this.selectedSlot;
    }

    /**
     * Returns the lowest empty index other than skipping, or empty when every other slot holds an
     * effect.
     */
    private Optional<Integer> firstEmptySlot(int skipping) {
        List<Optional<PotionEffect>> slots = this.slotEffects();
        for (int index = 0; index < slots.size(); index++) {
            if (index != skipping && slots.get(index).isEmpty()) {
                return Optional.of(index);
            }
        }
        return Optional.empty();
    }

    /**
     * Returns the lowest index holding the effect, or -1 when none does; EffectRow uses this to
     * mark a row as already placed.
     */
    private int slotHolding(PotionEffect effect) {
        List<Optional<PotionEffect>> slots = this.slotEffects();
        for (int index = 0; index < slots.size(); index++) {
            if (slots.get(index).filter(effect::equals).isPresent()) {
                return index;
            }
        }
        return -1;
    }

    // Drawing ////////////////////////////////////////////////////////////////////

    @Override
    protected void drawWindow(long now) {
        this.canvas.nineSlice(ScreenTextures.DEFAULT_WINDOW_BACKGROUND, 0f, 0f, WINDOW_WIDTH, WINDOW_HEIGHT);
        this.canvas.text(this.f_96539_.getString(), TEXT_X, TITLE_Y, TITLE_RGB, false);

        this.drawPotionSummary();
        this.drawBigSlot(now);
        this.drawSlots(now);
        this.drawDetail();
        this.drawInventory();
        this.drawEffectPanel();
    }

    private void drawPotionSummary() {
        PotionConfig.Tier tier = PotionTiers.tierOf(this.player());
        ItemStack potion = this.potion();
        // When m_41619_ is true on the potion stack, the tier's configured charge count is shown;
        // otherwise the count comes from BottleItem.getMaxCharges for this player and stack.
        int charges = potion.m_41619_() ? tier.getCharges() : BottleItem.getMaxCharges(this.player(), potion);
        this.canvas.text(tier.getName(), TEXT_X, TIER_Y, tier.getNameColor().m_131265_(), true);
        this.canvas.text(charges + " charges", TEXT_X, CHARGES_Y, TITLE_RGB, false);
    }

    private void drawBigSlot(long now) {
        ItemStack potion = this.potion();
        int shakeX = this.effects.shakeOffset(BIG_SLOT_ID, now);
        // The empty-bottle icon is offset by half of the slot size minus 16 on each axis, so a
        // 24-pixel slot would place it 4 pixels in.
        CanvasBigSlot.EmptyIcon emptyIcon = (canvas, x, y, size, time) -> {
            float s = BIG_SLOT_EMPTY_ICON_SCALE;
            AlchemyEffectIcon.drawEmptyBottle(canvas,
                x + (size - 16f) / 2f,
                y + (size - 16f) / 2f,
                s, IconLook.NORMAL);
        };
        CanvasBigSlot.draw(this.canvas, this.input, BIG_SLOT_ID, BIG_SLOT_X, BIG_SLOT_Y, shakeX, potion, true, emptyIcon)
            .onClick(() -> this.clickPotionSlot(Screen.m_96638_()))
            .tooltip(() -> potion.m_41619_()
                ? List.of(colored("Potion slot", WHITE_RGB),
                colored("Put a potion here to pick its effects", GRAY_RGB))
                : List.of());
        this.hoverTooltips.showItem(BIG_SLOT_ID, potion);
    }

    private void clickPotionSlot(boolean quickMove) {
        // Read before m_6597_ runs, so the checks after the click still see what was in hand when
        // the slot was clicked.
        ItemStack carried = this.f_97732_.m_142621_();
        Slot slot = this.f_97732_.getPotionSlot();
        // Holding a potion puts it in (swapping with the one already there), and shift with an empty hand
        // takes the potion out. Holding anything else only shakes the slot, as does an empty hand when
        // there is nothing that can be taken out.
        if (!carried.m_41619_() && !(BottleItem.isPotion(carried) && slot.m_5857_(carried))) {
            this.effects.shake(BIG_SLOT_ID, this.input.now());
            return;
        }
        if (carried.m_41619_() && (!slot.m_6657_() || !slot.m_8010_(this.player()))) {
            this.effects.shake(BIG_SLOT_ID, this.input.now());
            return;
        }
        // QUICK_MOVE is only used with shift and an empty hand; a carried potion always goes
        // through PICKUP.
        this.m_6597_(slot, slot.f_40219_, 0, quickMove && carried.m_41619_() ? ClickType.QUICK_MOVE : ClickType.PICKUP);
        if (!carried.m_41619_()) {
            // A potion went in, so the old selection may not match the new potion; -1 makes
            // selectedSlot() pick the first empty slot again on the next read.
            CanvasBigSlot.pop(this.input, BIG_SLOT_ID);
            this.selectedSlot = -1;
        }
    }

    private static float slotX(int index) {
        // For example, with five slots at most the row is 5 * 18 + 4 * 2 = 98 wide, so slot 0 sits
        // at 88 - 49 = 39 and slot 1 at 59, centring the row on SLOTS_CENTER_X.
        int rowWidth = mostSlots() * 18 + (mostSlots() - 1) * 2;
        return SLOTS_CENTER_X - rowWidth / 2f + index * SLOT_PITCH;
    }

    private void drawSlots(long now) {
        int open = this.openSlots();
        int selected = this.selectedSlot();
        boolean editable = this.canEditPotion();
        List<Optional<PotionEffect>> slots = this.slotEffects();

        // Every slot of the largest tier is drawn, so the slots this tier has not opened yet still
        // show, faded, as a preview.
        for (int index = 0; index < mostSlots(); index++) {
            String id = SLOT_ID_PREFIX + index;
            float x = slotX(index) + this.effects.shakeOffset(id, now);
            // A slot counts as open only when the tier has opened it and the potion can be edited,
            // so all slots fade together when the potion is locked.
            boolean isOpen = index < open && editable;
            if (!isOpen) {
                this.canvas.pushOpacity(LOCKED_SLOT_OPACITY);
            }
            this.canvas.sprite(ScreenTextures.INSET_ITEM_SLOT_BACKGROUND, x, SLOTS_Y);
            if (!isOpen) {
                this.canvas.popOpacity();
            }

            if (isOpen && index == selected) {
                this.canvas.nineSlice(ScreenTextures.ENCHANTING_TABLE_BUTTON_CORNERS,
                    x - SELECTED_FRAME_GROWTH, SLOTS_Y - SELECTED_FRAME_GROWTH,
                    SLOT_SIZE + SELECTED_FRAME_GROWTH * 2, SLOT_SIZE + SELECTED_FRAME_GROWTH * 2);
            }

            // Indices at or past the open count get no entry from slotEffects, so they are drawn
            // with no icon.
            Optional<PotionEffect> effect = index < slots.size() ? slots.get(index) : Optional.empty();
            if (effect.isPresent()) {
                // A freshly placed effect starts larger and eases back to its normal size.
                float pop = this.input.pulseProgress(SLOT_POP_PREFIX + index, SLOT_POP_MS);
                // A pop below zero means no pulse is running for this slot, so the icon draws at
                // normal size.
                float scale = pop < 0f ? 1f : Mth.m_14179_(Easing.EASE_OUT_BACK.calc(pop), SLOT_POP_FROM, 1f);
                AlchemyEffectIcon.draw(this.canvas, effect.get(), x + 1, SLOTS_Y + 1,
                    scale, isOpen ? IconLook.NORMAL : IconLook.GREYSCALE_FADED);
            } else if (isOpen) {
                this.canvas.pushOpacity(EMPTY_PLUS_OPACITY);
                this.canvas.textCentered("+", x + SLOT_SIZE / 2f, SLOTS_Y + 5f, WHITE_RGB, false);
                this.canvas.popOpacity();
            }

            // Flash fades over SLOT_FLASH_MS after a selection or placement; a flash of 1 gives
            // 0.6 white alpha.
            float flash = this.effects.flashAmount(id, now, SLOT_FLASH_MS);
            if (flash > 0f) {
                this.canvas.fill(x + 1, SLOTS_Y + 1,
                    16f, 16f, WHITE_RGB, flash * SLOT_FLASH_ALPHA);
            }
            if (isOpen && this.input.isHovered(id)) {
                this.canvas.fill(x + 1, SLOTS_Y + 1,
                    16f, 16f, WHITE_RGB, SLOT_HOVER_ALPHA);
            }

            int slotIndex = index;
            // The hit area uses the unshaken x, so a shaking slot still answers clicks at its
            // resting place.
            this.input.hit(this.canvas, id, slotX(index), SLOTS_Y, SLOT_SIZE, SLOT_SIZE)
                .onClick(() -> this.clickSlot(slotIndex, isOpen))
                .onRightClick(() -> this.emptySlot(slotIndex, isOpen))
                .tooltip(() -> this.slotTooltip(slotIndex, isOpen, effect.orElse(null)));
        }
    }

    private void clickSlot(int index, boolean isOpen) {
        if (!isOpen) {
            this.effects.shake(SLOT_ID_PREFIX + index, this.input.now());
            return;
        }
        // Re-clicking the selected slot does nothing, with no sound or flash.
        if (index == this.selectedSlot) {
            return;
        }
        OptionsWidgets.playClick();
        this.selectedSlot = index;
        this.effects.flash(SLOT_ID_PREFIX + index, this.input.now());
    }

    private void emptySlot(int index, boolean isOpen) {
        // Closed slots and slots that are already empty are ignored, so nothing is sent to the
        // server.
        if (!isOpen || BottleItem.getSlotEffect(this.potion(), index).isEmpty()) {
            return;
        }
        ModNetwork.sendToServer(
            new ServerboundAlchemyStationSlotMessage(this.f_97732_.getTilePos(), index, null));
        long now = this.input.now();
        // Shake the slot and float an "Emptied" label up from it.
        this.effects.shake(SLOT_ID_PREFIX + index, now);
        this.effects.pop("Emptied", slotX(index) + SLOT_SIZE / 2f, SLOTS_Y - PANEL_GAP,
            GRAY_RGB, EMPTIED_POP_SCALE_FROM, EMPTIED_POP_RISE, now);
        CanvasBigSlot.pop(this.input, BIG_SLOT_ID);
        // Selecting the slot just emptied means the next pick from the list fills it.
        this.selectedSlot = index;
    }

    private List<Component> slotTooltip(int index, boolean isOpen, @Nullable PotionEffect effect) {
        List<Component> lines = new ArrayList<>();
        // Checked first, so a slot past the tier's count reads as locked by research even when the
        // potion also cannot be edited.
        if (index >= this.openSlots()) {
            lines.add(colored("Locked slot", GRAY_RGB));
            lines.add(colored(researchOpening(index)
                .map(research -> "Research " + research + " to open it. Your potion upgrades on its own.")
                .orElse("No tier opens this slot"), RED_RGB));
            return lines;
        }
        // Reached only for a slot the tier has opened, so here the potion itself cannot be edited.
        if (!isOpen) {
            lines.add(colored("Slot " + (index + 1), WHITE_RGB));
            lines.add(colored(this.notEditableReason(), RED_RGB));
            return lines;
        }
        if (effect == null) {
            lines.add(colored("Slot " + (index + 1) + ": empty", WHITE_RGB));
            lines.add(colored("Pick an effect on the right", GRAY_RGB));
            return lines;
        }
        lines.addAll(this.effectLines(effect));
        lines.add(colored("Click to pick a new one on the right", GRAY_RGB));
        lines.add(colored("Right-click to empty it", DARK_GRAY_RGB));
        return lines;
    }

    /**
     * The research of the first tier that has this slot and names one, if any.
     */
    private static Optional<String> researchOpening(int slotIndex) {
        for (int index = 0; index < ModConfigs.POTION.getTierCount(); index++) {
            PotionConfig.Tier tier = ModConfigs.POTION.getTier(index);
            // Tiers are scanned in config order, and tiers without a research name are passed over
            // even if they have enough slots.
            if (tier.getSlots() > slotIndex && tier.getResearch() != null) {
                return Optional.of(tier.getResearch());
            }
        }
        return Optional.empty();
    }

    private String notEditableReason() {
        // Editing is refused either for an empty potion slot or, otherwise, for the reason given
        // below; canEdit decides which case applies.
        if (this.potion().m_41619_()) {
            return "Put a potion in the big slot first";
        }
        return "Your potion is locked while you are in a vault";
    }

    private void drawDetail() {
        if (!this.canEditPotion()) {
            this.canvas.text(this.notEditableReason(), TEXT_X, DETAIL_Y,
                this.potion().m_41619_() ? DARK_GRAY_RGB : RED_RGB, false);
            return;
        }
        // Uses selectedSlot() rather than the field so the detail follows the same snapped
        // selection as the slot frame.
        Optional<PotionEffect> current = BottleItem.getSlotEffect(this.potion(), this.selectedSlot());
        if (current.isEmpty()) {
            this.canvas.text("Pick an effect on the right", TEXT_X, DETAIL_Y, DARK_GRAY_RGB, false);
            return;
        }
        PotionEffect effect = current.get();
        String description = PotionEffectDisplay.descriptionOf(this.player(), effect,
            PotionRolls.valueOf(this.player(), effect)).getString();
        // Wrapped to DETAIL_WIDTH; three lines land at y 88, 98 and 108.
        List<String> lines = this.canvas.wrap(description, DETAIL_WIDTH);
        for (int line = 0; line < lines.size(); line++) {
            this.canvas.text(lines.get(line), TEXT_X, DETAIL_Y + line * DETAIL_LINE_HEIGHT,
                PotionEffectDisplay.colorOf(effect), true);
        }
    }

    private void drawInventory() {
        this.canvas.text("Inventory", TEXT_X, INVENTORY_LABEL_Y, TITLE_RGB, false);
        // The three main inventory rows sit at y 157, 175 and 193, each slot 18 apart from x 7.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                this.canvas.sprite(ScreenTextures.INSET_ITEM_SLOT_BACKGROUND, TEXT_X - 1 + column * SLOT_SIZE,
                    157 + row * SLOT_SIZE);
            }
        }
        for (int column = 0; column < 9; column++) {
            // The hotbar row at 215 leaves a 4-pixel gap below the last main row, which ends at
            // 211.
            this.canvas.sprite(ScreenTextures.INSET_ITEM_SLOT_BACKGROUND, TEXT_X - 1 + column * SLOT_SIZE, 215f);
        }
    }

    private void drawEffectPanel() {
        this.canvas.nineSlice(ScreenTextures.DEFAULT_WINDOW_BACKGROUND, PANEL_X, 0f, PANEL_WIDTH, WINDOW_HEIGHT);
        this.canvas.text("Effects", PANEL_X + LIST_INSET_X + 1, TITLE_Y, TITLE_RGB, false);
        if (this.canEditPotion()) {
            // The slot number is shown 1-based, so index 0 reads as "for slot 1".
            this.canvas.textRight("for slot " + (this.selectedSlot() + 1),
                PANEL_X + PANEL_WIDTH - LIST_INSET_X - 1, TITLE_Y, TITLE_RGB, false);
        }

        // Rebuilt every frame: unlocked effects first, then locked ones, each group keeping config
        // order, so a new unlock moves up at once.
        List<EffectRow> ordered = new ArrayList<>();
        for (EffectRow row : this.rows) {
            if (row.isUnlocked()) {
                ordered.add(row);
            }
        }
        for (EffectRow row : this.rows) {
            if (!row.isUnlocked()) {
                ordered.add(row);
            }
        }
        this.effectList.draw(PANEL_X + LIST_INSET_X, LIST_Y, LIST_WIDTH, LIST_HEIGHT, ordered,
            ROW_HEIGHT, ROW_GAP);
    }

    // Effects ////////////////////////////////////////////////////////////////////

    private List<Component> effectLines(PotionEffect effect) {
        List<Component> lines = new ArrayList<>();
        lines.add(colored(PotionEffectDisplay.nameOf(effect), PotionEffectDisplay.colorOf(effect)));
        AlchemyTableConfig.EffectEntry entry = ModConfigs.VAULT_ALCHEMY_TABLE.getEffect(effect).orElse(null);
        boolean unlocked = PotionRolls.isUnlocked(this.player(), effect);
        // Draughts show their description and best roll only once unlocked; other effects always
        // show their description.
        if (effect.isDraught()) {
            if (unlocked) {
                lines.add(PotionEffectDisplay.descriptionOf(this.player(), effect,
                    PotionRolls.valueOf(this.player(), effect)).m_130948_(Style.f_131099_.m_178520_(GRAY_RGB)));
            }
            if (entry != null && unlocked) {
                // Only written when the effect has a config entry, since the maximum roll comes
                // from that entry.
                lines.add(colored("Your best roll: " + PotionRolls.bestRollOf(this.player(), effect)
                    + "% of " + entry.getRollMax() + "%", DARK_GRAY_RGB));
            }
            return lines;
        }
        lines.add(PotionEffectDisplay.descriptionOf(this.player(), effect,
            PotionRolls.valueOf(this.player(), effect)).m_130948_(Style.f_131099_.m_178520_(GRAY_RGB)));
        return lines;
    }

    private String shortName(PotionEffect effect) {
        // Spellbrew and non-draught effects show the bare name; other draughts get their rolled
        // value in front, such as "+15% " before the name for a roll of 15.
        if (!effect.isDraught() || effect == PotionEffect.SPELLBREW) {
            return PotionEffectDisplay.nameOf(effect);
        }
        return "+" + PotionRolls.valueOf(this.player(), effect) + "% "
            + PotionEffectDisplay.nameOf(effect);
    }

    private void place(PotionEffect effect) {
        // The target is read before anything is sent, so the message, the animations and the next
        // selection all use the same slot.
        int target = this.selectedSlot();
        ModNetwork.sendToServer(
            new ServerboundAlchemyStationSlotMessage(this.f_97732_.getTilePos(), target, effect));
        long now = this.input.now();
        float centerX = slotX(target) + SLOT_SIZE / 2f;
        float centerY = SLOTS_Y + SLOT_SIZE / 2f;
        int rgb = PotionEffectDisplay.colorOf(effect);
        // Pop the icon, flash the slot, burst particles and float the effect's name up from the slot.
        this.input.pulse(SLOT_POP_PREFIX + target);
        this.effects.flash(SLOT_ID_PREFIX + target, now);
        this.effects.burst(centerX, centerY, PLACE_BURST_COUNT,
            new int[]{rgb, WHITE_RGB}, PLACE_BURST_SPEED, PLACE_BURST_LIFE_MS, PLACE_BURST_GRAVITY, true);
        this.effects.pop(this.shortName(effect), centerX, SLOTS_Y - PANEL_GAP, rgb,
            PLACE_POP_SCALE_FROM, PLACE_POP_RISE, now);
        CanvasBigSlot.pop(this.input, BIG_SLOT_ID);
        // Move on to the next empty slot, or stay put when there is none.
        this.selectedSlot = this.firstEmptySlot(target).orElse(target);
    }

    private static MutableComponent colored(String text, int rgb) {
        return new TextComponent(text).m_130948_(Style.f_131099_.m_178520_(rgb));
    }

    /** One effect's row in the list on the right. */
    private final class EffectRow implements GreedBuyList.Row {

        private final PotionEffect effect;
        private final AlchemyTableConfig.EffectEntry entry;

        private EffectRow(AlchemyTableConfig.EffectEntry entry) {
            this.entry = entry;
            this.effect = entry.getEffect();
        }

        private boolean isUnlocked() {
            // Asked on every call, so the row follows unlocks without being rebuilt.
            return PotionRolls.isUnlocked(AlchemyStationScreen.this.player(), this.effect);
        }

        private int heldInSlot() {
            return AlchemyStationScreen.this.slotHolding(this.effect);
        }

        @Override
        public String id() {
            return "alchemy:effect:" + this.effect.getId();
        }

        @Override
        public boolean isOpen() {
            // A row is open only when its effect is unlocked and the potion can be edited; locked
            // rows stay listed but are not open.
            return this.isUnlocked() && AlchemyStationScreen.this.canEditPotion();
        }

        /** Shown pressed in while the effect sits in one of the slots. */
        @Override
        public boolean isPressedIn() {
            return this.heldInSlot() >= 0;
        }

        /**
         * Acts on the first click, unless placing the effect would replace the one in the selected slot;
         * then it asks for a second click.
         */
        @Override
        public boolean confirmsOnFirstClick() {
            // A held effect only moves the selection when clicked, and an empty target loses
            // nothing, so both act at once; only placing over another effect needs the second
            // click.
            return this.heldInSlot() >= 0 || BottleItem.getSlotEffect(AlchemyStationScreen.this.potion(),
                AlchemyStationScreen.this.selectedSlot()).isEmpty();
        }

        private IconLook iconLook() {
            if (this.isUnlocked()) {
                return AlchemyStationScreen.this.canEditPotion() ? IconLook.NORMAL : IconLook.GREYSCALE;
            }
            // Unfound draughts show as a silhouette, while effects locked by level show in
            // greyscale.
            return this.effect.isDraught() ? IconLook.SILHOUETTE : IconLook.GREYSCALE;
        }

        private String subtitle() {
            if (!this.isUnlocked()) {
                return this.effect.isDraught()
                    ? "Not found yet"
                    : "Unlocks at level " + this.entry.getUnlockLevel();
            }
            Player player = AlchemyStationScreen.this.player();
            return PotionEffectDisplay.descriptionOf(player, this.effect,
                PotionRolls.valueOf(player, this.effect)).getString();
        }

        @Override
        public void drawContent(GreedBuyList.Frame frame) {
            boolean open = this.isOpen();
            int held = this.heldInSlot();

            AlchemyStationScreen.this.canvas.sprite(ScreenTextures.INSET_ITEM_SLOT_BACKGROUND,
                frame.x() + ROW_ICON_INSET, frame.y() + ROW_ICON_SLOT_Y);
            AlchemyEffectIcon.draw(AlchemyStationScreen.this.canvas, this.effect, frame.x() + ROW_ICON_INSET + 1,
                frame.y() + ROW_ICON_SLOT_Y + 1 - frame.lift(), 1f, this.iconLook());

            float right = frame.x() + frame.width() - ROW_RIGHT_PADDING;
            String trailing = held >= 0 ? "Slot " + (held + 1) : "";
            if (!trailing.isEmpty()) {
                AlchemyStationScreen.this.canvas.textRight(trailing, right,
                    frame.y() + ROW_TITLE_Y, WHITE_RGB, true);
            }
            // When a slot label is present, the title loses its width plus ROW_TRAILING_GAP so the
            // two do not overlap.
            float trailingWidth = trailing.isEmpty() ? 0 : AlchemyStationScreen.this.canvas.textWidth(trailing) + ROW_TRAILING_GAP;

            // For example, a row at x 0 and 146 wide gives right = 140, so the title gets 140 - 28
            // = 112 pixels with no label, and less by the label's width plus 4 with one.
            int textWidth = Math.round(right - trailingWidth - frame.x() - ROW_TEXT_X);
            float textX = frame.x() + ROW_TEXT_X;
            if (frame.armed()) {
                AlchemyStationScreen.this.canvas.text(AlchemyStationScreen.this.canvas.fitText(CLICK_AGAIN_TO_REPLACE, textWidth),
                    textX, frame.y() + ROW_TITLE_Y, 7024128, false);
            } else {
                AlchemyStationScreen.this.canvas.text(AlchemyStationScreen.this.canvas.fitText(PotionEffectDisplay.nameOf(this.effect), textWidth),
                    textX, frame.y() + ROW_TITLE_Y,
                    open ? PotionEffectDisplay.colorOf(this.effect) : 11773578, open);
            }
            // The subtitle is on its own line, so it gets the full width up to the right padding
            // and ignores the slot label.
            int subtitleWidth = Math.round(frame.x() + frame.width() - ROW_RIGHT_PADDING - textX);
            AlchemyStationScreen.this.canvas.text(AlchemyStationScreen.this.canvas.fitText(this.subtitle(), subtitleWidth),
                textX, frame.y() + ROW_SUBTITLE_Y,
                GreedBuyList.secondLineRgb(open, frame.armed()), false);
        }

        @Override
        public void buy(boolean shiftHeld, GreedBuyList.Frame frame) {
            int held = this.heldInSlot();
            // An effect that is already in a slot is never placed twice; the click only moves the
            // selection to that slot.
            if (held >= 0) {
                // Already in a slot: select that slot, or shake when it is the selected one already.
                if (held == AlchemyStationScreen.this.selectedSlot()) {
                    AlchemyStationScreen.this.effects.shake(this.id(), AlchemyStationScreen.this.input.now());
                    return;
                }
                // Passing true for isOpen skips the open check, since a slot holding an effect is
                // taken as open here.
                AlchemyStationScreen.this.clickSlot(held, true);
                return;
            }
            // canPlace is checked on the client first; a refused placement shakes the row and
            // sends nothing.
            if (!AlchemyTableContainer.canPlace(AlchemyStationScreen.this.player(), AlchemyStationScreen.this.potion(),
                AlchemyStationScreen.this.selectedSlot(), this.effect)) {
                AlchemyStationScreen.this.effects.shake(this.id(), AlchemyStationScreen.this.input.now());
                return;
            }
            OptionsWidgets.playClick();
            AlchemyStationScreen.this.place(this.effect);
        }

        @Override
        public void refuseLocked(GreedBuyList.Frame frame) {
        }

        @Override
        public List<Component> tooltip(boolean armed) {
            AlchemyStationScreen screen = AlchemyStationScreen.this;
            List<Component> lines = new ArrayList<>(screen.effectLines(this.effect));
            int target = screen.selectedSlot();
            // Checks run in order: locked, then not editable, then already held, then what the
            // click would do to the selected slot.
            if (!this.isUnlocked()) {
                lines.add(colored(this.effect.isDraught()
                    ? "Find it in Alchemy Archives in dungeons"
                    : "Unlocks at level " + this.entry.getUnlockLevel(), RED_RGB));
                return lines;
            }
            if (!screen.canEditPotion()) {
                lines.add(colored(screen.notEditableReason(), RED_RGB));
                return lines;
            }
            int held = this.heldInSlot();
            if (held >= 0) {
                lines.add(colored(held == target
                    ? "In slot " + (held + 1)
                    : "In slot " + (held + 1) + ", click to select it", GRAY_RGB));
                return lines;
            }
            Optional<PotionEffect> replaced = BottleItem.getSlotEffect(screen.potion(), target);
            if (replaced.isEmpty()) {
                lines.add(colored("Click to put it in slot " + (target + 1), GRAY_RGB));
            } else {
                // Names the effect that would be pushed out, and the hint text follows the armed
                // state GreedBuyList passes in.
                lines.add(colored(CanvasClickTwice.hint(armed, "replace "
                    + PotionEffectDisplay.nameOf(replaced.get()) + " in slot " + (target + 1)),
                    armed ? ARMED_HINT_RGB : GRAY_RGB));
            }
            return lines;
        }
    }
}
