/*
 * Draws the card-deck panel: the title with card count and perk badge, slot backgrounds, one strip
 * per deck row with its value, the core strip, and overlays (rank frames, link highlights, carry
 * tints, rainbow pops) on top of the slots. A caller builds a Frame snapshot each frame and passes
 * it to drawPanel, drawOverSlots and the badge or rainbow helpers. The per-row data is derived
 * once per deck identity and version by settle and cached in fields, so drawing and tooltips read
 * the cached rows. Settle also compares old and new stat totals, so a changed row shows a fading
 * delta and its value pops.
 */
package selnenor.vault.client.gui.screen.card;

import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.gui.helper.ShimmerText;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.client.gui.style.InsetInk;
import selnenor.vault.container.inventory.DeckRowsLayout;
import selnenor.vault.core.card.Card;
import selnenor.vault.core.card.CardDeck;
import selnenor.vault.core.card.CardEntry;
import selnenor.vault.core.card.CardPos;
import selnenor.vault.core.card.deck.CoreLine;
import selnenor.vault.core.card.deck.CoreLineText;
import selnenor.vault.core.card.deck.CoreRequirement;
import selnenor.vault.core.card.deck.DeckCardValues;
import selnenor.vault.core.card.deck.DeckCore;
import selnenor.vault.core.card.deck.DeckIncome;
import selnenor.vault.core.card.deck.DeckLinks;
import selnenor.vault.core.card.deck.DeckPerk;
import selnenor.vault.core.card.deck.DeckRowKey;
import selnenor.vault.core.card.deck.DeckRows;
import selnenor.vault.gear.attribute.VaultGearAttributeInstance;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

public final class DeckRowsView {

    private static final int LABEL_INK = 0x404040;
    private static final int NAME_INK = 0xAAAAAA;
    private static final int EMPTY_INK = 0x555555;

    private static final int GAIN_INK = 0x55FF55;

    private static final int LOSS_INK = 0xFF5555;

    private static final int ABILITY_INK = 0xD6C936;

    private static final int RESOURCE_INK = 0xFFFF55;

    private static final int FITS_INK = 0x78FF78;

    private static final int REFUSED_INK = 0xFF503C;

    private static final int ROW_DIM_INK = 0x100C08;
    private static final float ROW_DIM_ALPHA = 0.6F;

    private static final float SLOT_OPEN_ALPHA = 0.2F;

    private static final float SLOT_HOVER_ALPHA = 0.4F;

    private static final float LINK_ALPHA = 0.47F;

    private static final int LINK_BADGE_HEIGHT = 9;
    private static final int LINK_BADGE_PAD = 2;
    private static final int LINK_BADGE_BACK = 0x000000;
    private static final float LINK_BADGE_BACK_ALPHA = 0.45F;
    private static final int LINK_BADGE_BEST_INK = 0xFFE070;
    private static final int LINK_BADGE_INK = 0xE0DACE;

    private static final int ITEM_SIZE = 16;

    private static final int TEXT_INSET = 4;

    private static final float FRAME_SEGMENT = 2F;

    private static final float FRAME_CHARACTER = 6F;

    private static final int TEXT_DROP = 5;

    /**
     * Tolerance for comparing double totals and bonuses, so rounding noise never counts as a
     * change or breaks a tie.
     */
    private static final double SAME = 1.0E-6D;

    /**
     * Prefixes for per-row input ids: the row index is appended, so row 2 uses "deckRow:2" for its
     * hit box and "deckRowLight:2" for its hover spring.
     */
    private static final String ROW_HIT = "deckRow:";
    private static final String ROW_LIGHT = "deckRowLight:";
    private static final String RAINBOW_POP = "deckRainbowPop:";

    private static final String PERK_HIT = "deckPerk";

    private static final int TITLE_TOP = 6;
    private static final int PERK_ICON_TOP = 2;
    private static final int PERK_ICON_SIZE = 16;
    private static final int PERK_BADGE_GAP = 4;
    private static final int PERK_TEXT_GAP = 2;

    private static final long RAINBOW_POP_MS = 320L;
    private static final float RAINBOW_POP_ALPHA = 0.5F;
    private static final int RAINBOW_POP_INK = 0xFFFFFF;

    /**
     * Spring values below this are treated as fully faded, so a settled spring stops issuing
     * fills.
     */
    private static final float LIGHT_SHOWN_FROM = 0.01F;

    /**
     * Formats fractions already scaled to percent with at most two decimals and a dot separator in
     * any locale: 12.5 prints "12.5" and 15.0 prints "15".
     */
    private static final DecimalFormat PERCENT =
        new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ROOT));

    private final OptionsCanvas canvas;
    private final OptionsInput input;

    /**
     * Last settled total for each row index, used by settle to measure how far a stat row moved.
     * Rows that are not stat rows are stored as 0.
     */
    private final Map<Integer, Double> settledTotals = new HashMap<>();

    /**
     * Recent total movements per row index, each with its start time. recentChange drops an entry
     * once it is 1600 ms old.
     */
    private final Map<Integer, Change> changes = new HashMap<>();

    /**
     * The deck that the cached rows were built from. It is compared by identity, not by equals.
     */
    @Nullable
    private CardDeck settledDeck;

    /**
     * Together with settledDeck, forms the cache key that settle checks. -1 means nothing has been
     * settled yet.
     */
    private int settledVersion = -1;

    /**
     * Cached results of the last settle, read by drawing and tooltips until the deck or version
     * changes.
     */
    private List<DeckRows.Row> rows = List.of();

    private List<DeckRows.LineState> coreLines = List.of();

    /**
     * Side colours of each rainbow card, and the positions whose rainbow is complete. Both are
     * replaced together in settleRainbows.
     */
    private Map<CardPos, List<CardEntry.Color>> rainbowSides = Map.of();

    private Set<CardPos> rainbowFull = Set.of();

    public DeckRowsView(OptionsCanvas canvas, OptionsInput input) {
        this.canvas = canvas;
        this.input = input;
    }

    /**
     * Settles first so every later step reads rows that match this frame's deck. The steps then
     * draw from back to front: window, title and count, perk badge, slot backgrounds, row inset,
     * hover light, row strips, core strip.
     */
    public void drawPanel(Frame frame) {
        long now = this.input.now();
        int level = DeckCardValues.viewerLevel();
        this.settle(frame, level, now);
        DeckRowsLayout layout = frame.layout();
        float px = frame.left();
        float py = frame.top();

        this.canvas.nineSlice(ScreenTextures.DEFAULT_WINDOW_BACKGROUND, px, py, layout.width(), layout.height());
        // The card map may hold null values for empty slots, so only non-null entries count toward
        // the "n / slots" label.
        long offeredCount = frame.deck().getCards().values().stream().filter(Objects::nonNull).count();
        this.canvas.text(layout.shape().name(), px + 7F, py + TITLE_TOP, LABEL_INK, false);
        this.canvas.textRight(offeredCount + " / " + layout.shape().slotCount() + " cards",
            px + layout.width() - 7F, py + TITLE_TOP, LABEL_INK, false);
        layout.shape().deckPerk().ifPresent(perk -> this.drawPerkBadge(frame, perk));


        // Each background sprite sits one pixel up and left of the 16 px item position so it
        // frames the item.
        for (CardPos pos : layout.shape().slots()) {
            this.canvas.sprite(ScreenTextures.INSET_CARD_SLOT_BACKGROUND, px + layout.slotX(pos) - 1F, py + layout.slotY(pos) - 1F);
        }
        this.canvas.sprite(ScreenTextures.INSET_ITEM_SLOT_BACKGROUND, px + layout.coreSlotX() - 1F, py + layout.coreSlotY() - 1F);

        this.drawRowsInset(frame);
        this.drawRowHovers(frame);

        // The map is empty unless a carried card would be accepted at the hovered slot. get then
        // returns null for every row and drawRowStrip falls back to the recent settled change.
        Map<Integer, Double> previewTotals = this.previewTotals(frame, level);
        for (DeckRows.Row row : this.rows) {
            this.drawRowStrip(frame, row, previewTotals.get(row.index()), now);
        }
        this.drawCoreStrip(frame);
    }

    /**
     * The icon sits just right of the title text. The hit area covers the icon and, when present,
     * the badge text, so hovering either one opens the tooltip.
     */
    private void drawPerkBadge(Frame frame, DeckPerk perk) {
        float iconX = frame.left() + 7F + this.canvas.textWidth(frame.layout().shape().name())
            + PERK_BADGE_GAP;
        float iconY = frame.top() + PERK_ICON_TOP;
        this.canvas.item(perk.iconStack(), iconX, iconY, PERK_ICON_SIZE);
        // Strength is computed once and captured by the tooltip lambda, so the badge and its
        // tooltip show the same value for this frame.
        float strength = perk.strength(frame.deck());
        String text = perk.badgeText(strength);
        float hotWidth = PERK_ICON_SIZE;
        if (!text.isEmpty()) {
            this.canvas.text(text, iconX + PERK_ICON_SIZE + PERK_TEXT_GAP,
                frame.top() + TITLE_TOP, 0xF4C55C, true);
            hotWidth += PERK_TEXT_GAP + this.canvas.textWidth(text);
        }
        this.input.hit(this.canvas, PERK_HIT, iconX, iconY, hotWidth, PERK_ICON_SIZE)
            .tooltip(() -> this.perkTooltip(perk, strength, frame.deck()));
    }

    /**
     * A perk that does not scale with cards gets only the heading. Otherwise the per-card text and
     * the deck's current card count follow.
     */
    private List<Component> perkTooltip(DeckPerk perk, float strength, CardDeck deck) {
        Component heading = new TextComponent(perk.text(strength))
            .m_130948_(Style.f_131099_.m_178520_(0xF4C55C));
        if (!perk.scalesWithCards()) {
            return List.of(heading);
        }
        return List.of(heading,
            new TextComponent(perk.perCardText()).m_130940_(ChatFormatting.GRAY),
            new TextComponent(DeckRows.cardCount(deck) + " cards in this deck").m_130940_(ChatFormatting.DARK_GRAY));
    }

    /**
     * One inset spans all rows, 132 px wide. Rules start at row 1, so a line is drawn between rows
     * but never above the first one. 124 px is the strip width minus TEXT_INSET on each side.
     */
    private void drawRowsInset(Frame frame) {
        DeckRowsLayout layout = frame.layout();
        InsetInk ink = InsetInk.current();
        float x = frame.left() + layout.stripX();
        this.canvas.nineSlice(ink.inset(), x, frame.top() + layout.stripY(0),
            132F, layout.rowsHeight());

        for (int row = 1; row < layout.shape().rowCount(); row++) {
            this.canvas.fadedRule(x + TEXT_INSET, frame.top() + layout.stripY(row),
                124F, ink.rule(), ink.ruleAlpha());
        }
    }

    /**
     * Each row has a spring that eases toward 1 while lit and toward 0 otherwise. A row is lit
     * when its strip is hovered or the hovered slot lies in that row, but never while a card or
     * core is carried. With motion turned off, no hover light is drawn at all.
     */
    private void drawRowHovers(Frame frame) {
        if (GuiMotion.isOff()) return;
        DeckRowsLayout layout = frame.layout();
        InsetInk ink = InsetInk.current();
        boolean carrying = frame.carried() != null || frame.carryingCore();
        float x = frame.left() + layout.slotsLeft();
        // The width runs from the left edge of the slots to the right edge of the 132 px strip, so
        // the light covers both the slots and the text of the row.
        float width = layout.stripX() + 132 - layout.slotsLeft();

        for (int row = 0; row < layout.shape().rowCount(); row++) {
            boolean hovered = !carrying
                && (this.input.isHovered(ROW_HIT + row)
                || frame.hoveredSlot() != null && frame.hoveredSlot().y == row);
            float lit = this.input.spring(ROW_LIGHT + row, hovered ? 1F : 0F, 18F);
            if (lit < LIGHT_SHOWN_FROM) continue;
            this.canvas.fill(x, frame.top() + layout.stripY(row), width, 18F,
                ink.hoverRgb(), lit * ink.rowHoverAlpha());
        }
    }

    /**
     * Overlays are layered in this order, so later fills cover earlier ones: rank frames, core
     * frame, rainbow pops, link highlights, carry tints, then the core-slot tint.
     */
    public void drawOverSlots(Frame frame) {
        DeckRowsLayout layout = frame.layout();
        float px = frame.left();
        float py = frame.top();
        
        for (DeckRows.Row row : this.rows) {
            // Only ranked rows with slots get a frame. The width assumes the row's slots run left
            // to right: slots at x=2 through x=5 give (5-2+1)*18 = 72 px.
            if (row.rank() == null || row.slots().isEmpty()) continue;
            CardPos first = row.slots().get(0);
            CardPos last = row.slots().get(row.slots().size() - 1);
            this.drawShimmerFrame(px + layout.slotX(first) - 1F,
                py + layout.slotY(first) - 1F,
                (last.x - first.x + 1) * 18,
                18F, row.rank());
        }

        this.drawCoreFrame(frame);

        this.drawRainbowPops(frame);

        // Links of the hovered card are lit only when nothing is being carried. While carrying,
        // lightCarriedLinks shows the links the carried card would get instead.
        if (frame.carried() == null && frame.hoveredSlot() != null) {
            CardPos point = frame.hoveredSlot();
            frame.deck().getCard(point)
                .filter(DeckLinks::isLinked)
                .ifPresent(card -> this.lightLinks(frame, card, point, frame.deck()));
        }

        if (frame.carried() != null) {
            this.drawCarryTints(frame);
            this.lightCarriedLinks(frame, frame.carried());
        }
        // Carrying a core tints the core slot as accepted, stronger when it is hovered. Hovering
        // the core slot with a carried card tints it as refused.
        if (frame.carryingCore()) {
            this.canvas.fill(px + layout.coreSlotX(), py + layout.coreSlotY(),
                ITEM_SIZE, ITEM_SIZE, FITS_INK, frame.hoveringCoreSlot() ? 0.4F : 0.2F);
        } else if (frame.carried() != null && frame.hoveringCoreSlot()) {
            this.canvas.fill(px + layout.coreSlotX(), py + layout.coreSlotY(),
                ITEM_SIZE, ITEM_SIZE, REFUSED_INK, 0.4F);
        }
    }

    /**
     * Every position that DeckLinks counts for the card is filled in the first colour of the card
     * found there. If that position has no card or the card has no first colour, white is used.
     */
    private void lightLinks(Frame frame, Card card, CardPos point, CardDeck deck) {
        DeckRowsLayout layout = frame.layout();
        for (CardPos at : DeckLinks.counted(card, point, deck)) {
            Card contributor = deck.getCard(at).orElse(null);
            int ink = contributor != null && contributor.getFirstColor() != null
                ? contributor.getFirstColor().getRgb()
                : 0xFFFFFF;
            this.canvas.fill(frame.left() + layout.slotX(at), frame.top() + layout.slotY(at),
                ITEM_SIZE, ITEM_SIZE, ink, LINK_ALPHA);
        }
    }

    /**
     * Links are evaluated against the deck without the carried card, so its origin slot is treated
     * as empty. They are shown only when the hovered slot would take the card.
     */
    private void lightCarriedLinks(Frame frame, Card carried) {
        CardPos point = frame.hoveredSlot();
        if (point == null || !DeckLinks.isLinked(carried)) {
            return;
        }
        CardDeck empty = this.deckWithoutCarried(frame);
        if (DeckRows.takes(empty, point, carried)) {
            this.lightLinks(frame, carried, point, empty);
        }
    }

    /**
     * A badge is considered for every slot that is empty, or is the hovered slot, and would take
     * the card. Each badge shows its link count, and slots with no counted links are skipped. The
     * best bonus is taken over empty slots only, but any spot within SAME of it is marked best,
     * including the hovered slot. With no empty spots, best stays 0, so every non-negative bonus
     * is marked best.
     */
    public void drawLinkBadges(Frame frame, Card card) {
        if (!DeckLinks.isLinked(card)) {
            return;
        }
        DeckRowsLayout layout = frame.layout();
        CardDeck without = this.deckWithoutCarried(frame);
        CardPos point = frame.hoveredSlot();
        List<LinkSpot> spots = new ArrayList<>();
        for (CardPos at : layout.shape().slots()) {
            boolean open = without.getCard(at).isEmpty();
            // This reads as (occupied and not hovered) or refused: either case skips the slot.
            if (!open && !at.equals(point) || !DeckRows.takes(without, at, card)) {
                continue;
            }
            int link = DeckLinks.counted(card, at, without).size();
            if (link <= 0) {
                continue;
            }
            spots.add(new LinkSpot(at, link, DeckLinks.bonus(card, at, without), open));
        }
        double best = spots.stream().filter(LinkSpot::open)
            .mapToDouble(LinkSpot::bonus).max().orElse(0D);
        for (LinkSpot spot : spots) {
            this.drawLinkBadge(frame.left() + layout.slotX(spot.pos()),
                frame.top() + layout.slotY(spot.pos()), spot.count(),
                spot.bonus() >= best - SAME);
        }
    }

    private record LinkSpot(CardPos pos, int count, double bonus, boolean open) {}

    /**
     * The box is the text width minus one plus padding on each side, centred with floor division
     * and set on the item's bottom edge. A 6 px digit gives width 9, boxX = itemX + floorDiv(7, 2)
     * = itemX + 3, and boxY = itemY + 7.
     */
    public void drawLinkBadge(float itemX, float itemY, int count, boolean best) {
        String text = String.valueOf(count);
        int width = this.canvas.textWidth(text) - 1 + LINK_BADGE_PAD * 2;
        float boxX = itemX + Math.floorDiv(ITEM_SIZE - width, 2);
        float boxY = itemY + ITEM_SIZE - LINK_BADGE_HEIGHT;
        this.canvas.fill(boxX, boxY, width, LINK_BADGE_HEIGHT,
            LINK_BADGE_BACK, LINK_BADGE_BACK_ALPHA);
        this.canvas.text(text, boxX + LINK_BADGE_PAD, boxY + 1F,
            best ? LINK_BADGE_BEST_INK : LINK_BADGE_INK, false);
    }

    /**
     * A negative progress means no pulse is running for that position. Otherwise the white flash
     * fades linearly from alpha 0.5 at the start to 0 at the end.
     */
    private void drawRainbowPops(Frame frame) {
        DeckRowsLayout layout = frame.layout();
        for (CardPos at : this.rainbowFull) {
            float progress = this.input.pulseProgress(rainbowPopId(at), RAINBOW_POP_MS);
            if (progress < 0F) continue;
            this.canvas.fill(frame.left() + layout.slotX(at), frame.top() + layout.slotY(at),
                ITEM_SIZE, ITEM_SIZE, RAINBOW_POP_INK,
                RAINBOW_POP_ALPHA * (1F - progress));
        }
    }

    /**
     * Position (3, 1) yields "deckRainbowPop:3,1". This id must match the one pulsed in
     * settleRainbows.
     */
    private static String rainbowPopId(CardPos at) {
        return RAINBOW_POP + at.x + "," + at.y;
    }

    /**
     * This may run before drawPanel in a frame, so it settles first to read current rainbow data.
     * An IdentityHashMap keys the result by the exact stack objects that itemAt returns. Stacks
     * failing the m_41619_ check are left out.
     */
    public Map<ItemStack, List<CardEntry.Color>> rainbowSideStacks(Frame frame, Function<CardPos, ItemStack> itemAt) {
        this.settle(frame, DeckCardValues.viewerLevel(), this.input.now());
        Map<ItemStack, List<CardEntry.Color>> result = new IdentityHashMap<>();
        this.rainbowSides.forEach((at, sides) -> {
            ItemStack stack = itemAt.apply(at);
            if (!stack.m_41619_()) result.put(stack, sides);
        });
        return result;
    }

    /**
     * Both collections are rebuilt from scratch. A pop pulses only for a position that has become
     * full since the last settle of the same deck, so opening a different deck never flashes every
     * full rainbow. The fields are replaced only after the loop, because the loop compares against
     * the old full set.
     */
    private void settleRainbows(CardDeck deck, boolean sameDeck) {
        Map<CardPos, List<CardEntry.Color>> sides = new HashMap<>();
        Set<CardPos> full = new HashSet<>();
        deck.getCards().forEach((at, card) -> {
            if (card == null || !DeckLinks.isRainbow(card)) return;
            sides.put(at, DeckLinks.rainbowSideColours(at, deck));
            if (!DeckLinks.rainbowFull(at, deck)) return;
            full.add(at);
            if (sameDeck && !this.rainbowFull.contains(at)) {
                this.input.pulse(rainbowPopId(at));
            }
        });
        this.rainbowSides = sides;
        this.rainbowFull = full;
    }

    /**
     * Walks the border clockwise in 2 px steps: top left to right, right side downward, bottom
     * right to left, left side upward. The shimmer phase is the distance travelled divided by 6,
     * so the colour runs on unbroken around the corners. For 72x18, the right side starts at phase
     * 12, the bottom at 15 and the left at 27.
     */
    private void drawShimmerFrame(float x, float y, float width, float height, CoreLine.Kind rank) {
        int ink = CoreLineText.rankInk(rank);
        float lift = CoreLineText.rankShimmerLift(rank);
        float right = x + width - 1F;
        float bottom = y + height - 1F;
        for (float travelled = 0F; travelled < width; travelled += FRAME_SEGMENT) {
            // The last step is clipped to what remains: an edge of 17 px ends with a 1 px segment.
            float segment = Math.min(FRAME_SEGMENT, width - travelled);
            this.canvas.fill(x + travelled, y, segment, 1F,
                ShimmerText.liftedRgbAt(ink, travelled / FRAME_CHARACTER, lift));
            this.canvas.fill(right - travelled - segment + 1F, bottom, segment, 1F,
                ShimmerText.liftedRgbAt(ink, (width + height + travelled) / FRAME_CHARACTER, lift));
        }
        for (float travelled = 0F; travelled < height; travelled += FRAME_SEGMENT) {
            float segment = Math.min(FRAME_SEGMENT, height - travelled);
            this.canvas.fill(right, y + travelled, 1F, segment,
                ShimmerText.liftedRgbAt(ink, (width + travelled) / FRAME_CHARACTER, lift));
            this.canvas.fill(x, bottom - travelled - segment + 1F, 1F, segment,
                ShimmerText.liftedRgbAt(ink, (2F * width + height + travelled) / FRAME_CHARACTER, lift));
        }
    }

    /**
     * Text is produced only when DeckRows reports a refusal. A card without a row key passes null
     * to the refusal text.
     */
    public Optional<String> refusalText(CardDeck deck, CardPos point, Card carried) {
        return DeckRows.refusal(deck, point, carried)
            .map(refusal -> refusal.text(DeckRowKey.of(carried).orElse(null)));
    }

    /**
     * For each row, the hovered slot is tinted as fits or refused, and other empty slots that
     * accept the card are tinted lightly. A row where no slot, empty or occupied, accepts the card
     * is dimmed across its full width.
     */
    private void drawCarryTints(Frame frame) {
        DeckRowsLayout layout = frame.layout();
        CardDeck without = this.deckWithoutCarried(frame);
        Card carried = Objects.requireNonNull(frame.carried());
        for (int row = 0; row < layout.shape().rowCount(); row++) {
            boolean open = false;
            for (CardPos at : layout.shape().rowSlots(row)) {
                boolean accepted = DeckRows.takes(without, at, carried);
                open |= accepted;
                float x = frame.left() + layout.slotX(at);
                float y = frame.top() + layout.slotY(at);
                if (at.equals(frame.hoveredSlot())) {
                    this.canvas.fill(x, y, ITEM_SIZE, ITEM_SIZE,
                        accepted ? FITS_INK : REFUSED_INK, SLOT_HOVER_ALPHA);
                } else if (accepted && without.getCard(at).isEmpty()) {
                    this.canvas.fill(x, y, ITEM_SIZE, ITEM_SIZE,
                        FITS_INK, SLOT_OPEN_ALPHA);
                }
            }
            if (!open) {
                float x = frame.left() + layout.slotsLeft();
                float y = frame.top() + layout.stripY(row);
                float width = layout.stripX() + 132 - layout.slotsLeft();
                this.canvas.fill(x, y, width, 18F, ROW_DIM_INK, ROW_DIM_ALPHA);
            }
        }
    }

    /**
     * When the card was lifted from a slot of this deck, a copy with that slot cleared is
     * returned. This keeps the card from counting at its own origin. A card carried from elsewhere
     * leaves the deck as it is.
     */
    private CardDeck deckWithoutCarried(Frame frame) {
        if (frame.carriedFrom() == null) {
            return frame.deck();
        }
        Map<CardPos, Card> change = new HashMap<>();
        change.put(frame.carriedFrom(), null);
        return frame.deck().withCards(change);
    }

    /**
     * Recomputes only when the deck object or its version differs from the cached pair. Movement
     * is recorded only when the same deck changed version and only for stat rows. For example, a
     * total going from 10 to 12.5 stores Change(2.5, now) and pulses that row's value.
     */
    private void settle(Frame frame, int level, long now) {
        if (frame.deck() == this.settledDeck && frame.version() == this.settledVersion) {
            return;
        }
        List<DeckRows.Row> fresh = DeckRows.rows(frame.deck(), level);
        // True here means only the version moved. A different deck is settled silently, without
        // deltas or pops.
        boolean sameDeck = frame.deck() == this.settledDeck;
        if (!sameDeck) {
            this.changes.clear();
        }
        for (DeckRows.Row row : fresh) {
            double before = this.settledTotals.getOrDefault(row.index(), 0D);
            double move = row.total() - before;
            if (sameDeck && row.key() != null && row.key().isStat() && Math.abs(move) > SAME) {
                this.changes.put(row.index(), new Change(move, now));
                this.input.pulse("deckRowPop:" + row.index());
            }
            // Stored after the comparison, so the next settle measures from this total.
            this.settledTotals.put(row.index(), row.key() != null && row.key().isStat() ? row.total() : 0D);
        }
        this.rows = fresh;
        this.coreLines = DeckRows.coreLines(frame.deck());
        this.settleRainbows(frame.deck(), sameDeck);
        this.settledDeck = frame.deck();
        this.settledVersion = frame.version();
    }

    /**
     * Simulates the drop as a swap: the origin slot receives whatever sits at the hovered slot
     * (null if it is empty), and the hovered slot receives the carried card. Carrying from (1,0)
     * onto an occupied (3,1) moves that card to (1,0). No totals are returned when nothing is
     * carried, nothing is hovered, or the slot refuses the card.
     */
    private Map<Integer, Double> previewTotals(Frame frame, int level) {
        Map<Integer, Double> totals = new HashMap<>();
        Card carried = frame.carried();
        CardPos point = frame.hoveredSlot();
        if (carried == null || point == null) {
            return totals;
        }
        CardDeck without = this.deckWithoutCarried(frame);
        if (!DeckRows.takes(without, point, carried)) {
            return totals;
        }
        Map<CardPos, Card> change = new HashMap<>();
        if (frame.carriedFrom() != null) {
            change.put(frame.carriedFrom(), without.getCard(point).orElse(null));
        }
        change.put(point, carried);
        for (DeckRows.Row row : DeckRows.rows(frame.deck().withCards(change), level)) {
            totals.put(row.index(), row.key() != null && row.key().isStat() ? row.total() : 0D);
        }
        return totals;
    }

    /**
     * The hit box is registered for every row, but it has a tooltip only for keyed rows while
     * nothing is carried. Drawing then branches by key: empty, ability (card count), resource
     * (card count), or stat (value with optional delta and rank-marked name).
     */
    private void drawRowStrip(Frame frame, DeckRows.Row row, @Nullable Double previewed, long now) {
        DeckRowsLayout layout = frame.layout();
        float x = frame.left() + layout.stripX();
        float y = frame.top() + layout.stripY(row.index());
        DeckRowKey key = row.key();

        this.input.hit(this.canvas, ROW_HIT + row.index(),
                x, y, 132F, 18F)
            .tooltip(key != null && frame.carried() == null && !frame.carryingCore()
                ? () -> this.rowTooltip(row, key, frame.deck()) : null);

        float textX = x + TEXT_INSET;
        float textY = y + TEXT_DROP;
        float rowRight = x + 132F - TEXT_INSET;
        if (key == null) {
            this.canvas.text("Empty row", textX, textY, EMPTY_INK, false);
            return;
        }
        if (key.isAbility()) {
            // The name is clipped to leave 30 px on the right for the "+n" count.
            this.canvas.text(this.canvas.fitText(key.displayName(), (int) (rowRight - textX - 30F)),
                textX, textY, NAME_INK, false);
            this.canvas.textRight("+" + row.cardCount(), rowRight, textY, ABILITY_INK, false);
            return;
        }
        if (key.isResource()) {
            String text = row.cardCount() + (row.cardCount() == 1 ? " card" : " cards");
            int textWidth = this.canvas.textWidth(text);
            this.canvas.text(this.canvas.fitText(key.displayName(), (int) (rowRight - textX - textWidth - TEXT_INSET)),
                textX, textY, NAME_INK, false);
            this.canvas.textRight(text, rowRight, textY, RESOURCE_INK, false);
            return;
        }
        String stat = key.id();
        String value = this.valueText(row, row.total());
        int valueWidth = this.canvas.textWidth(value);
        this.drawPoppingValue(value, rowRight, textY, DeckCardValues.statColour(stat), row.index(), now);
        float nameRight = rowRight - valueWidth - TEXT_INSET;
        // During a carry, the delta is the previewed total minus the current one and is drawn
        // fully opaque. Otherwise it is the recent settled change, fading over 1600 ms.
        double change = previewed != null ? previewed - row.total() : this.recentChange(row.index(), now);
        if (Math.abs(change) > SAME) {
            // The sign is added here, and the magnitude is formatted without a leading "+". This
            // keeps a display that carries its own plus from showing "++".
            String delta = "(" + (change < 0 ? "-" : "+") + this.unsignedValueText(row, Math.abs(change)) + ")";
            int deltaWidth = this.canvas.textWidth(delta);
            float alpha = previewed != null ? 1F : this.changeFade(row.index(), now);
            this.canvas.pushOpacity(alpha);
            this.canvas.text(delta, nameRight - deltaWidth, textY, change < 0 ? LOSS_INK : GAIN_INK, false);
            this.canvas.popOpacity();
            // The name's right edge moves left past the delta, so the name is fitted into what
            // remains.
            nameRight -= deltaWidth + TEXT_INSET;
        }
        String name = (row.rank() == null ? "" : CoreLineText.rankMark(row.rank()) + " ") + DeckCardValues.statName(stat);
        this.canvas.text(this.canvas.fitText(name, (int) (nameRight - textX)),
            textX, textY, row.rank() == null ? NAME_INK : CoreLineText.rankInk(row.rank()), false);
    }

    /**
     * While the row's 280 ms pulse runs, the scale comes from the eased progress. The value is
     * drawn about its centre point (cx, cy), offset back by half its width and by 4, so it grows
     * and shrinks in place around the same right-aligned spot.
     */
    private void drawPoppingValue(String value, float rowRight, float textY, int colour, int row, long now) {
        float progress = this.input.pulseProgress("deckRowPop:" + row, 280L);
        if (progress < 0F) {
            this.canvas.textRight(value, rowRight, textY, colour, false);
            return;
        }
        float scale = Mth.m_14179_(Easing.EASE_OUT_BACK.calc(progress), 1.3F, 1F);
        int width = this.canvas.textWidth(value);
        float cx = rowRight - width / 2F;
        float cy = textY + 4F;
        this.canvas.pose().m_85836_();
        this.canvas.pose().m_85837_(cx, cy, 0);
        this.canvas.pose().m_85841_(scale, scale, 1F);
        this.canvas.text(value, -width / 2F, -4F, colour, false);
        this.canvas.pose().m_85849_();
    }

    /**
     * An entry is returned for 1600 ms after it starts, then removed, so later calls see 0.
     */
    private double recentChange(int row, long now) {
        Change result = this.changes.get(row);
        if (result == null) {
            return 0D;
        }
        if (now - result.startMs() >= 1600L) {
            this.changes.remove(row);
            return 0D;
        }
        return result.amount();
    }

    /**
     * Returns 1 with motion off, so the delta stays fully visible until recentChange expires it.
     * Otherwise alpha falls from 1 to 0 along an ease-in cubic over the same 1600 ms.
     */
    private float changeFade(int row, long now) {
        Change result = this.changes.get(row);
        if (result == null) {
            return 0F;
        }
        if (GuiMotion.isOff()) {
            return 1F;
        }
        float progress = Mth.m_14036_((now - result.startMs()) / 1600F, 0F, 1F);
        return 1F - Easing.EASE_IN_CUBIC.calc(progress);
    }

    private String valueText(DeckRows.Row row, double amount) {
        return this.valueComponent(row, amount).getString();
    }

    private String unsignedValueText(DeckRows.Row row, double amount) {
        String text = this.valueText(row, amount);
        return text.startsWith("+") ? text.substring(1) : text;
    }

    /**
     * Without a sample card, or when no attribute instance can be built, the text is empty and the
     * row shows no value.
     */
    private MutableComponent valueComponent(DeckRows.Row row, double amount) {
        if (row.sample() == null) {
            return new TextComponent("");
        }
        return DeckCardValues.instanceOf(row.sample(), amount)
            .map(DeckRowsView::valueOf)
            .orElseGet(() -> new TextComponent(""));
    }

    /**
     * The type parameter binds the reader and the value to the same T, so getValueDisplay receives
     * a value of its own type.
     */
    private static <T> MutableComponent valueOf(VaultGearAttributeInstance<T> instance) {
        return instance.getAttribute().getReader().getValueDisplay(instance.getValue());
    }

    /**
     * The strip is 42 px tall. The core name goes on the first line, then cached lines at 9 px
     * intervals from y+13: index 0 at y+13, index 1 at y+22. Lines that are not stat lines show
     * only a label. Stat lines show either the met marker or a short requirement like "type
     * have/need", right-aligned.
     */
    private void drawCoreStrip(Frame frame) {
        DeckRowsLayout layout = frame.layout();
        float x = frame.left() + layout.coreStripX();
        float y = frame.top() + layout.coreTop();
        float width = layout.coreStripWidth();
        this.canvas.nineSlice(InsetInk.current().inset(), x, y, width, 42F);

        DeckCore core = frame.deck().getCore();
        this.input.hit(this.canvas, "deckCore", x, y, width, 42F)
            .tooltip(core != null && frame.carried() == null && !frame.carryingCore()
                ? () -> this.coreTooltip(core) : null);

        float textX = x + TEXT_INSET;
        float rowRight = x + width - TEXT_INSET;
        if (core == null) {
            this.canvas.text("Core slot", textX, y + 4F, NAME_INK, false);
            return;
        }
        this.canvas.text(core.name(), textX, y + 4F, core.nameColour(), false);
        for (int index = 0; index < this.coreLines.size(); index++) {
            DeckRows.LineState line = this.coreLines.get(index);
            float lineY = y + TEXT_INSET + 9F + 9F * index;
            CoreLine spec = line.line();
            if (!spec.kind().isStat()) {
                int colour = spec.kind().isColour() ? CoreLineText.lineInk(spec) : NAME_INK;
                this.canvas.text(this.canvas.fitText(CoreLineText.shortLabel(spec), (int) (rowRight - textX)),
                    textX, lineY, colour, false);
                continue;
            }
            // Stat lines are expected to carry progress and a requirement. requireNonNull fails
            // fast if one is absent.
            CoreRequirement.Progress progress = Objects.requireNonNull(line.progress());
            String status = line.met() ? "\u2714"
                : Objects.requireNonNull(spec.requirement()).type().getShortText() + " " + progress.have() + "/" + progress.need();
            int statusWidth = this.canvas.textWidth(status);
            this.canvas.textRight(status, rowRight, lineY, line.met() ? GAIN_INK : LOSS_INK, false);
            this.canvas.text(this.canvas.fitText(CoreLineText.shortLabel(spec),
                (int) (rowRight - statusWidth - TEXT_INSET - textX)),
                textX, lineY, line.met() ? CoreLineText.rankInk(spec.kind()) : NAME_INK, false);
        }
    }

    /**
     * Among stat lines that are met, the one with the largest factor decides the shimmer colour of
     * the core slot frame. If no line is met, no frame is drawn.
     */
    private void drawCoreFrame(Frame frame) {
        Optional<DeckRows.LineState> owed = this.coreLines.stream()
            .filter(line -> line.line().kind().isStat() && line.met())
            .max(java.util.Comparator.comparingDouble(DeckRows.LineState::factor));
        if (owed.isEmpty()) {
            return;
        }
        DeckRowsLayout layout = frame.layout();
        this.drawShimmerFrame(frame.left() + layout.coreSlotX() - 1F, frame.top() + layout.coreSlotY() - 1F,
            18F, 18F, owed.get().line().kind());
    }

    /**
     * Reads the cached coreLines, so it reflects the deck of the last settle, not necessarily the
     * core passed in.
     */
    public List<Component> coreTooltip(DeckCore core) {
        List<Component> lines = new ArrayList<>();
        lines.add(new TextComponent(core.name())
            .m_130948_(Style.f_131099_.m_178520_(core.nameColour())));
        for (DeckRows.LineState line : this.coreLines) {
            lines.add(CoreLineText.headline(line.line()));
            if (line.line().kind().isStat()) {
                lines.add(CoreLineText.requirement(line.line(), line.progress()));
            }
        }
        return lines;
    }

    /**
     * Resource rows list each card's income line using the deck's requirement multiplier. Ability
     * rows state the level bonus. Stat rows list each card's tier, value and nonzero bonuses, then
     * the rank factor and the row total. A foil fraction of 0.15 prints "foil +15%".
     */
    private List<Component> rowTooltip(DeckRows.Row row, DeckRowKey key, CardDeck deck) {
        List<Component> lines = new ArrayList<>();
        lines.add(new TextComponent(key.displayName() + " row"));
        if (key.isResource()) {
            float modifier = DeckIncome.requirementMultiplier(deck);
            DeckRows.resourceRow(deck, row.index()).ifPresent(resource ->
                resource.cards().forEach(card -> lines.add(card.incomeLine(modifier))));
            return lines;
        }
        if (key.isAbility()) {
            lines.add(new TextComponent("+" + row.cardCount() + " to level of " + key.displayName())
                .m_130948_(Style.f_131099_.m_178520_(ABILITY_INK)));
            return lines;
        }

        int ink = DeckCardValues.statColour(key.id());
        for (DeckRows.CardWorth worth : row.worths()) {
            List<String> bonuses = new ArrayList<>();
            if (worth.foil() > 0) {
                bonuses.add("foil +" + PERCENT.format(worth.foil() * 100) + "%");
            }
            if (worth.link() > 0) {
                bonuses.add("linked +" + PERCENT.format(worth.link() * 100) + "%");
            }
            if (worth.colour() > 0) {
                bonuses.add("colour +" + PERCENT.format(worth.colour() * 100) + "%");
            }
            MutableComponent line = new TextComponent("Tier " + worth.card().getTier() + "  ")
                .m_130948_(Style.f_131099_.m_178520_(0xB0C0FA))
                .m_7220_(DeckCardValues.cardValueOnly(worth.card(), worth.value())
                    .m_130948_(Style.f_131099_.m_178520_(ink)));
            if (!bonuses.isEmpty()) {
                line.m_7220_(new TextComponent("  (" + String.join(", ", bonuses) + ")")
                    .m_130940_(ChatFormatting.DARK_GRAY));
            }
            lines.add(line);
        }
        if (row.rank() != null) {
            // LEGENDARY is labelled as such, and every other rank is labelled Greater.
            lines.add(new TextComponent(CoreLineText.rankMark(row.rank()) + (row.rank() == CoreLine.Kind.LEGENDARY ? " Legendary: " : " Greater: "))
                .m_130948_(Style.f_131099_.m_178520_(CoreLineText.rankInk(row.rank())))
                .m_7220_(new TextComponent(CoreLineText.factorText(row.factor())).m_130940_(ChatFormatting.WHITE)));
        }
        lines.add(new TextComponent("Row: ").m_130940_(ChatFormatting.GRAY)
            .m_7220_(new TextComponent(this.valueText(row, row.total()))
                .m_130948_(Style.f_131099_.m_178520_(ink))));
        return lines;
    }

    /**
     * A settled total movement and the time it started, read by recentChange and changeFade.
     */
    private record Change(double amount, long startMs) {
    }

    /**
     * Per-frame snapshot from the caller. The version must change whenever the deck's content
     * changes under the same object, or settle keeps stale rows. carriedFrom is null when the
     * carried card did not come from this deck.
     */
    public record Frame(
        CardDeck deck,
        int version,
        DeckRowsLayout layout,
        float left,
        float top,
        @Nullable Card carried,
        @Nullable CardPos carriedFrom,
        @Nullable CardPos hoveredSlot,
        boolean hoveringCoreSlot,
        boolean carryingCore
    ) {
    }
}
