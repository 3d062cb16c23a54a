/*
 * Client screen for a card binder block: a scrollable, sortable and filterable grid of binder
 * entries drawn on a book, the deck laid out as rows beside it, a side pouch with the juice stock
 * and juice button, and an upgrade slot with its result. Each frame drawWindow drains server
 * events and upgrade results, rebuilds the cell list from the view, then draws every part and
 * registers its hit areas on input, whose callbacks carry the player's actions. No action is
 * applied locally: each goes to the server through send. Short-lived client state (mark overrides,
 * juicing entries, juice spots, pre-deposit counts) covers the wait until the view or a server
 * event catches up. Drag, paint and juice-in-hand state is shared by the cell and deck handlers
 * and is reset on mouse-up, space release or putJuiceBack.
 */
package selnenor.vault.client.gui.screen.block.cardbinder;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Vector3f;

import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.screen.canvas.CanvasClickTwice;
import selnenor.vault.client.gui.screen.canvas.CanvasContainerScreen;
import selnenor.vault.client.gui.screen.canvas.CanvasMaterialsDock;
import selnenor.vault.client.gui.screen.card.CardUpgradeBox;
import selnenor.vault.client.gui.screen.card.DeckRowsView;
import selnenor.vault.client.gui.screen.greed.GreedScreenEffects;
import selnenor.vault.client.gui.screen.options.ui.IconLook;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.client.gui.screen.options.ui.OptionsScroll;
import selnenor.vault.client.gui.screen.options.ui.OptionsTextField;
import selnenor.vault.client.gui.screen.options.ui.OptionsWidgets;
import selnenor.vault.client.gui.style.KeepsOwnTextColours;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.config.entry.ChanceItemStackEntry;
import selnenor.vault.container.CardBinderContainer;
import selnenor.vault.container.inventory.CardDeckContainer;
import selnenor.vault.container.inventory.DeckRowsLayout;
import selnenor.vault.core.card.Card;
import selnenor.vault.core.card.CardEntry;
import selnenor.vault.core.card.CardPos;
import selnenor.vault.core.card.CardTooltipContext;
import selnenor.vault.core.card.CardUpgradeResult;
import selnenor.vault.core.card.CardUpgrades;
import selnenor.vault.core.card.binder.CardBinderView;
import selnenor.vault.core.card.deck.DeckLinks;
import selnenor.vault.core.card.deck.DeckRows;
import selnenor.vault.core.card.deck.DeckShape;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.init.ModOptions;
import selnenor.vault.item.BoosterPackItem;
import selnenor.vault.item.CardDeckItem;
import selnenor.vault.item.CardItem;
import selnenor.vault.item.CardItemRenderer;
import selnenor.vault.network.message.ServerboundCardBinderActionMessage;
import selnenor.vault.util.TextUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.lwjgl.glfw.GLFW;

public class CardBinderScreen extends CanvasContainerScreen<CardBinderContainer>
        implements KeepsOwnTextColours {
    private static final int WINDOW_WIDTH = 176;
    private static final int WINDOW_HEIGHT = 215;
    /**
     * One grid step: a 16-pixel item with a pixel of border on each side, which is why cell
     * backgrounds and hits are placed at x - 1, y - 1 with this size.
     */
    private static final int SLOT = 18;
    /**
     * Visible grid rows. GRID_HEIGHT, the scrollbar rail, maxScroll and the visible-band clamps in
     * juiceOne, popCell and onCellRightClick all derive from it.
     */
    private static final int ROWS = 5;

    // Book layout, window-relative
    private static final int BOOK_X = 50;
    private static final int BOOK_Y = 0;
    private static final int BOOK_WIDTH = 185;
    private static final int BOOK_HEIGHT = 124;
    private static final int SPINE_X = BOOK_X + 87;
    private static final int RINGS_X = BOOK_X + 83;
    private static final int RINGS_Y = BOOK_Y + 11;
    /**
     * Eleven rings RING_STEP apart starting at RINGS_Y, so the last ring's top sits at 11 + 10 * 9
     * = 101, inside the 124-pixel book.
     */
    private static final int RING_ROWS = 11;
    private static final int RING_STEP = 9;

    // Top strip
    private static final int TITLE_X = BOOK_X + 8;
    private static final int TITLE_Y = BOOK_Y + 6;
    private static final int GRID_X = BOOK_X + 7;
    private static final int GRID_Y = BOOK_Y + 17;
    private static final int GRID_WIDTH = 164;
    private static final int GRID_HEIGHT = ROWS * SLOT;
    /**
     * One pixel below GRID_Y, so a cell whose content y is 0 has its background, drawn at y - 1,
     * on the grid's top edge.
     */
    private static final int CELLS_TOP = GRID_Y + 1;
    /**
     * The rail starts at 50 + 172 = 222 and is 8 wide, ending at 230, where SIDE_X puts the side
     * pouch.
     */
    private static final int TRACK_X = BOOK_X + 172;
    private static final int TRACK_Y = BOOK_Y + 17;
    private static final int TRACK_WIDTH = 8;
    private static final int SORT_X = BOOK_X + 97;
    private static final int SORT_Y = BOOK_Y + 4;
    private static final int SORT_SIZE = 12;
    /**
     * The field starts at 111, two pixels right of the 12-pixel sort button at 97, and ends at
     * 169.
     */
    private static final int SEARCH_X = BOOK_X + 111;
    private static final int SEARCH_Y = BOOK_Y + 4;
    private static final int SEARCH_WIDTH = 58;
    private static final int SEARCH_HEIGHT = 12;
    /**
     * Passed to the text field as its length limit; the drawing code scrolls the text left rather
     * than truncating it.
     */
    private static final int SEARCH_MAX_LENGTH = 64;

    // Footer
    private static final int FOOTER_Y = BOOK_Y + 109;
    /**
     * Right edge for the footer's right-aligned text: 50 + 180 = 230, five pixels inside the
     * book's right edge at 235.
     */
    private static final int FOOTER_RIGHT = BOOK_X + 180;
    private static final int FOOTER_HIT_WIDTH = 74;

    // Side pouch beside the book
    private static final int SIDE_X = 230;
    private static final int SIDE_Y = 0;
    private static final int SIDE_WIDTH = 30;
    private static final int SIDE_HEIGHT = 101;
    private static final int JUICE_STOCK_X = SIDE_X + 9;
    private static final int JUICE_STOCK_Y = SIDE_Y + 7;
    private static final int JUICE_X = SIDE_X + 9;
    /**
     * JUICE_X is 239, so the 16-pixel button icon spans 239 to 255 and its middle is
     * ARROW_CENTER_X.
     */
    private static final int JUICE_Y = SIDE_Y + 27;
    // Centre of the juice button and of the upgrade arrow below it
    private static final int ARROW_CENTER_X = 247;

    // Upgrade arrow, drawn pixel by pixel
    private static final int ARROW_Y = 68;
    /**
     * Each '#' becomes one filled pixel in drawUpgradeArrow, row by row from ARROW_Y down. Every
     * row must keep seven characters for the centring at ARROW_CENTER_X - 3 to hold.
     */
    private static final String[] UPGRADE_ARROW = {
        "..###..",
        "..###..",
        "..###..",
        "#######",
        ".#####.",
        "..###..",
        "...#..."
    };

    /**
     * Serves both as the button's hit id and as its clickTwice key; refuseJuiceClick lets clicks
     * on this id through while juice is held.
     */
    private static final String JUICE_BUTTON_ID = "juiceButton";

    // The deck's panel as a drop target for a carried deck
    private static final String DECK_DROP_ID = "deckDrop";
    private static final float DECK_DROP_HOVER_ALPHA = 0.15F;

    /**
     * Both upgrade ids are matched in refuseJuiceClick, so renaming them changes which clicks
     * juice in hand refuses.
     */
    private static final String UPGRADE_SLOT_ID = "upgradeSlot";
    private static final String UPGRADE_RESULT_ID = "upgradeResult";
    private static final String JUICE_CURSOR_SHAKE = "juiceCursor";
    /**
     * A cell's hit id is this prefix plus its index in cells, not its entry id. hoveredCell,
     * onCellDrag and cardLookingForASlot parse the index back with Integer.parseInt, so the suffix
     * must stay a bare integer.
     */
    private static final String CELL_PREFIX = "cell:";

    // Player inventory window
    private static final int INVENTORY_X = 50;
    private static final int INVENTORY_Y = 125;
    private static final int INVENTORY_WIDTH = 176;
    private static final int INVENTORY_HEIGHT = 90;
    private static final int DECK_TOOLTIP_GAP = 4;
    /**
     * Subtracted from the x handed to m_6057_ in renderTooltips, so the deck card tooltip is
     * placed relative to the deck panel's right edge plus DECK_TOOLTIP_GAP rather than at the raw
     * x.
     */
    private static final int VANILLA_TOOLTIP_OFFSET = 12;

    // Tabs sit just above the book's top edge
    private static final int TABS_Y = -18;
    private static final int TAB_STEP = 19;
    /**
     * Tab hits are 18 wide, so TAB_STEP leaves a one-pixel gap between tabs; this gap is added on
     * top wherever the tab kind changes.
     */
    private static final int TAB_GROUP_GAP = 6;

    // Where booster reveals are drawn
    private static final float REVEAL_X = 138F;
    private static final float REVEAL_Y = 62F;

    // Movement past which a press on a card is taken for a drag rather than
    // a click
    private static final float DRAG_SLOP = 2F;

    // Size a juiced card shrinks to as it lands in the juice dock
    private static final float JUICE_LANDING_SIZE = 6.4F;

    // Arc of a juiced card's flight to the juice dock
    private static final float JUICE_FLIGHT_ARC = -6F;

    // Colours
    private static final int INK = 0x4E351B;
    private static final float FAINT = 0.5F;
    private static final int MARK_INK = 0x9C2A1A;
    private static final int WHITE = 0xFFFFFF;
    private static final int POP_GOLD = 0xFFE7A0;
    private static final int RED = 0xFF5555;
    private static final int YELLOW = 0xFFFF55;
    private static final int GRAY_TEXT = 0xAAAAAA;
    private static final int TIER_INK = 0xB0C0FA;
    private static final int MARK_TINT = 0xFF281E;
    private static final float MARK_TINT_ALPHA = 0.38F;
    private static final int PARTLY_MARKED_INK = 0xFF8070;
    private static final int DIM = 0x1E140A;
    private static final float DIM_ALPHA = 0.72F;

    // Tints for a card carried over the upgrade slot
    private static final int FITS_GREEN = 0x78FF78;
    private static final int DOES_NOT_FIT = 0x1E140A;
    private static final int JUICE_HOVER = 0xFFBE6E;
    private static final float JUICE_HOVER_ALPHA = 0.32F;
    private static final int UPGRADE_REFUSED_RED = 0xFF503C;
    private static final float CARRY_TINT_ALPHA = 0.35F;
    private static final int SHATTER_WHITE = 0xFFFFFF;
    /**
     * Prefixed to an entry id to key the popAt effect in popCell, so two cells landing at once get
     * separate effects.
     */
    private static final String CELL_LANDING_PREFIX = "cell-landing:";
    /**
     * Spring key for the window's left edge in m_6305_; the same key must be used every frame for
     * the slide to continue smoothly.
     */
    private static final String BOOK_SLIDE_KEY = "binder:bookslide";
    private static final int MARKED_BURST_RED = 0xFF8070;

    /**
     * Indexed in parallel with CardBinderSearch.TABS in drawTabs, so its order must follow that
     * list and it must be at least as long; a longer tab list makes TAB_ICONS.get throw.
     */
    private static final List<TextureAtlasRegion> TAB_ICONS = List.of(
            ScreenTextures.CARD_RED,
            ScreenTextures.CARD_YELLOW,
            ScreenTextures.CARD_GREEN,
            ScreenTextures.CARD_BLUE,
            ScreenTextures.CARD_ARCANE,
            ScreenTextures.CARD_RESOURCE,
            ScreenTextures.CARD_STAT,
            ScreenTextures.CARD_EVOLUTION,
            ScreenTextures.CARD_FOIL
    );

    /**
     * Supplies the visible cells and their animation (animatedX, animatedY, popScale, pop,
     * indexOf). Every change to sort, tabs or search is followed by markDirty on it.
     */
    private final CardBinderCells cellList = new CardBinderCells();
    /**
     * Booster reveals: a pack is queued on deposit, revealed when a REVEALED event arrives, and
     * the newest waiting one is cancelled on a FULL refusal. Cells it reports as arriving are not
     * drawn.
     */
    private final CardBinderQuickOpen quickOpen = new CardBinderQuickOpen();

    /**
     * Every edit calls onSearchChanged, so the tokens are parsed once per edit rather than once
     * per frame.
     */
    private final OptionsTextField search = new OptionsTextField("", SEARCH_MAX_LENGTH, this::onSearchChanged);

    // Keys of the active filter tabs
    private final Set<String> activeTabs = new HashSet<>();

    private final ItemStack juiceIcon = new ItemStack(ModItems.CARD_JUICE);

    private List<CardBinderSearch.Token> searchTokens = List.of();

    /**
     * Loaded from the saved options; setSort writes both values back, so the choice carries over
     * to the next opening.
     */
    private CardBinderSortOrder sortOrder = ModOptions.CARD_BINDER_SORT.getValue();

    private boolean sortReversed = ModOptions.CARD_BINDER_SORT_REVERSED.getValue();

    /**
     * Replaced every frame in drawWindow. Cell callbacks capture an index, not a cell, so they act
     * on whichever cell sits at that index when they run.
     */
    private List<CardBinderCells.Cell> cells = List.of();

    private final OptionsScroll gridScroll = new OptionsScroll();
    /**
     * gridScroll works in pixels and this holds its shown value in rows, e.g. 27 pixels shown
     * gives 1.5 rows.
     */
    private float scrollRows;

    private final OptionsWidgets widgets = new OptionsWidgets(canvas, input);

    // Upgrade box for binder, deck and upgrade-slot cards
    private final CardUpgradeBox upgradeBox = new CardUpgradeBox(canvas, input, effects, new UpgradeHost());

    // Two clicks so a stray click does not start shredding the book
    private final CanvasClickTwice clickTwice = new CanvasClickTwice(input, "cardBinder");

    // Juice is a thing in the hand, like a card or a booster pack
    private boolean juiceInHand;
    /**
     * The entry armed with juice in hand. The second press must hit both the same cell index and
     * the same entry id, so a re-sort between presses cannot juice a different card.
     */
    private long juiceArmedEntryId = -1L;

    // Where a cell juiced on its own was, for the burst when the server
    // answers
    private record JuiceSpot(float x, float y, int[] colours) {}

    /**
     * Keyed by entry id; an entry is removed when its JUICED_ONE event arrives in showJuicedOne.
     */
    private final Map<Long, JuiceSpot> juiceSpots = new HashMap<>();

    // Mark counts asked for but not yet confirmed by the server; each drops
    // once the server agrees or after a second and a half
    private record MarkOverride(int marked, long sinceMs) {}

    /**
     * Read through shownMarked so a cell shows the asked-for count at once.
     * dropSettledMarkOverrides removes an entry when the view agrees, the entry is gone or 1500 ms
     * pass, and a JUICED_MARKED event clears them all.
     */
    private final Map<Long, MarkOverride> markOverrides = new HashMap<>();

    // Hold space and sweep the mouse over cards to mark them. Which way the
    // sweep runs is decided at the first card touched and then sticks.
    private boolean spaceHeld;

    // True when space started the paint rather than the mouse
    private boolean paintBySpace;

    // Non-null while a sweep is running; true paints marks on, false clears
    // them
    @Nullable
    private Boolean paintMarks;

    /**
     * Entry ids already touched in the current sweep; startPaint clears it and adds the first
     * cell.
     */
    private final Set<Long> paintedEntries = new HashSet<>();

    // The mouse-up that ends a sweep must not also click a card and mark it
    private boolean paintedThisPress;

    // Cells whose card is flying to the juice dock, hidden while they fly
    private final Set<Long> juicingEntries = new HashSet<>();

    // Dragging a card out of the book onto the deck panel
    private long dragEntryId = -1L;

    private int dragDeckIndex = -1;

    /**
     * Shared by the binder drag and the deck drag, which never run at the same time because each
     * press starts one or the other.
     */
    private boolean dragMoved;

    /**
     * Press position in raw mouse coordinates, the same coordinates input.mouseX reports, so the
     * slop test needs no window offset.
     */
    private double downX;
    private double downY;

    // Where feedback for the last action pops, in window pixels
    private float lastActionX = REVEAL_X;
    private float lastActionY = REVEAL_Y;

    /**
     * Starts at -1 so the first frame records the total without pulsing the footer.
     */
    private int lastTotalCards = -1;

    // What the book held before a deposit, checked after it to pop the cell
    // each new card lands in
    @Nullable
    private Map<Long, Integer> entryCountsBeforeDeposit;

    /**
     * The view version last compared, so popCardsThatLanded only scans the entries when the view
     * has changed.
     */
    private int watchedViewVersion;

    // Only frames near a deposit check anything
    private long cardLandingWatchUntilMs;

    // The deck, drawn as the same rows it is played as
    private final DeckRowsView rows = new DeckRowsView(canvas, input);

    // Deck position the carried card was picked up from, if any
    @Nullable
    private CardPos carriedOrigin;

    // Link hints of the binder's cards for the hovered deck slot, cached per
    // deck version and slot
    private int deckHoverCacheVersion = -1;
    private int deckHoverCacheIndex = -1;
    /**
     * Keyed by entry id. It is valid only for the deck version and slot recorded above, and
     * deckHover clears it when either changes.
     */
    private final Map<Long, LinkHint> deckHoverCounts = new HashMap<>();
    /**
     * The highest link bonus among binder cards that fit the hovered slot. Badges whose bonus
     * reaches it are drawn as best, so ties are all highlighted.
     */
    private double deckHoverBestBonus;

    /**
     * Keyed by tier alone: the first card of a tier decides the juice range shown for every card
     * of that tier.
     */
    private final Map<Integer, int[]> juiceRangeByTier = new HashMap<>();
    /**
     * One remembered stack per deck slot position. trackDeckSnaps indexes it by the slot list's
     * position, so that list must not grow past this array's length.
     */
    private final ItemStack[] lastDeckCards = new ItemStack[56];

    // What the cursor is carrying, cached by stack identity
    @Nullable
    private ItemStack heldCardInfoStack;
    @Nullable
    private CardBinderCardInfo heldCardInfo;

    public CardBinderScreen(CardBinderContainer menu, Inventory inventory, Component title) {
        super(menu, inventory, title, WINDOW_WIDTH, WINDOW_HEIGHT);
    }

    @Override
    protected int fitHeight() {
        // A fixed height, unlike fitWidth, which follows the deck layout.
        return 251;
    }

    @Override
    protected int fitWidth() {
        DeckRowsLayout layout = m_6262_().getDeckLayout();
        if (layout == null) {
            return super.fitWidth();
        }
        return 260 - (49 - layout.width());
    }

    private CardBinderView view() {
        return m_6262_().getView();
    }

    /**
     * Every action carries the container id f_38840_ with one entry id and two int arguments;
     * actions that do not use them pass -1L and 0.
     */
    private void send(ServerboundCardBinderActionMessage.Action action, long entryId, int argument, int secondArgument) {
        ModNetwork.sendToServer(new ServerboundCardBinderActionMessage(
                m_6262_().f_38840_, action, entryId, argument, secondArgument));
    }

    /**
     * All pops share one style here: scale 1 to 1, rise of 12 and a 900 ms life.
     */
    private void pop(String text, float x, float y, int rgb, long now) {
        effects.pop(text, x, y, rgb, 1F, 1F, 12F, 900L, now);
    }

    // The book opens around its middle
    @Override
    protected float openedShare(long now) {
        // The opening runs 190 ms with a cubic ease-out; openScale is derived from it, so both
        // finish together.
        return openProgress(now, 190L, Easing.EASE_OUT_CUBIC);
    }

    @Override
    protected float openScale(long now) {
        return Mth.m_14179_(openedShare(now), 0.965F, 1.0F);
    }

    @Override
    protected float openScaleCenterX() {
        // 50 + 185 / 2 = 142.5, so the opening scale grows out from the book's middle and not from
        // the whole window's.
        return BOOK_X + BOOK_WIDTH * 0.5F;
    }

    @Override
    protected float openScaleCenterY() {
        return BOOK_Y + BOOK_HEIGHT * 0.5F;
    }

    @Override
    protected void drawWindow(long now) {
        handleServerEvents(now);
        handleUpgradeResults(now);

        cells = cellList.cells(view(), sortOrder, sortReversed, activeTabs, searchTokens, now);
        // Deposits are caught by their landing in the view
        popCardsThatLanded(now);
        clickTwice.disarmWhenLeft();
        sweepMarksUnderSpace();
        dropSettledMarkOverrides(now);
        // Run before any drawing that reads the deckSnap pulses, so a changed card flashes in the
        // frame it is first seen.
        trackDeckSnaps();

        // Drawn first so the pouch, book and tabs all lie over the inventory window.
        drawInventoryWindow();

        // The side pouch the juice button sits in, drawn before the book so
        // the book lands over its edge
        canvas.nineSlice(ScreenTextures.CARD_BINDER_BACKGROUND, SIDE_X, SIDE_Y, SIDE_WIDTH, SIDE_HEIGHT);

        drawBook(now);
        drawTabs();
        drawDeckPanel();
        drawDeckDropTarget();
        drawJuiceDock();
        drawJuiceButton();
        drawUpgradeSlot();
        drawUpgradeArrow(now);
        drawUpgradeResult();
    }

    @Override
    protected void drawUnderCarriedItem(long now) {
        drawDeckOverlays(now);
        drawUpgradeSlotCarryTint();
    }

    @Override
    protected void drawOverSlots(long now) {
        quickOpen.draw(canvas, now, REVEAL_X, REVEAL_Y, this::popCell);
        drawDragGhost();
        drawDeckLinkBadges();
        // The mouse position is passed less f_97735_ and f_97736_, the same conversion used for
        // every window-relative point in this class.
        upgradeBox.draw((float) input.mouseX() - f_97735_, (float) input.mouseY() - f_97736_, now);
        drawJuiceCursor(now);
    }

    private void handleServerEvents(long now) {
        // Loops until pollEvent returns null, so all queued events are handled in one frame. Each
        // event has both a kind and a refusal, and both switches run for it.
        CardBinderView.Event event;
        while ((event = view().pollEvent()) != null) {
            switch (event.kind()) {
                case REVEALED -> {
                    CardBinderView.Entry entry = view().getEntry(event.entryId());
                    if (entry != null) {
                        // The entry may already be gone, so the reveal is skipped; the last
                        // argument is true only when the binder holds exactly one copy.
                        quickOpen.reveal(entry, CardBinderCardInfo.of(entry).name(), entry.getCount() == 1);
                    }
                }
                case JUICED_MARKED -> {
                    // Pops at (247, 23), just above the juice button.
                    pop("+" + formatNumber(event.amount()) + " Card Juice", ARROW_CENTER_X, JUICE_Y - 4, YELLOW, now);
                    input.pulse("juicePop");
                    input.pulse("footerCount");
                    effects.burst(ARROW_CENTER_X, JUICE_Y + 8, 12, new int[] {POP_GOLD, WHITE, PARTLY_MARKED_INK}, 40F,
                            450L, 90F, false);
                    // The flying cards are gone now
                    juicingEntries.clear();
                    // And the optimistic counts with them, which the view
                    // now agrees with
                    markOverrides.clear();
                }
                case JUICED_ONE -> showJuicedOne(event.entryId(), event.amount(), now);
                case DECK_MOVED -> {
                    // For amount 3 and secondAmount 1 the phrase is "Moved 3 cards, 1 to the
                    // binder"; when secondAmount is 0 the tail is left off.
                    String phrase = "Moved " + event.amount()
                            + (event.amount() == 1 ? " card" : " cards")
                            + (event.secondAmount() > 0
                            ? ", " + event.secondAmount() + " to the binder"
                            : "");
                    pop(phrase, lastActionX, lastActionY, YELLOW, now);
                }
                default -> {}
            }
            switch (event.refusal()) {
                case FULL -> {
                    // Anything still waiting to be revealed is taken back,
                    // because the server refused it
                    pop("Binder full", lastActionX, lastActionY, RED, now);
                    input.pulse("footerCount");
                    quickOpen.cancelNewestWaiting();
                }
                case NOT_OWNER -> {
                    pop("Only " + view().getOwnerName() + " can do that", lastActionX, lastActionY, RED, now);
                    // The server refused, so cells hidden for their flight to the dock are shown
                    // again.
                    juicingEntries.clear();
                }
                case NO_ROOM -> pop("Inventory full", lastActionX, lastActionY, RED, now);
                case DOES_NOT_FIT -> pop("Doesn't fit", lastActionX, lastActionY, RED, now);
                case DECK_LOCKED -> pop("Can't swap decks here", lastActionX, lastActionY, RED, now);
                default -> {}
            }
        }
        // Any change in the total pulses the footer, including changes from other players, except
        // on the very first frame.
        if (view().getTotalCards() != lastTotalCards) {
            if (lastTotalCards >= 0) {
                input.pulse("footerCount");
            }
            lastTotalCards = view().getTotalCards();
        }
    }


    private void drawInventoryWindow() {
        canvas.nineSlice(ScreenTextures.DEFAULT_WINDOW_BACKGROUND, INVENTORY_X, INVENTORY_Y, INVENTORY_WIDTH,
                INVENTORY_HEIGHT);

        // A slot background under each of the player's 36 slots
        for (int i = 0; i < 36; i++) {
            Slot slot = m_6262_().f_38839_.get(i);
            canvas.sprite(ScreenTextures.INSET_ITEM_SLOT_BACKGROUND, slot.f_40220_ - 1, slot.f_40221_ - 1);
        }
    }

    private void drawBook(long now) {
        // Registered over the whole book before the inner hits, so clicks between controls still
        // land on a known id.
        input.hit(canvas, "book", BOOK_X, BOOK_Y, BOOK_WIDTH, BOOK_HEIGHT);
        canvas.nineSlice(ScreenTextures.CARD_BINDER_BACKGROUND, BOOK_X, BOOK_Y, BOOK_WIDTH, BOOK_HEIGHT);
        // The spine is two pixels wide at 137; the rings at 133 sit over it.
        canvas.threeSliceVertical(ScreenTextures.CARD_BINDER_VERTICAL_SEPARATOR, SPINE_X, BOOK_Y, 2, BOOK_HEIGHT);

        // Rings evenly spaced down the spine
        for (int i = 0; i < RING_ROWS; i++) {
            canvas.sprite(ScreenTextures.CARD_BINDER_BINDER, RINGS_X, RINGS_Y + i * RING_STEP);
        }

        canvas.text(f_96539_.getString(), TITLE_X, TITLE_Y, INK, false);
        drawSearch(now);
        drawGrid(now);
        drawScrollbar();
        drawSortButton(now);
        drawFooter(now);
    }

    private void drawSearch(long now) {
        canvas.nineSlice(ScreenTextures.CARD_BINDER_SLOT_9, SEARCH_X, SEARCH_Y, SEARCH_WIDTH, SEARCH_HEIGHT);
        // The hit stops 9 pixels short of the field's right edge, leaving room for the "?" help
        // hit at its end.
        input.hit(canvas, "search", SEARCH_X, SEARCH_Y, SEARCH_WIDTH - 9, SEARCH_HEIGHT)
                .onClick(() -> search.setFocused(true));

        String value = search.value();
        // The caret is shown for 500 ms and hidden for 500 ms, and never when the field is
        // unfocused.
        boolean caretShown = search.isFocused() && (now / 500L) % 2L == 0L;
        // Clipped to the field's inside less the help area, so long text cannot spill over the
        // "?".
        canvas.pushClip(SEARCH_X + 2F, SEARCH_Y + 1F, SEARCH_WIDTH - 13F, SEARCH_HEIGHT - 2F);
        if (!value.isEmpty()) {
            int width = canvas.textWidth(value);
            // Keep the end of the text on screen, which is where most typing is
            int offset = Math.min(0, SEARCH_WIDTH - 16 - width);
            if (search.isAllSelected()) {
                // Only a select-all is highlighted; other selections are not drawn.
                canvas.fill(SEARCH_X + 3F + offset, SEARCH_Y + 1F, width, SEARCH_HEIGHT - 2F, 0x3B5BA5);
            }
            canvas.text(value, SEARCH_X + 3 + offset, SEARCH_Y + 2, INK, false);
            if (caretShown) {
                // The caret sits one pixel right of the text's end, moved by the same offset as
                // the text.
                canvas.fill(SEARCH_X + 4 + offset + width, SEARCH_Y + 2, 1F, 8F, INK);
            }
        } else if (caretShown) {
            canvas.fill(SEARCH_X + 3F, SEARCH_Y + 2, 1F, 8F, INK);
        } else if (!search.isFocused()) {
            canvas.pushOpacity(FAINT);
            canvas.text("Search...", SEARCH_X + 3F, SEARCH_Y + 2, INK, false);
            canvas.popOpacity();
        }
        canvas.popClip();

        canvas.pushOpacity(FAINT);
        canvas.textCentered("?", SEARCH_X + SEARCH_WIDTH - 5.5F, SEARCH_Y + 2, INK, false);
        canvas.popOpacity();
        input.hit(canvas, "searchHelp", SEARCH_X + SEARCH_WIDTH - 10, SEARCH_Y + 2, 9, 9)
                .tooltip(CardBinderScreen::searchHelp);
    }

    private static List<Component> searchHelp() {
        return List.of(
                new TextComponent("Search for cards using the following syntax:").m_130940_(ChatFormatting.WHITE),
                new TextComponent("  - §2[name]§r to search for Card names").m_130940_(ChatFormatting.GRAY),
                new TextComponent("  - §2colors=red,green,blue,yellow§r to filter by colours of a card").m_130940_(ChatFormatting.GRAY),
                new TextComponent("  - §2type[=]stat,arcane,linked,resource§r to filter by the type of a card").m_130940_(ChatFormatting.GRAY),
                new TextComponent("  - §2groups=foil,utility,defensive,essence,offensive§r to filter by card groups").m_130940_(ChatFormatting.GRAY),
                new TextComponent("  - §2tier[</>/=][number]§r to filter by a cards tier").m_130940_(ChatFormatting.GRAY)
        );
    }

    private void onSearchChanged(String value) {
        // Old tokens are dropped and the list rebuilt, and the scroll goes back to the top because
        // the old row may no longer exist.
        searchTokens = CardBinderSearch.parse(value);
        cellList.markDirty();
        gridScroll.setTarget(0F);
    }

    private int maxScroll() {
        // Never fewer than five rows
        int rawRows = Math.max(ROWS, (cells.size() + 8 - 1) / 8);
        return Math.max(0, rawRows - ROWS);
    }

    private float cellScreenX(int index) {
        // Static grid position, without animation. Hits and effects use it; drawCell uses the
        // animated position.
        return BOOK_X + CardBinderCells.contentX(index);
    }

    private float cellScreenY(int index) {
        return CELLS_TOP + CardBinderCells.contentY(index) - scrollRows * SLOT;
    }

    private void drawGrid(long now) {
        // The limit is maxScroll rows in pixels, so it shrinks at once when a filter removes rows.
        gridScroll.update(maxScroll() * SLOT, input.deltaSeconds(), 20F);
        scrollRows = gridScroll.shown() / (float) SLOT;

        // One hit over the whole grid, for clicks between the cells
        input.hit(canvas, "grid", GRID_X, GRID_Y, GRID_WIDTH, GRID_HEIGHT)
                .scrollsList(this::scrollGrid)
                .onClick(this::onGridClicked)
                .onRightClick(this::onGridClicked);

        canvas.pushClip(GRID_X, GRID_Y, GRID_WIDTH, GRID_HEIGHT);

        int firstRow = (int) Math.floor(scrollRows);
        // Both ends are inclusive: at 1.5 rows this covers rows 1 to 7, more than the partly
        // visible ones, and the clip hides the extra.
        int lastRow = (int) Math.ceil(scrollRows + ROWS);

        for (int row = firstRow; row <= lastRow; row++) {
            for (int column = 0; column < 8; column++) {
                int index = row * 8 + column;
                float x = cellScreenX(index);
                float y = cellScreenY(index);
                canvas.sprite(ScreenTextures.CARD_BINDER_SLOT_BACKGROUND, x - 1, y - 1);
                // Hits are registered even for indices past the last cell, so empty slots still
                // take deposits and scroll the list.
                registerCellHit(index, x, y);
            }
        }

        // The hovered deck slot is measured once per frame, not once per cell
        DeckHover deckHover = deckHover();

        for (int row = firstRow; row <= lastRow; row++) {
            for (int column = 0; column < 8; column++) {
                int index = row * 8 + column;
                if (index < cells.size()) {
                    drawCell(index, cells.get(index), deckHover, now);
                }
            }
        }

        canvas.popClip();
    }

    private void registerCellHit(int index, float x, float y) {
        OptionsInput.Hit hit = input.hit(canvas, CELL_PREFIX + index, x - 1, y - 1, SLOT, SLOT)
                .scrollsList(this::scrollGrid)
                .onDown(() -> onCellDown(index))
                .onDrag(this::onCellDrag)
                .onUp(this::onCellUp)
                .onClick(() -> onCellClick(index))
                .onRightClick(() -> onCellRightClick(index));

        CardBinderCells.Cell cell = cellAt(index);
        // Empty slots, an active drag and an open upgrade box get no tooltip; the hit itself is
        // kept.
        if (cell == null || dragEntryId >= 0L || upgradeBox.isOpen()) {
            return;
        }
        if (juiceInHand) {
            // Shown left of the cursor, so the juice icon drawn at the cursor does not cover it.
            hit.tooltip(() -> juiceInHandTooltip(cell, index)).tooltipLeftOfCursor(0F);
        } else {
            hoverTooltips.showItem(hit.id(), cell.entry().getStack());
            hit.tooltip(() -> cellTooltipExtras(cell));
        }
    }

    private void scrollGrid(int direction) {
        upgradeBox.close();
        // Snaps to whole rows from the target, not the shown value: a target of 27 pixels rounds
        // to row 2, and one step down gives row 3, clamped to maxScroll. The upgrade box is closed
        // first because it was placed at the cell's old position.
        int row = Math.round(gridScroll.target() / (float) SLOT) + direction;
        gridScroll.setTarget(Mth.m_14045_(row, 0, maxScroll()) * SLOT);
    }

    @Nullable
    private CardBinderCells.Cell cellAt(int index) {
        // Any index outside cells gives null, including one parsed from a stale hover id.
        return index >= 0 && index < cells.size() ? cells.get(index) : null;
    }

    private void drawCell(int index, CardBinderCells.Cell cell, @Nullable DeckHover deckHover, long now) {
        long id = cell.id();
        // A pressed cell counts as dragged away only after the slop is passed, so a still press
        // leaves it drawn.
        boolean draggedAway = dragEntryId == id && dragMoved;
        // Cells flying to the juice dock, arriving from a booster or dragged
        // away whole are not drawn
        if (juicingEntries.contains(id) || quickOpen.isArriving(id) || draggedAway && cell.entry().getCount() <= 1) {
            return;
        }
        // Animated positions let cells glide to their new index after a sort, filter or deposit.
        float x = BOOK_X + cellList.animatedX(cell, index, now);
        float y = CELLS_TOP + cellList.animatedY(cell, index, now) - scrollRows * SLOT;
        float pop = cellList.popScale(cell, now);
        // Scaled about the cell's middle: at a pop scale of 1.25 the item is 20 pixels wide and
        // starts 2 pixels left of x.
        float drawn = 16F * pop;
        canvas.item(cell.entry().getStack(), x + 8F - drawn / 2F, y + 8F - drawn / 2F, drawn);

        // A dragged stack of 3 shows 2, and a count of 1 or less shows no number.
        int shownCount = cell.entry().getCount() - (draggedAway ? 1 : 0);
        if (shownCount > 1) {
            canvas.textRight(String.valueOf(shownCount), x + 17, y + 9, WHITE, true);
        }
        drawCellMarks(cell, x, y);
        drawCellFit(cell, x, y, deckHover);

        // No hover highlight while a binder card is dragged, because the drop target is the deck.
        if (input.isHovered(CELL_PREFIX + index) && dragEntryId < 0L) {
            if (juiceInHand) {
                canvas.fill(x, y, 16F, 16F, JUICE_HOVER, JUICE_HOVER_ALPHA);
            } else {
                canvas.fill(x, y, 16F, 16F, WHITE, FAINT);
            }
        }
        if (clickTwice.isArmed(CELL_PREFIX + index)) {
            clickTwice.drawCorners(canvas, CELL_PREFIX + index, x - 1, y - 1, SLOT, SLOT);
        }
    }

    // A red tint under a marked card and the juice icon on its corner,
    // fading in rather than appearing
    private void drawCellMarks(CardBinderCells.Cell cell, float x, float y) {
        // The tint's alpha eases toward 1 or 0, so after unmarking the tint fades out while the
        // icon, which needs marked above 0, goes at once.
        int marked = shownMarked(cell);
        float markAlpha = input.spring("mark:" + cell.id(), marked > 0 ? 1F : 0F, 22F);
        if (markAlpha <= 0.01F) {
            return;
        }
        canvas.fill(x, y, 16F, 16F, MARK_TINT, MARK_TINT_ALPHA * markAlpha);
        if (marked <= 0) {
            return;
        }
        // The icon lands bigger and settles
        float popProgress = input.pulseProgress("markPop:" + cell.id(), 240L);
        float pop = popProgress >= 0F
                ? Mth.m_14179_(Easing.EASE_OUT_BACK.calc(popProgress), 1.8F, 1F)
                : 1F;
        float drawn = 8F * pop;
        canvas.pushOpacity(markAlpha);
        // The 8-pixel icon is centred at x + 12, y + 12, in the cell's bottom-right corner.
        canvas.item(juiceIcon, x + SLOT - 6F - drawn / 2F, y + SLOT - 6F - drawn / 2F, drawn);
        canvas.popOpacity();
        // A partly marked stack shows how many are marked
        if (marked < cell.entry().getCount()) {
            // Drawn at the cell's top-left corner, clear of the stack count at the bottom-right.
            canvas.text(String.valueOf(marked), x, y, PARTLY_MARKED_INK, true);
        }
    }

    private void drawCellFit(CardBinderCells.Cell cell, float x, float y, @Nullable DeckHover deckHover) {
        float dim = 0F;
        LinkHint hint = LinkHint.NONE;
        // Dimming only happens while a deck slot is hovered with an empty hand; otherwise the dim
        // eases back to 0.
        if (deckHover != null) {
            // Cards that cannot go into the hovered deck slot are dimmed
            boolean fits = DeckRows.takes(
                    deckHover.deck().getDeck(), deckHover.position(), cell.info().card());
            dim = fits ? 0F : 1F;
            // Link hints are only worked out for cards that fit and have a scaler.
            if (fits && cell.info().hasScaler()) {
                hint = deckHoverCount(cell.entry().getId(), cell.info(), deckHover);
                // A scaler with nothing to link to is half dimmed
                if (hint.count() == 0) {
                    dim = 0.5F;
                }
            }
        }
        // Keyed per entry id rather than per index, so a cell keeps its fade when its index
        // changes.
        float dimAlpha = input.spring("dim:" + cell.id(), dim, 16F);
        if (dimAlpha > 0.01F) {
            canvas.fill(x, y, 16F, 16F, DIM, DIM_ALPHA * dimAlpha);
        }

        if (hint.count() > 0 && deckHover != null) {
            // Drawn as best when this card's bonus reaches the best among all fitting scalers.
            rows.drawLinkBadge(x, y, hint.count(), hint.bonus() >= deckHoverBestBonus);
        }
    }

    private List<Component> cellTooltipExtras(CardBinderCells.Cell cell) {
        List<Component> lines = new ArrayList<>();
        // Uses the view's marked count rather than shownMarked, so a pending change is not in the
        // tooltip until the server agrees.
        int marked = cell.entry().getMarked();
        if (marked > 0) {
            int[] range = juiceRange(cell.info());
            // Per-card range times the marked count: a 2-5 range with 3 marked reads "3 marked:
            // +6-15 Card Juice".
            String amount = formatRange(range[0] * marked, range[1] * marked);
            String label = marked > 1 ? marked + " marked: +" + amount : "Marked: +" + amount;
            lines.add(new TextComponent(label + " Card Juice").m_130940_(ChatFormatting.RED));
        }
        if (cell.entry().getCount() > 1) {
            lines.add(new TextComponent(cell.entry().getCount() + " in the binder")
                    .m_130940_(ChatFormatting.DARK_GRAY));
        }
        return lines;
    }

    private List<Component> juiceInHandTooltip(CardBinderCells.Cell cell, int index) {
        List<Component> lines = new ArrayList<>();
        lines.add(new TextComponent(cell.info().name()).m_130940_(ChatFormatting.WHITE));
        // While armed, the line asks for the second click; otherwise it gives the single-card
        // juice range.
        boolean armed = clickTwice.isArmed(CELL_PREFIX + index);
        int[] range = juiceRange(cell.info());
        lines.add(armed
                ? new TextComponent(CanvasClickTwice.hint(true, "juice one"))
                .m_130940_(ChatFormatting.YELLOW)
                : new TextComponent(CanvasClickTwice.hint(false, "juice one") + ": +"
                + formatRange(range[0], range[1]) + " Card Juice")
                .m_130940_(ChatFormatting.GRAY));
        int count = cell.entry().getCount();
        if (count > 1) {
            lines.add(new TextComponent(count + " in the binder, one goes each time"
                    + (shownMarked(cell) > 0 ? " (marked ones first)" : ""))
                    .m_130940_(ChatFormatting.DARK_GRAY));
        }
        return lines;
    }

    private int[] juiceRange(CardBinderCardInfo info) {
        // Computed from the first card stack seen for the tier, which must be a CardItem stack for
        // the cast to succeed; the range is the main output's min and max counts.
        return juiceRangeByTier.computeIfAbsent(info.tier(), tier -> {
            ItemStack card = info.stack();
            ChanceItemStackEntry output = ((CardItem) card.m_41720_()).getOutput(card).getMainOutput();
            return new int[] {output.getMinCount(), output.getMaxCount()};
        });
    }

    private static String formatNumber(int value) {
        return TextUtil.fullNumber(value);
    }

    private static String formatRange(int min, int max) {
        // Equal ends print one number: (4, 4) gives "4" and (2, 5) gives "2-5".
        return min == max ? formatNumber(min) : formatNumber(min) + "-" + formatNumber(max);
    }

    private void drawScrollbar() {
        // The rail, with the thumb running a pixel inside it
        canvas.nineSlice(ScreenTextures.CARD_BINDER_SLOT_9, TRACK_X, TRACK_Y, TRACK_WIDTH,
                ROWS * SLOT);

        OptionsInput.Hit hit = widgets.slimScrollbar("scrollbar", TRACK_X + 1F,
                TRACK_Y + 1F, ROWS * SLOT - 2F, maxScroll() * SLOT, gridScroll, SLOT);
        // When slimScrollbar returns null, a plain hit over the rail still carries the tooltip.
        if (hit == null) {
            hit = input.hit(canvas, "scrollbar", TRACK_X, TRACK_Y, TRACK_WIDTH, ROWS * SLOT);
        }
        hit.tooltip(() -> List.of(
                new TextComponent(formatNumber(cells.size()) + " shown of "
                        + formatNumber(view().getTotalCards()) + " cards").m_130940_(ChatFormatting.WHITE),
                new TextComponent("Row " + (Math.round(scrollRows) + 1) + " of "
                        + Math.max(1, (cells.size() + 8 - 1) / 8)).m_130940_(ChatFormatting.GRAY)));
    }

    private void drawSortButton(long now) {
        String id = "sortButton";
        // Pressed takes priority over hover when picking the sprite.
        TextureAtlasRegion sprite = input.isPressed(id)
                ? ScreenTextures.CARD_BINDER_SORT_BUTTON_PRESSED
                : input.isHovered(id)
                ? ScreenTextures.CARD_BINDER_SORT_BUTTON_HOVER
                : ScreenTextures.CARD_BINDER_SORT_BUTTON;
        canvas.sprite(sprite, SORT_X, SORT_Y);

        input.hit(canvas, id, SORT_X, SORT_Y, SORT_SIZE, SORT_SIZE)
                .onClick(() -> {
                    // A left click moves to the next order and always clears the reverse.
                    setSort(sortOrder.next(), false);
                    pop(sortOrder.label(), SORT_X + SORT_SIZE / 2F, SORT_Y - 4F, POP_GOLD, input.now());
                })
                .onRightClick(() -> {
                    // A right click keeps the order and flips the reverse.
                    setSort(sortOrder, !sortReversed);
                    pop(sortOrder.label() + (sortReversed ? ", reversed" : ""), SORT_X + SORT_SIZE / 2F, SORT_Y - 4F,
                            POP_GOLD, input.now());
                })
                .tooltip(this::sortTooltip);
    }

    private void setSort(CardBinderSortOrder order, boolean reversed) {
        // Each change is saved to options and marks the cells dirty, so the next frame re-sorts.
        sortOrder = order;
        sortReversed = reversed;
        ModOptions.CARD_BINDER_SORT.setValue(order);
        ModOptions.CARD_BINDER_SORT_REVERSED.setValue(reversed);
        cellList.markDirty();
    }

    private List<Component> sortTooltip() {
        List<Component> lines = new ArrayList<>();
        lines.add(new TextComponent("Sort").m_130940_(ChatFormatting.WHITE));
        for (CardBinderSortOrder order : CardBinderSortOrder.values()) {
            boolean current = order == sortOrder;
            // Only the current order shows the reverse, and it gets a "> " marker in yellow.
            String line = (current ? "> " : "   ") + order.label() + (current && sortReversed ? ", reversed" : "");
            lines.add(new TextComponent(line).m_130940_(current ? ChatFormatting.YELLOW : ChatFormatting.GRAY));
        }
        return lines;
    }

    private void drawFooter(long now) {
        CardBinderView view = view();

        // A binder whose old cards could not be moved only says so
        String error = view.getMigrationError();
        // With a migration error the footer shows only the error, with no count, marks or shown
        // total.
        if (error != null) {
            canvas.text("Old cards not moved", TITLE_X, FOOTER_Y, MARK_INK, false);
            input.hit(canvas, "footerCount", TITLE_X - 1, FOOTER_Y - 1, 104, 10)
                    .tooltip(() -> List.of(
                            new TextComponent("This binder's old cards could not be moved").m_130940_(ChatFormatting.RED),
                            new TextComponent("They are safe in the block as they were (" + error + ").").m_130940_(ChatFormatting.GRAY),
                            new TextComponent("It tries again when the world loads.").m_130940_(ChatFormatting.DARK_GRAY)));
            return;
        }

        int total = view.getTotalCards();
        int limit = view.getCardLimit();
        // A limit of 0 or less means no limit: the count reads "N cards" and the binder is never
        // full.
        boolean full = limit > 0 && total >= limit;
        String countText = limit > 0 ? formatNumber(total) + " / " + formatNumber(limit) : formatNumber(total) + " cards";
        float popProgress = input.pulseProgress("footerCount", 320L);
        // The footer text pops from 1.25 times back to 1 over 320 ms after each "footerCount"
        // pulse.
        float pop = popProgress >= 0F ? Mth.m_14179_(Easing.EASE_OUT_BACK.calc(popProgress), 1.25F, 1F) : 1F;
        drawScaledText(countText, TITLE_X, FOOTER_Y, full ? MARK_INK : INK, pop);

        // Counted when the footer is drawn and captured by the tooltip.
        int inDeck = cardsInDeck();
        input.hit(canvas, "footerCount", TITLE_X - 1, FOOTER_Y - 1, FOOTER_HIT_WIDTH, 10)
                .tooltip(() -> {
                    List<Component> lines = new ArrayList<>();
                    lines.add(new TextComponent("Cards in this binder").m_130940_(ChatFormatting.WHITE));
                    lines.add(new TextComponent(formatNumber(total)
                            + (limit > 0 ? " of " + formatNumber(limit) + (full ? ": full" : "") : ""))
                            .m_130940_(full ? ChatFormatting.RED : ChatFormatting.GRAY));
                    if (m_6262_().getDeckContainer() != null) {
                        // Shown only when a deck container exists.
                        lines.add(new TextComponent(inDeck + " more in the deck").m_130940_(ChatFormatting.DARK_GRAY));
                    }
                    return lines;
                });

        // Right aligned to the book's edge: the marked count, or how many
        // cards a filter leaves shown
        int marked = view.getMarkedCards();
        if (marked > 0) {
            canvas.textRight(formatNumber(marked) + " marked", FOOTER_RIGHT, FOOTER_Y, MARK_INK, false);
        } else if (!searchTokens.isEmpty() || !activeTabs.isEmpty()) {
            canvas.pushOpacity(FAINT);
            canvas.textRight(formatNumber(cells.size()) + " shown", FOOTER_RIGHT, FOOTER_Y, INK, false);
            canvas.popOpacity();
        }
    }

    // Text scaled around its own centre
    private void drawScaledText(String text, float x, float y, int rgb, float scale) {
        // Scale 1 skips the pose work.
        if (scale == 1F) {
            canvas.text(text, x, y, rgb, false);
            return;
        }
        PoseStack pose = canvas.pose();
        // Scaled about a centre taken as x plus half the text's width and y + 4: text 40 pixels
        // wide at x 58 uses (78, y + 4).
        float centreX = x + canvas.textWidth(text) / 2F;
        float centreY = y + 4F;
        // The pose is pushed before and popped after the scaled draw, so the scale does not leak
        // into later drawing.
        pose.m_85836_();
        pose.m_85837_(centreX, centreY, 0D);
        pose.m_85841_(scale, scale, 1F);
        pose.m_85837_(-centreX, -centreY, 0D);
        canvas.text(text, x, y, rgb, false);
        pose.m_85849_();
    }

    private int cardsInDeck() {
        // One count per slot whose m_6657_() is true, whatever the stack size.
        int count = 0;
        for (CardBinderContainer.DeckCardSlot slot : m_6262_().getDeckSlots()) {
            if (slot.m_6657_()) {
                count++;
            }
        }
        return count;
    }

    // Filter tabs along the top edge, with a gap between groups of
    // different kinds
    private void drawTabs() {
        int x = BOOK_X;
        List<CardBinderSearch.Tab> tabs = CardBinderSearch.TABS;
        for (int index = 0; index < tabs.size(); index++) {
            CardBinderSearch.Tab tab = tabs.get(index);
            boolean first = index == 0;
            boolean last = index == tabs.size() - 1;
            boolean active = activeTabs.contains(tab.key());

            // A seam between two different group kinds
            if (index > 0 && tabs.get(index - 1).kind() != tab.kind() && !last) {
                x += TAB_GROUP_GAP;
            }

            // First, last and middle tabs use different sprites, each with a selected variant.
            TextureAtlasRegion background = active
                    ? first
                    ? ScreenTextures.CARD_BINDER_TAB_LEFT_SELECTED
                    : last
                    ? ScreenTextures.CARD_BINDER_TAB_RIGHT_SELECTED
                    : ScreenTextures.CARD_BINDER_TAB_MIDDLE_SELECTED
                    : first
                    ? ScreenTextures.CARD_BINDER_TAB_LEFT
                    : last ? ScreenTextures.CARD_BINDER_TAB_RIGHT : ScreenTextures.CARD_BINDER_TAB_MIDDLE;
            canvas.sprite(background, x, TABS_Y);
            // An active tab's icon is drawn two pixels higher, at 5 rather than 7.
            canvas.sprite(TAB_ICONS.get(index), x + 4, TABS_Y + (active ? 5 : 7));

            input.hit(canvas, "tab:" + tab.key(), x, TABS_Y, 18, 18)
                    .onClick(() -> {
                        // remove returns false when the key was absent, so one call toggles the
                        // tab.
                        if (!activeTabs.remove(tab.key())) {
                            activeTabs.add(tab.key());
                        }
                        cellList.markDirty();
                    })
                    .tooltip(() -> List.of(new TextComponent(tab.name())
                            .m_130940_(activeTabs.contains(tab.key()) ? ChatFormatting.GREEN : ChatFormatting.RED)));

            x += TAB_STEP;
        }
    }

    /** Where the deck's panel stands in window pixels. */
    public record DeckPanelBounds(int x, int y, int width, int height) {
        /**
         * Exclusive right edge; the deck tooltip and upgrade box are placed from it.
         */
        int right() {
            return x + width;
        }

        int bottom() {
            return y + height;
        }
    }

    @Override
    public void m_6305_(@NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        // The book eases to its place, so the book and the deck panel taken
        // together stay in the middle of the screen
        f_97735_ = Math.round(input.spring(BOOK_SLIDE_KEY, centredLeft(), 14F));
        super.m_6305_(poseStack, mouseX, mouseY, partialTick);
    }

    @Override
    protected void renderSlotItems(@NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        // Rainbow card sides are shown around the deck's cards while the
        // slot items are drawn
        DeckRowsView.Frame frame = deckFrame();
        CardDeckContainer deck = m_6262_().getDeckContainer();
        if (frame == null || deck == null) {
            super.renderSlotItems(poseStack, mouseX, mouseY, partialTick);
            return;
        }
        CardItemRenderer.INSTANCE.showDeckSides(rows.rainbowSideStacks(
                frame, pos -> deck.m_8020_(DeckShape.gridIndex(pos))));
        // The sides are cleared in finally, so an exception while drawing cannot leave them set
        // for later item drawing.
        try {
            super.renderSlotItems(poseStack, mouseX, mouseY, partialTick);
        } finally {
            CardItemRenderer.INSTANCE.clearDeckSides();
        }
    }

    /**
     * The window's left edge with the book and its deck panel acting as one:
     * the whole group centres on the screen.
     */
    private int centredLeft() {
        // Centres the book alone when there is no panel, or the group from the panel's left (or
        // the inventory's, if further left) to the pouch's right edge at 260. With a screen 400
        // wide and a panel at -60 the group is 320 wide, and the left is round(40) + 60 = 100.
        DeckPanelBounds deckPanel = deckPanelBounds();
        if (deckPanel == null) {
            // Without a panel, a screen 400 wide gives round(107.5) = 108 for the book, and the
            // window's left is 108 - 50 = 58.
            return Math.round((f_96543_ - BOOK_WIDTH) / 2F) - INVENTORY_X;
        }
        int groupLeft = Math.min(INVENTORY_X, deckPanel.x());
        int groupWidth = SIDE_X + SIDE_WIDTH - groupLeft;
        return Math.round((f_96543_ - groupWidth) / 2F) - groupLeft;
    }

    /** {@code null} until both the deck layout and the deck container are there. */
    @Nullable
    private DeckPanelBounds deckPanelBounds() {
        DeckRowsLayout layout = m_6262_().getDeckLayout();
        if (layout == null || m_6262_().getDeckContainer() == null) {
            return null;
        }
        // The panel always starts at y 0, the book's top.
        return new DeckPanelBounds(m_6262_().getDeckPanelLeft(), 0, layout.width(), layout.height());
    }

    @Nullable
    private DeckRowsView.Frame deckFrame() {
        CardDeckContainer deck = m_6262_().getDeckContainer();
        DeckRowsLayout layout = m_6262_().getDeckLayout();
        if (deck == null || layout == null) {
            return null;
        }
        CardBinderContainer.DeckCardSlot target = deckSlotUnderMouse();
        CardPos hovered = target == null ? null : deckPosition(deck, target);
        Card carried = null;
        CardPos carriedFrom = null;
        // A moving deck drag wins: the carried card is the one at the dragged slot's position.
        // Otherwise the binder drag or cursor card is used, and none while juice is in hand.
        if (dragDeckIndex >= 0 && dragMoved) {
            carriedFrom = deck.positionOf(dragDeckIndex).orElse(null);
            carried = carriedFrom == null ? null : deck.getDeck().getCard(carriedFrom).orElse(null);
        } else if (!juiceInHand) {
            CardBinderCardInfo moving = movingCardInfo();
            carried = moving == null ? null : moving.card();
        }
        return new DeckRowsView.Frame(deck.getDeck(), m_6262_().getDeckVersion(), layout,
                m_6262_().getDeckPanelLeft(), 0F, carried, carriedFrom, hovered,
                f_97734_ == m_6262_().getDeckCoreSlot(),
                CardDeckContainer.takesCore(m_6262_().m_142621_()));
    }

    @Nullable
    private CardPos deckPosition(CardDeckContainer deck, @Nullable CardBinderContainer.DeckCardSlot slot) {
        // Null for a null or inactive slot, or when the deck has no position for its index.
        return slot != null && slot.m_6659_() ? deck.positionOf(slot.getDeckIndex()).orElse(null) : null;
    }

    /**
     * The card being moved: the dragged binder cell's card mid-drag,
     * otherwise a card on the cursor.
     */
    @Nullable
    private CardBinderCardInfo movingCardInfo() {
        // A binder drag counts only once it has moved; before that the cursor stack is used.
        if (dragEntryId >= 0L && dragMoved) {
            CardBinderView.Entry entry = view().getEntry(dragEntryId);
            return entry == null ? null : CardBinderCardInfo.of(entry);
        }
        ItemStack carried = m_6262_().m_142621_();
        // A cursor holding anything but a card gives null, so no badges or dimming follow it.
        if (!(carried.m_41720_() instanceof CardItem)) {
            return null;
        }
        if (heldCardInfoStack != carried) {
            heldCardInfoStack = carried;
            heldCardInfo = CardBinderCardInfo.of(carried);
        }
        return heldCardInfo;
    }

    private void drawDeckPanel() {
        DeckRowsView.Frame frame = deckFrame();
        if (frame == null) {
            return;
        }
        rows.drawPanel(frame);

        for (CardBinderContainer.DeckCardSlot slot : m_6262_().getDeckSlots()) {
            // Only slots where m_6659_() is true get hits.
            if (!slot.m_6659_()) {
                // Inactive slots are never clickable
                continue;
            }
            int deckIndex = slot.getDeckIndex();
            input.hit(canvas, "deck:" + deckIndex, slot.f_40220_ - 1, slot.f_40221_ - 1, SLOT, SLOT)
                    .onDown(() -> onDeckDown(deckIndex))
                    .onDrag(this::onDeckDrag)
                    .onUp(this::onDeckUp)
                    .onClick(() -> m_6597_(slot, slot.f_40219_, 0,
                            Screen.m_96638_() ? ClickType.QUICK_MOVE : ClickType.PICKUP))
                    .onRightClick(() -> onDeckRightClick(slot));
        }
    }

    // The panel is a drop target for wearing a carried Card Deck: click it
    // twice while one is carried
    private void drawDeckDropTarget() {
        DeckPanelBounds panel = deckPanelBounds();
        // Without a panel or a carried deck the target is gone, and an armed drop is disarmed so a
        // later deck needs two fresh clicks.
        if (panel == null || !(m_6262_().m_142621_().m_41720_() instanceof CardDeckItem)) {
            if (clickTwice.isArmed(DECK_DROP_ID)) {
                clickTwice.disarm();
            }
            return;
        }
        input.hit(canvas, DECK_DROP_ID, panel.x(), panel.y(), panel.width(), panel.height())
                .onClick(this::onDeckDropped);
        if (input.isHovered(DECK_DROP_ID)) {
            canvas.fill(panel.x(), panel.y(), panel.width(), panel.height(), WHITE, DECK_DROP_HOVER_ALPHA);
        }
        if (clickTwice.isArmed(DECK_DROP_ID)) {
            clickTwice.drawCorners(canvas, DECK_DROP_ID, panel.x(), panel.y(), panel.width(), panel.height());
        }
    }

    private void onDeckDropped() {
        DeckPanelBounds panel = deckPanelBounds();
        if (panel == null) {
            return;
        }
        // Pops are placed above the panel's middle.
        lastActionX = panel.x() + panel.width() / 2F;
        lastActionY = panel.y() - 4;
        // The first click arms and shows a hint; the second sends WEAR_CARRIED_DECK.
        if (clickTwice.armOrConfirm(DECK_DROP_ID)) {
            send(ServerboundCardBinderActionMessage.Action.WEAR_CARRIED_DECK, -1L, 0, 0);
            return;
        }
        // An empty deck takes the cards in; a filled one is worn
        boolean emptyDeck = CardDeckItem.getCardDeck(m_6262_().m_142621_())
                .map(deck -> deck.getCore() == null && deck.getCards().values().stream().allMatch(Objects::isNull))
                .orElse(false);
        pop(CanvasClickTwice.hint(true, emptyDeck ? "move your cards in" : "wear this deck"),
                lastActionX, lastActionY, YELLOW, input.now());
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        // The container's refreshWornDeck runs after super's own work each time this is called.
        m_6262_().refreshWornDeck();
    }

    // The player's juice stock, shown in the side pouch
    private void drawJuiceDock() {
        // Nothing is drawn before the game instance and its f_91074_ exist.
        if (f_96541_ == null || f_96541_.f_91074_ == null) {
            return;
        }
        int total = juiceStock().total();
        // The quantity function ignores the stack and returns the whole stock, so the dock shows
        // the same total juiceStock gives.
        List<CanvasMaterialsDock.Entry> entries = CanvasMaterialsDock.recipeEntries(
                f_96541_.f_91074_, List.of(juiceIcon),
                stack -> total);
        canvas.sprite(ScreenTextures.CARD_BINDER_SLOT_BACKGROUND, JUICE_STOCK_X - 1, JUICE_STOCK_Y - 1);
        // entries.get(0) relies on one icon giving exactly one entry.
        CanvasMaterialsDock.drawSlot(canvas, input, entries.get(0), CanvasMaterialsDock.Needs.NONE, JUICE_STOCK_X,
                JUICE_STOCK_Y);
    }

    private void onDeckRightClick(CardBinderContainer.DeckCardSlot slot) {
        // With an empty hand, right-clicking a deck card opens its upgrade
        // box beside the deck panel; otherwise it is a plain right click
        if (m_6262_().m_142621_().m_41619_() && slot.m_6657_()) {
            DeckPanelBounds deckPanel = deckPanelBounds();
            float[] tooltipTopLeft = deckPanel == null ? null
                    : new float[] {deckPanel.right() + DECK_TOOLTIP_GAP, slot.f_40221_ + 8 - 16};
            // The deck target uses entry id -1 and names the card by deck index instead.
            upgradeBox.open(CardUpgradeBox.Target.DECK_CARD, -1L, slot.getDeckIndex(),
                    slot.m_7993_(), slot.f_40220_, slot.f_40221_, tooltipTopLeft);
        } else {
            m_6597_(slot, slot.f_40219_, 1, ClickType.PICKUP);
        }
    }

    // One pulse per deck slot whose card just changed. The first sight of a
    // stack is not a change.
    private void trackDeckSnaps() {
        List<CardBinderContainer.DeckCardSlot> slots = m_6262_().getDeckSlots();
        for (int i = 0; i < slots.size(); i++) {
            ItemStack stack = slots.get(i).m_7993_();
            ItemStack previous = lastDeckCards[i];
            // Identity is checked first for speed. The first sight of a slot (previous null), a
            // slot turning empty, and a new object that ItemStack.m_41728_ finds matching the old
            // one do not pulse.
            if (previous != stack && previous != null && !stack.m_41619_() && !ItemStack.m_41728_(previous, stack)) {
                input.pulse("deckSnap:" + i);
            }
            lastDeckCards[i] = stack;
        }
    }

    /** The deck slot hovered with an empty hand, and its position in the deck. */
    public record DeckHover(CardBinderContainer.DeckCardSlot slot, CardDeckContainer deck, CardPos position) {}

    @Nullable
    private DeckHover deckHover() {
        // Needs an empty cursor and an active DeckCardSlot under f_97734_; anything else gives
        // null.
        if (!m_6262_().m_142621_().m_41619_()
                || !(f_97734_ instanceof CardBinderContainer.DeckCardSlot slot) || !slot.m_6659_()) {
            return null;
        }
        CardDeckContainer deck = m_6262_().getDeckContainer();
        CardPos position = deck == null ? null : deck.positionOf(slot.getDeckIndex()).orElse(null);
        if (position == null) {
            return null;
        }
        DeckHover hover = new DeckHover(slot, deck, position);
        // Remeasured only when the deck or the hovered slot changes
        if (deckHoverCacheVersion != m_6262_().getDeckVersion() || deckHoverCacheIndex != slot.getDeckIndex()) {
            deckHoverCacheVersion = m_6262_().getDeckVersion();
            deckHoverCacheIndex = slot.getDeckIndex();
            deckHoverCounts.clear();
            deckHoverBestBonus = 0D;
            for (CardBinderCells.Cell cell : cells) {
                // Only cards that fit and have a scaler compete for the best bonus, the same set
                // drawCellFit badges. deckHoverCount fills the cache here, so later per-cell reads
                // find it ready.
                if (DeckRows.takes(deck.getDeck(), position, cell.info().card()) && cell.info().hasScaler()) {
                    deckHoverBestBonus = Math.max(deckHoverBestBonus, deckHoverCount(cell.id(), cell.info(), hover).bonus());
                }
            }
        }
        return hover;
    }

    private LinkHint deckHoverCount(long entryId, CardBinderCardInfo info, DeckHover hover) {
        // Keyed only by entry id, which is safe because deckHover clears the map whenever the deck
        // version or hovered slot changes.
        return deckHoverCounts.computeIfAbsent(entryId, id -> linkHint(info.card(), hover.deck(), hover.position()));
    }

    private static LinkHint linkHint(Card card, CardDeckContainer deck, CardPos position) {
        // The count is how many deck cards DeckLinks.counted returns for this position; the bonus
        // comes from DeckLinks.bonus for the same position.
        return new LinkHint(DeckLinks.counted(card, position, deck.getDeck()).size(), DeckLinks.bonus(card, position, deck.getDeck()));
    }

    /** How many deck cards a card would link with at a position, and the bonus. */
    public record LinkHint(int count, double bonus) {
        private static final LinkHint NONE = new LinkHint(0, 0D);
    }

    private void drawDeckOverlays(long now) {
        // Nothing is drawn without a deck container.
        CardDeckContainer deck = m_6262_().getDeckContainer();
        if (deck == null) {
            return;
        }
        // A fading white flash on each deck slot whose card just changed
        for (CardBinderContainer.DeckCardSlot slot : m_6262_().getDeckSlots()) {
            if (!slot.m_6659_()) {
                continue;
            }
            // A 200 ms flash fading from FAINT to nothing on each slot pulsed by trackDeckSnaps or
            // a deck upgrade.
            float snap = input.pulseProgress("deckSnap:" + slot.getDeckIndex(), 200L);
            if (snap >= 0F) {
                canvas.fill(slot.f_40220_, slot.f_40221_, 16F, 16F, WHITE, FAINT * (1F - snap));
            }
        }

        DeckRowsView.Frame frame = deckFrame();
        if (frame != null) {
            rows.drawOverSlots(frame);
        }
    }

    // Link badges on the deck for the carried card, or for the hovered
    // binder card
    private void drawDeckLinkBadges() {
        DeckRowsView.Frame frame = deckFrame();
        // Skipped with juice in hand, since deckFrame then carries no card and the juice cannot go
        // in a deck.
        if (frame == null || juiceInHand) {
            return;
        }
        // The frame's carried card wins; otherwise the moving or hovered binder card is used.
        Card watching = frame.carried();
        if (watching == null) {
            CardBinderCardInfo found = cardLookingForASlot();
            watching = found == null ? null : found.card();
        }
        if (watching != null) {
            rows.drawLinkBadges(frame, watching);
        }
    }

    /** The card the deck's link badges should answer for, carried or hovered. */
    @Nullable
    private CardBinderCardInfo cardLookingForASlot() {
        CardBinderCardInfo moving = movingCardInfo();
        // A card on the cursor or a moving binder drag wins over hovering.
        if (moving != null) {
            return moving;
        }
        // A non-card stack on the cursor gives no badges, even over a cell.
        if (!m_6262_().m_142621_().m_41619_()) {
            return null;
        }
        String hoverId = input.hoverId();
        if (hoverId != null && hoverId.startsWith(CELL_PREFIX)) {
            CardBinderCells.Cell cell = cellAt(Integer.parseInt(hoverId.substring(CELL_PREFIX.length())));
            return cell == null ? null : cell.info();
        }
        return null;
    }

    // A dragged binder card or deck card, following the cursor while the
    // button is held
    private void drawDragGhost() {
        ItemStack ghost = ItemStack.f_41583_;
        // A moved binder drag takes priority; the deck ghost is the dragged slot's current stack.
        if (dragEntryId >= 0L && dragMoved) {
            CardBinderView.Entry entry = view().getEntry(dragEntryId);
            if (entry != null) {
                ghost = entry.getStack();
            }
        } else if (dragDeckIndex >= 0 && dragMoved) {
            ghost = m_6262_().getDeckSlots().get(dragDeckIndex).m_7993_();
        }
        if (ghost.m_41619_()) {
            return;
        }
        // Centred on the mouse and drawn raised, above the slot items.
        canvas.itemRaised(ghost, (float) input.mouseX() - f_97735_ - 8F, (float) input.mouseY() - f_97736_ - 8F, 16F);
    }

    private void drawJuiceButton() {
        // Anyone but the binder's owner sees the button disabled.
        boolean locked = !view().isViewerOwner();
        float x = JUICE_X - 1F;
        float y = JUICE_Y - 1F;

        OptionsInput.Hit hit = widgets.button(JUICE_BUTTON_ID, "", x, y, 18, 18)
                .disabled(locked)
                .selected(juiceInHand)
                .onClick(this::onJuiceButton)
                .tooltip(() -> juiceTooltip(locked))
                .draw();
        // Right click puts held juice back
        hit.onRightClick(() -> {
            if (juiceInHand) {
                putJuiceBack();
            }
        });

        boolean armed = clickTwice.isArmed(JUICE_BUTTON_ID);
        if (armed) {
            clickTwice.drawCorners(canvas, JUICE_BUTTON_ID, x, y, 18, 18);
        }
        // The icon drops one pixel while held in hand or pressed, and never when locked.
        boolean pressed = !locked && (juiceInHand || input.isPressed(JUICE_BUTTON_ID));
        float popProgress = input.pulseProgress("juicePop", 520L);
        // The icon pops from 1.5 times back over 520 ms after each "juicePop" pulse, from a flight
        // landing or a JUICED_MARKED event.
        float pop = popProgress >= 0F ? Mth.m_14179_(Easing.EASE_OUT_BACK.calc(popProgress), 1.5F, 1F) : 1F;
        float drawn = 16F * pop;
        // Faint at 0.3 while in hand, because the juice is then drawn at the cursor instead.
        canvas.pushOpacity(locked ? 0.45F : juiceInHand ? 0.3F : 1F);
        canvas.item(juiceIcon, JUICE_X + 8F - drawn / 2F, JUICE_Y + 8F - drawn / 2F + (pressed ? 1F : 0F), drawn);
        canvas.popOpacity();

        // How many cards are marked, on the button
        int marked = view().getMarkedCards();
        // Hidden with juice in hand, because the button then means putting juice back.
        if (marked > 0 && !juiceInHand) {
            canvas.textRight(formatNumber(marked), JUICE_X + 17, JUICE_Y + 9, PARTLY_MARKED_INK, true);
        }
    }

    private List<Component> juiceTooltip(boolean locked) {
        List<Component> lines = new ArrayList<>();
        lines.add(new TextComponent("Juice Cards").m_130940_(ChatFormatting.WHITE));
        if (locked) {
            lines.add(new TextComponent("Only " + view().getOwnerName()
                    + " can juice cards in this binder. They placed it.").m_130940_(ChatFormatting.GRAY));
            return lines;
        }
        // With juice in hand or nothing marked, the tooltip is just the title.
        if (juiceInHand || view().getMarkedCards() == 0) {
            return lines;
        }
        lines.addAll(juiceSummary());
        lines.add(new TextComponent("Goes to your Vault Stash (" + formatNumber(juiceStock().stash()) + " now)")
                .m_130940_(ChatFormatting.DARK_GRAY));
        if (clickTwice.isArmed(JUICE_BUTTON_ID)) {
            lines.add(new TextComponent(CanvasClickTwice.hint(true, "juice them")).m_130940_(ChatFormatting.YELLOW));
        }
        return lines;
    }

    // The marked cards and their juice, by tier
    private List<Component> juiceSummary() {
        // Each tier maps to {cards, min juice, max juice}, and the TreeMap keeps the lines in
        // rising tier order.
        SortedMap<Integer, int[]> byTier = new TreeMap<>();
        int markedCards = 0;
        for (CardBinderView.Entry entry : view().getEntries()) {
            if (entry.getMarked() <= 0) {
                continue;
            }
            CardBinderCardInfo info = CardBinderCardInfo.of(entry);
            int[] range = juiceRange(info);
            // Two entries of a tier with range 3-5, one with 2 marked and one with 1, give {3, 9,
            // 15}, shown as "Tier 2: 3 cards, +9-15".
            int[] line = byTier.computeIfAbsent(info.tier(), tier -> new int[3]);
            line[0] += entry.getMarked();
            line[1] += range[0] * entry.getMarked();
            line[2] += range[1] * entry.getMarked();
            markedCards += entry.getMarked();
        }
        List<Component> lines = new ArrayList<>();
        lines.add(new TextComponent(markedCards + (markedCards == 1 ? " card marked" : " cards marked"))
                .m_130940_(ChatFormatting.RED));
        int totalMin = 0;
        int totalMax = 0;
        for (Map.Entry<Integer, int[]> line : byTier.entrySet()) {
            int[] values = line.getValue();
            totalMin += values[1];
            totalMax += values[2];
            lines.add(new TextComponent("Tier " + line.getKey() + ": ")
                    .m_130938_(style -> style.m_178520_(TIER_INK))
                    .m_7220_(new TextComponent(values[0] + (values[0] == 1 ? " card, " : " cards, "))
                            .m_130940_(ChatFormatting.GRAY))
                    .m_7220_(new TextComponent("+" + formatRange(values[1], values[2]))
                            .m_130940_(ChatFormatting.YELLOW)));
        }
        lines.add(new TextComponent("Total: ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(new TextComponent("+" + formatRange(totalMin, totalMax) + " Card Juice")
                        .m_130940_(ChatFormatting.YELLOW)));
        return lines;
    }

    private void onJuiceButton() {
        // The button is disabled for others, but this check also stops a click that gets through.
        if (!view().isViewerOwner()) {
            return;
        }
        long now = input.now();
        // Pops for every outcome of this click go above the button.
        lastActionX = ARROW_CENTER_X;
        lastActionY = JUICE_Y - 4F;
        if (juiceInHand) {
            putJuiceBack();
            return;
        }
        // Shift clears the marks without juicing them
        if (Screen.m_96638_()) {
            // Shift disarms first, so a later plain click must arm again before juicing.
            clickTwice.disarm();
            if (view().getMarkedCards() > 0) {
                send(ServerboundCardBinderActionMessage.Action.CLEAR_MARKS, -1L, 0, 0);
                // The optimistic counts are dropped at once so the cells show the cleared state
                // without waiting.
                markOverrides.clear();
                pop("Marks cleared", lastActionX, lastActionY, GRAY_TEXT, now);
            }
            return;
        }
        // No marks: take the juice in hand to juice cards one by one
        if (view().getMarkedCards() == 0) {
            takeJuiceInHand(now);
            return;
        }
        // With marks: one click to arm, a second to juice them
        if (!clickTwice.armOrConfirm(JUICE_BUTTON_ID)) {
            return;
        }
        juiceMarked(now);
    }

    private void takeJuiceInHand(long now) {
        // Juice cannot be taken while the cursor holds an item.
        if (!m_6262_().m_142621_().m_41619_()) {
            pop("Put the card down first", lastActionX, lastActionY, RED, now);
            return;
        }
        // The upgrade box is closed because cell tooltips and clicks change meaning with juice in
        // hand.
        upgradeBox.close();
        juiceInHand = true;
        juiceArmedEntryId = -1L;
    }

    private void putJuiceBack() {
        juiceInHand = false;
        juiceArmedEntryId = -1L;
        // Disarming here also drops a cell armed for a single juice.
        clickTwice.disarm();
    }

    // Juice in hand follows the cursor: tilted and lifted while a cell is
    // armed, with a strike overshoot when a card is juiced and a shake on a
    // refused click
    private void drawJuiceCursor(long now) {
        if (!juiceInHand) {
            return;
        }
        boolean armedOnCell = clickTwice.isArmedWithPrefix(CELL_PREFIX);
        // Armed on a cell, the icon tilts by -0.45 and rises 2 pixels. A strike pulse then runs
        // 220 ms from that tilt at 1.45 times size back to level at normal size, without the lift.
        float tilt = armedOnCell ? -0.45F : 0F;
        float scale = 1F;
        float lift = armedOnCell ? 2F : 0F;
        float strike = input.pulseProgress("juiceStrike", 220L);
        if (strike >= 0F) {
            float eased = Easing.EASE_OUT_BACK.calc(strike);
            tilt = Mth.m_14179_(eased, -0.45F, 0F);
            scale = Mth.m_14179_(eased, 1.45F, 1F);
            lift = 0F;
        }
        PoseStack pose = canvas.pose();
        pose.m_85836_();
        // The shake moves the icon only sideways, offsetting it from the mouse.
        pose.m_85837_((float) input.mouseX() - f_97735_ + effects.shakeOffset(JUICE_CURSOR_SHAKE, now),
                (float) input.mouseY() - f_97736_ - lift, 0D);
        pose.m_85845_(Vector3f.f_122227_.m_122270_(tilt));
        pose.m_85841_(scale, scale, 1F);
        canvas.itemRaised(juiceIcon, -8F, -8F, 16F);
        pose.m_85849_();
    }

    // With juice in hand, clicks on cards, the grid and the juice button go
    // through; clicks on deck, upgrade or inventory slots are refused
    private boolean refuseJuiceClick(@Nullable OptionsInput.Hit hovered, int button, double mouseX, double mouseY) {
        // A right click anywhere is consumed and only puts the juice back.
        if (button == 1) {
            // Right click puts the juice back wherever it is
            putJuiceBack();
            return true;
        }
        // Cells, the grid background and the juice button keep their own handlers.
        if (hovered != null && (hovered.id().startsWith(CELL_PREFIX) || hovered.id().equals(JUICE_BUTTON_ID)
                || hovered.id().equals("grid"))) {
            return false;
        }
        boolean overDeck = hovered != null && hovered.id().startsWith("deck:");
        boolean overUpgrade = hovered != null
                && (hovered.id().equals(UPGRADE_SLOT_ID) || hovered.id().equals(UPGRADE_RESULT_ID));
        // Empty space with no deck or upgrade hit and no slot under f_97734_ passes through.
        if (!overDeck && !overUpgrade && f_97734_ == null) {
            return false;
        }
        long now = input.now();
        // The refusal pops 10 pixels above the click and shakes the juice cursor.
        pop(overDeck ? "Take it out of the deck first" : "Only cards in the binder can be juiced",
                (float) mouseX - f_97735_, (float) mouseY - f_97736_ - 10F, RED, now);
        effects.shake(JUICE_CURSOR_SHAKE, now);
        return true;
    }

    // Juices one card, remembering where its cell was for the burst
    private void juiceOne(CardBinderCells.Cell cell, int index) {
        float x = cellScreenX(index);
        // Clamped to the visible band from 17 to 91, so a partly scrolled cell's burst appears at
        // the grid's edge.
        float y = Mth.m_14036_(cellScreenY(index), GRID_Y, CELLS_TOP + (ROWS - 1) * SLOT + 1F);
        int[] colours = cell.info().colors().stream().mapToInt(CardEntry.Color::getRgb).toArray();
        juiceSpots.put(cell.id(), new JuiceSpot(x, y, colours));
        input.pulse("juiceStrike");
        // The burst waits for the server's JUICED_ONE event; only the strike animates at once.
        send(ServerboundCardBinderActionMessage.Action.JUICE_ONE, cell.id(), 0, 0);
    }

    private void showJuicedOne(long entryId, int amount, long now) {
        JuiceSpot spot = juiceSpots.remove(entryId);
        // Without a remembered spot the burst goes where the mouse is
        float x = spot == null ? (float) input.mouseX() - f_97735_ - 8F : spot.x();
        float y = spot == null ? (float) input.mouseY() - f_97736_ - 8F : spot.y();
        int[] colours = spot == null ? new int[0] : spot.colours();
        // The card's colours plus white: a card with colours {a, b} bursts in {a, b, white}, and
        // an unknown spot bursts in white alone.
        int[] shatter = Arrays.copyOf(colours, colours.length + 1);
        shatter[colours.length] = SHATTER_WHITE;
        effects.burst(x + 8F, y + 8F, 14, shatter, 55F, 450L, 90F, false);

        pop("+" + formatNumber(amount) + " Card Juice", x + 8F, y - 4F, YELLOW, now);
        input.pulse("footerCount");
    }

    // Flies each visible marked card to the juice dock, staggered, then asks
    // the server to juice them
    private void juiceMarked(long now) {
        // Rows from floor(scrollRows) to ceil(scrollRows + 5) inclusive, in cells; the loop bounds
        // keep this within cells.
        int firstVisible = (int) Math.floor(scrollRows) * 8;
        int lastVisible = (int) Math.ceil(scrollRows + ROWS) * 8;
        int order = 0;
        for (int index = Math.max(0, firstVisible); index < Math.min(cells.size(), lastVisible); index++) {
            CardBinderCells.Cell cell = cells.get(index);
            if (cell.entry().getMarked() <= 0) {
                continue;
            }
            float y = cellScreenY(index);
            // A cell more than half a slot outside the visible rows does not fly, though the
            // server still juices it.
            if (y < CELLS_TOP - SLOT / 2F || y > CELLS_TOP + (ROWS - 1) * SLOT + SLOT / 2F) {
                continue;
            }
            effects.fly(cell.entry().getStack(), cellScreenX(index), y, JUICE_X, JUICE_Y, now,
                    GreedScreenEffects.Flight.lasting(380L).delay(order * 22L)
                            .endSize(JUICE_LANDING_SIZE).easing(Easing.EASE_IN_CUBIC).arc(JUICE_FLIGHT_ARC)
                            .onLand(() -> input.pulse("juicePop")));
            // A fully marked stack leaves the grid; a partly marked one stays
            if (cell.entry().getMarked() >= cell.entry().getCount()) {
                juicingEntries.add(cell.id());
            }
            order++;
        }
        // Sent at once, without waiting for the flights.
        send(ServerboundCardBinderActionMessage.Action.JUICE, -1L, 0, 0);
    }

    private void onGridClicked() {
        if (!m_6262_().m_142621_().m_41619_()) {
            depositCarried();
        }
    }

    private void onCellDown(int index) {
        // Any press on a cell unfocuses the search and resets the press state before deciding what
        // the press means.
        search.setFocused(false);
        paintedThisPress = false;
        downX = input.mouseX();
        downY = input.mouseY();
        dragMoved = false;
        CardBinderCells.Cell cell = cellAt(index);
        // With juice in hand a cell is armed, then juiced on a second press
        if (juiceInHand) {
            onJuiceInHandCellDown(cell, index);
            return;
        }
        // Control starts painting marks as the mouse moves over cards
        if (Screen.m_96637_()) {
            if (cell == null) {
                return;
            }
            rememberActionAtMouse();
            if (!view().isViewerOwner()) {
                refuseNotOwner();
                return;
            }
            startPaint(cell, Screen.m_96638_(), false);
            return;
        }
        // A drag can only start with an empty cursor; with a card carried, the click deposits it
        // instead.
        if (cell != null && m_6262_().m_142621_().m_41619_()) {
            dragEntryId = cell.id();
        }
    }

    private void onJuiceInHandCellDown(@Nullable CardBinderCells.Cell cell, int index) {
        // The press is consumed whatever it hit, so the click after it does
        // not deposit
        paintedThisPress = true;
        if (cell == null) {
            return;
        }
        String armId = CELL_PREFIX + index;
        // Both the same index and the same entry id are needed to juice; any other press re-arms
        // on the new cell.
        if (clickTwice.isArmed(armId) && juiceArmedEntryId == cell.id()) {
            clickTwice.disarm();
            juiceArmedEntryId = -1L;
            juiceOne(cell, index);
            return;
        }
        clickTwice.arm(armId);
        juiceArmedEntryId = cell.id();
    }

    private void onCellDrag() {
        // A mouse paint ignores the drag slop and marks every cell the cursor passes over.
        if (paintMarks != null && !paintBySpace) {
            // Only cells are painted
            OptionsInput.Hit hovered = input.hovered();
            if (hovered != null && hovered.id().startsWith(CELL_PREFIX)) {
                CardBinderCells.Cell cell = cellAt(Integer.parseInt(hovered.id().substring(CELL_PREFIX.length())));
                if (cell != null) {
                    sweepMark(cell);
                }
            }
            return;
        }
        if (dragEntryId >= 0L && !dragMoved
                && Math.hypot(input.mouseX() - downX, input.mouseY() - downY) > DRAG_SLOP) {
            dragMoved = true;
        }
    }

    private void onCellUp() {
        if (paintMarks != null && !paintBySpace) {
            paintMarks = null;
            paintedThisPress = true;
            return;
        }
        long entryId = dragEntryId;
        boolean moved = dragMoved;
        // Drag state is cleared before any return, so an early exit cannot leave a drag running
        // into the next press.
        dragEntryId = -1L;
        dragMoved = false;
        // A press that never passed the slop is a click, handled by onCellClick.
        if (entryId < 0L || !moved) {
            return;
        }
        CardBinderView.Entry entry = view().getEntry(entryId);
        CardBinderContainer.DeckCardSlot target = deckSlotUnderMouse();
        if (entry == null || target == null) {
            return;
        }
        rememberActionAtMouse();
        // Checked here first, so a card that does not fit is refused at once
        CardDeckContainer deck = m_6262_().getDeckContainer();
        CardPos position = deck == null ? null : deckPosition(deck, target);
        // No deck or no position for the target slot is refused as "Doesn't fit" without asking
        // the server.
        Optional<String> refusal = deck == null || position == null
                ? Optional.of("Doesn't fit")
                : rows.refusalText(deck.getDeck(), position, CardBinderCardInfo.of(entry).card());
        if (refusal.isPresent()) {
            pop(refusal.get(), lastActionX, lastActionY, RED, input.now());
            return;
        }
        send(ServerboundCardBinderActionMessage.Action.TAKE_TO_DECK, entryId, target.getDeckIndex(), 0);
    }

    private void onCellClick(int index) {
        // The click after a paint or a juice-in-hand press only clears the flag.
        if (paintedThisPress) {
            paintedThisPress = false;
            return;
        }
        rememberActionAtMouse();
        if (!m_6262_().m_142621_().m_41619_()) {
            depositCarried();
            return;
        }
        CardBinderCells.Cell cell = cellAt(index);
        if (cell == null) {
            return;
        }
        upgradeBox.close();
        // Shift sends the card to the inventory and pops where it will land; a plain click puts it
        // on the cursor.
        if (Screen.m_96638_()) {
            // Shift-click moves the card straight into the inventory
            popWhereItLands(cell.entry().getStack());
            send(ServerboundCardBinderActionMessage.Action.TAKE_TO_INVENTORY, cell.id(), 0, 0);
        } else {
            send(ServerboundCardBinderActionMessage.Action.TAKE_TO_CURSOR, cell.id(), 0, 0);
        }
    }

    // Records the book's counts before a deposit and watches for the next
    // second and a half
    private void expectCardsInBook() {
        // The snapshot is taken only when no watch is running, so a quick second deposit keeps the
        // first baseline and only extends the deadline by 1500 ms.
        if (entryCountsBeforeDeposit == null) {
            entryCountsBeforeDeposit = new HashMap<>();
            for (CardBinderView.Entry entry : view().getEntries()) {
                entryCountsBeforeDeposit.put(entry.getId(), entry.getCount());
            }
            watchedViewVersion = view().getVersion();
        }
        cardLandingWatchUntilMs = input.now() + 1500L;
    }

    // Pops every cell whose count grew since the deposit
    private void popCardsThatLanded(long now) {
        if (entryCountsBeforeDeposit == null) {
            return;
        }
        if (view().getVersion() != watchedViewVersion) {
            watchedViewVersion = view().getVersion();
            for (CardBinderView.Entry entry : view().getEntries()) {
                // Entries missing from the baseline count as 0, so a new entry pops, as does one
                // that grew from 2 to 3; shrinking or unchanged entries do not. The baseline is
                // then updated so each arrival pops once.
                if (entry.getCount() > entryCountsBeforeDeposit.getOrDefault(entry.getId(), 0)) {
                    popCell(entry.getId());
                }
                entryCountsBeforeDeposit.put(entry.getId(), entry.getCount());
            }
        }
        // The watch ends 1500 ms after the last deposit, even if the server never answered.
        if (now > cardLandingWatchUntilMs) {
            entryCountsBeforeDeposit = null;
        }
    }

    private void popCell(long entryId) {
        int index = cellList.indexOf(entryId);
        // An entry filtered out of the current cells has no index and is not popped.
        if (index < 0) {
            return;
        }
        float y = cellScreenY(index);
        // The visible band is 17 to 91, the same clamp juiceOne and onCellRightClick use.
        if (y < GRID_Y || y > CELLS_TOP + (ROWS - 1) * SLOT + 1F) {
            return; // scrolled out of sight
        }
        cellList.pop(entryId, input.now());
        popAt(CELL_LANDING_PREFIX + entryId, cellScreenX(index), y, ItemStack.f_41583_);
    }

    private void onCellRightClick(int index) {
        rememberActionAtMouse();
        // With a card carried, a right click on a cell deposits it, like a left click.
        if (!m_6262_().m_142621_().m_41619_()) {
            depositCarried();
            return;
        }
        CardBinderCells.Cell cell = cellAt(index);
        if (cell == null) {
            return;
        }
        // Anchored to the visible part of the grid
        float y = Mth.m_14036_(cellScreenY(index), GRID_Y, CELLS_TOP + (ROWS - 1) * SLOT + 1F);
        upgradeBox.open(CardUpgradeBox.Target.BINDER_CARD, cell.id(), -1, cell.entry().getStack(),
                cellScreenX(index), y, null);
    }

    private void refuseNotOwner() {
        // Shown 10 pixels higher than other pops for the same action.
        pop("Only " + view().getOwnerName() + " can do that here", lastActionX, lastActionY - 10F, RED, input.now());
    }

    // The count a cell shows: the pending one until the server confirms,
    // never more than the stack
    private int shownMarked(CardBinderCells.Cell cell) {
        MarkOverride override = markOverrides.get(cell.id());
        // Capped by the stack size: an override of 4 on a stack that dropped to 3 shows 3.
        return override == null ? cell.entry().getMarked() : Math.min(override.marked(), cell.entry().getCount());
    }

    private void dropSettledMarkOverrides(long now) {
        markOverrides.entrySet().removeIf(override -> {
            CardBinderView.Entry entry = view().getEntry(override.getKey());
            // An override is dropped when its entry is gone, when the view shows the same count,
            // or after 1500 ms whether or not the view agrees.
            return entry == null
                    || entry.getMarked() == override.getValue().marked()
                    || now - override.getValue().sinceMs() > 1500L;
        });
    }

    private void startPaint(CardBinderCells.Cell cell, boolean shift, boolean bySpace) {
        paintedEntries.clear();
        paintedEntries.add(cell.id());
        paintBySpace = bySpace;
        // The first cell is tapped at once, and whether its marks rose sets the direction for the
        // rest of the sweep.
        paintMarks = tapMark(cell, shift) ? Boolean.TRUE : Boolean.FALSE;
    }

    // One click on one cell: one more copy marked each click, back to none
    // once the whole stack is marked; with shift, all but one or none.
    // Returns whether marks went up, so a sweep knows which way it runs.
    private boolean tapMark(CardBinderCells.Cell cell, boolean shift) {
        int count = cell.entry().getCount();
        int marked = shownMarked(cell);
        // At least 1, so a single card toggles between 0 and 1 even with shift.
        int allButOne = Math.max(1, count - 1);
        // A stack of 3 goes 0, 1, 2, 3, 0 on plain clicks; with shift it goes to 2, or to 0 when 2
        // were marked.
        int target = shift
                ? marked == allButOne ? 0 : allButOne
                : marked >= count ? 0 : marked + 1;
        setMarkedCount(cell, target);
        return target > marked;
    }

    // Each cell is touched at most once per sweep: one more marked, or all
    // cleared
    private void sweepMark(CardBinderCells.Cell cell) {
        // A cell already touched in this sweep is skipped, so holding over it does not keep adding
        // marks.
        if (paintMarks == null || !paintedEntries.add(cell.id())) {
            return;
        }
        int marked = shownMarked(cell);
        // Painting on adds one mark up to the stack size; painting off clears the whole stack.
        int target = paintMarks
                ? Math.min(cell.entry().getCount(), marked + 1)
                : 0;
        if (target != marked) {
            setMarkedCount(cell, target);
        }
    }

    private void sweepMarksUnderSpace() {
        // Only a space-started sweep runs here; a mouse sweep is driven by onCellDrag.
        if (!spaceHeld || !paintBySpace || paintMarks == null) {
            return;
        }
        CardBinderCells.Cell cell = hoveredCell();
        if (cell != null) {
            sweepMark(cell);
        }
    }

    @Nullable
    private CardBinderCells.Cell hoveredCell() {
        String hoverId = input.hoverId();
        if (hoverId != null && hoverId.startsWith(CELL_PREFIX)) {
            return cellAt(Integer.parseInt(hoverId.substring(CELL_PREFIX.length())));
        }
        return null;
    }

    private void setMarkedCount(CardBinderCells.Cell cell, int marked) {
        int before = shownMarked(cell);
        // The override is timed from now, so dropSettledMarkOverrides gives the server 1500 ms to
        // agree.
        markOverrides.put(cell.id(), new MarkOverride(marked, input.now()));
        send(ServerboundCardBinderActionMessage.Action.SET_MARKED, cell.id(), marked, 0);
        // The icon pops only when marks go up
        if (marked > before) {
            input.pulse("markPop:" + cell.id());
        }
        // Any mark change disarms, so an armed juice button must be clicked twice again against
        // the new marks.
        clickTwice.disarm();
    }

    private boolean onSpacePressed() {
        // Space is typed into the search box while it is focused
        if (search.isFocused()) {
            // Returning false lets the key go on to super.
            return false;
        }
        if (spaceHeld) {
            return true;
        }
        spaceHeld = true;
        // With juice in hand, space is consumed but starts no sweep.
        CardBinderCells.Cell cell = juiceInHand ? null : hoveredCell();
        if (cell == null) {
            return true;
        }
        rememberActionAtMouse();
        if (!view().isViewerOwner()) {
            refuseNotOwner();
            return true;
        }
        startPaint(cell, Screen.m_96638_(), true);
        return true;
    }

    private void onSpaceReleased() {
        spaceHeld = false;
        // Only a space-started sweep ends here; a mouse sweep continues until mouse-up.
        if (paintBySpace) {
            paintMarks = null;
            paintBySpace = false;
        }
    }

    private void depositCarried() {
        ItemStack carried = m_6262_().m_142621_();
        long now = input.now();
        // Only cards and booster packs deposit; other stacks are left on the cursor with no
        // message.
        if (!(carried.m_41720_() instanceof CardItem) && !(carried.m_41720_() instanceof BoosterPackItem)) {
            return;
        }
        // Checked on the client with the view's counts, so a full binder refuses without a round
        // trip.
        if (isFull()) {
            pop("Binder full", lastActionX, lastActionY, RED, now);
            input.pulse("footerCount");
            return;
        }
        if (carried.m_41720_() instanceof BoosterPackItem) {
            // A pack is opened and its cards revealed
            quickOpen.queue(carried, now);
        } else {
            pop("+1", lastActionX, lastActionY - 8, WHITE, now);
            // A single card pops "+1" and starts the landing watch; a pack is queued for its
            // reveal instead.
            expectCardsInBook();
        }
        send(ServerboundCardBinderActionMessage.Action.DEPOSIT_CURSOR, -1L, 0, 0);
    }

    private boolean isFull() {
        int limit = view().getCardLimit();
        // A limit of 0 or less never counts as full.
        return limit > 0 && view().getTotalCards() >= limit;
    }

    private void rememberActionAtMouse() {
        lastActionX = (float) input.mouseX() - f_97735_;
        lastActionY = (float) input.mouseY() - f_97736_;
    }

    private void onDeckDown(int deckIndex) {
        search.setFocused(false);
        downX = input.mouseX();
        downY = input.mouseY();
        dragMoved = false;
        CardBinderContainer.DeckCardSlot slot = m_6262_().getDeckSlots().get(deckIndex);
        // A deck drag needs an empty cursor, a filled slot and no juice in hand.
        if (m_6262_().m_142621_().m_41619_() && slot.m_6657_() && !juiceInHand) {
            dragDeckIndex = deckIndex;
        }
    }

    private void onDeckDrag() {
        if (dragDeckIndex >= 0 && !dragMoved
                && Math.hypot(input.mouseX() - downX, input.mouseY() - downY) > DRAG_SLOP) {
            dragMoved = true;
        }
    }

    private void onDeckUp() {
        int fromIndex = dragDeckIndex;
        boolean moved = dragMoved;
        dragDeckIndex = -1;
        dragMoved = false;
        if (fromIndex < 0 || !moved) {
            return;
        }
        rememberActionAtMouse();
        CardBinderContainer.DeckCardSlot target = deckSlotUnderMouse();
        // Dropping on the slot it came from does nothing.
        if (target != null && target.getDeckIndex() != fromIndex) {
            // A swap the deck refuses is refused here too
            CardDeckContainer deck = m_6262_().getDeckContainer();
            // The swap is checked against the deck's own rule first, and refused with a pop if it
            // would not be allowed.
            if (deck == null || !deck.allowsSwap(fromIndex, target.getDeckIndex())) {
                pop("Doesn't fit there", lastActionX, lastActionY, RED, input.now());
                return;
            }
            send(ServerboundCardBinderActionMessage.Action.SWAP_DECK_CARDS, -1L,
                    fromIndex, target.getDeckIndex());
            return;
        }
        // Dropped over the grid, the card goes back to the binder; dropped anywhere else, nothing
        // is sent.
        if (target == null && isOverGrid()) {
            send(ServerboundCardBinderActionMessage.Action.RETURN_DECK_CARD, -1L, fromIndex, 0);
        }
    }

    @Nullable
    private CardBinderContainer.DeckCardSlot deckSlotUnderMouse() {
        for (CardBinderContainer.DeckCardSlot slot : m_6262_().getDeckSlots()) {
            // Tests each active slot's 16 by 16 square at f_40220_, f_40221_ against the raw mouse
            // position through m_6774_; the first match wins.
            if (slot.m_6659_() && m_6774_(slot.f_40220_, slot.f_40221_, 16, 16,
                    input.mouseX(), input.mouseY())) {
                return slot;
            }
        }
        return null;
    }

    private boolean isOverGrid() {
        double x = input.mouseX() - f_97735_;
        double y = input.mouseY() - f_97736_;
        // Half-open on both axes, in window coordinates.
        return x >= GRID_X && x < GRID_X + GRID_WIDTH && y >= GRID_Y && y < GRID_Y + GRID_HEIGHT;
    }

    private CardUpgradeBox.JuiceStock juiceStock() {
        // Without a f_91074_ the stock is all zeros, so costs read as unaffordable.
        return Minecraft.m_91087_().f_91074_ == null
                ? new CardUpgradeBox.JuiceStock(0, 0, 0)
                : CardUpgradeBox.JuiceStock.of(Minecraft.m_91087_().f_91074_, m_6262_());
    }

    /**
     * The upgrade slot's card, the reason it cannot be upgraded if any,
     * whether juice is the shortfall, and the cost.
     */
    public record UpgradeSlotStatus(ItemStack card, @Nullable String reason, boolean shortOfJuice, int cost) {
        boolean ready() {
            return !card.m_41619_() && reason == null;
        }
    }

    private UpgradeSlotStatus upgradeSlotStatus() {
        // Checks run in order: a card in the slot, then the upgrade rule, then the juice cost.
        // Only the last sets shortOfJuice.
        ItemStack card = m_6262_().getUpgradeSlot().m_7993_();
        if (!(card.m_41720_() instanceof CardItem)) {
            return new UpgradeSlotStatus(ItemStack.f_41583_, "Put a card in the slot above", false, 0);
        }
        Card read = CardItem.getCard(card);
        CardUpgrades.Refusal refusal = CardUpgrades.check(read);
        if (refusal != CardUpgrades.Refusal.NONE) {
            return new UpgradeSlotStatus(card, refusal.describe(0), false, 0);
        }
        int cost = CardUpgrades.cost(read);
        // When f_91074_.m_7500_() is true the juice check is skipped, so any upgradable card is
        // ready.
        boolean creative = Minecraft.m_91087_().f_91074_ != null && Minecraft.m_91087_().f_91074_.m_7500_();
        if (!creative && juiceStock().total() < cost) {
            return new UpgradeSlotStatus(card, CardUpgrades.Refusal.NOT_ENOUGH_JUICE.describe(cost), true, cost);
        }
        return new UpgradeSlotStatus(card, null, false, cost);
    }

    // The card slot to upgrade from; right-click with an empty hand opens
    // the upgrade box for its card
    private void drawUpgradeSlot() {
        Slot slot = m_6262_().getUpgradeSlot();
        canvas.sprite(ScreenTextures.CARD_BINDER_SLOT_BACKGROUND, slot.f_40220_ - 1, slot.f_40221_ - 1);
        OptionsInput.Hit hit = input.hit(canvas, UPGRADE_SLOT_ID, slot.f_40220_ - 1, slot.f_40221_ - 1, SLOT, SLOT)
                .onClick(() -> m_6597_(slot, slot.f_40219_, 0,
                        Screen.m_96638_() ? ClickType.QUICK_MOVE : ClickType.PICKUP))
                .onRightClick(() -> {
                    // Only a filled slot with an empty cursor opens the box; otherwise this is a
                    // plain right click on the slot.
                    if (m_6262_().m_142621_().m_41619_() && slot.m_6657_()) {
                        upgradeBox.open(CardUpgradeBox.Target.UPGRADE_SLOT, -1, -1,
                                slot.m_7993_(), slot.f_40220_, slot.f_40221_, null);
                    } else {
                        m_6597_(slot, slot.f_40219_, 1, ClickType.PICKUP);
                    }
                });
        // An empty slot gets a title tooltip; a filled one keeps the default item tooltip.
        if (!slot.m_6657_()) {
            hit.tooltip(() -> List.of(new TextComponent("Card Upgrade").m_130940_(ChatFormatting.WHITE)));
        }
    }

    // A card carried over the upgrade slot is tinted by whether it can be
    // upgraded
    private void drawUpgradeSlotCarryTint() {
        Slot slot = m_6262_().getUpgradeSlot();
        ItemStack carried = m_6262_().m_142621_();
        if (!(carried.m_41720_() instanceof CardItem) || !input.isHovered(UPGRADE_SLOT_ID)) {
            return;
        }
        // Only whether the card can be upgraded is tested, not the juice cost.
        boolean upgradable = CardUpgrades.check(carried) == CardUpgrades.Refusal.NONE;
        canvas.fill(slot.f_40220_, slot.f_40221_, SLOT - 2, SLOT - 2,
                upgradable ? FITS_GREEN : UPGRADE_REFUSED_RED, CARRY_TINT_ALPHA);
    }

    // A pixel arrow between the upgrade slot and the result, flashing gold
    // after an upgrade and faint while nothing can be upgraded
    private void drawUpgradeArrow(long now) {
        UpgradeSlotStatus status = upgradeSlotStatus();
        float pulse = input.pulseProgress("upgradeArrow", 360L);
        // A pulse fades from POP_GOLD to INK over 360 ms. Otherwise the arrow is MARK_INK when
        // juice is short and INK when not, and at half opacity when nothing can be upgraded.
        int rgb = pulse >= 0F
                ? ColorUtil.mixRgb(POP_GOLD, INK, pulse)
                : status.ready() ? INK : status.shortOfJuice() ? MARK_INK : INK;
        float opacity = pulse >= 0F || status.ready() || status.shortOfJuice() ? 1F : FAINT;
        for (int y = 0; y < UPGRADE_ARROW.length; y++) {
            String row = UPGRADE_ARROW[y];
            for (int x = 0; x < row.length(); x++) {
                if (row.charAt(x) == '#') {
                    canvas.fill(ARROW_CENTER_X - 3 + x, ARROW_Y + y, 1, 1, rgb, opacity);
                }
            }
        }
    }

    // The upgraded card as a preview, greyed out while juice is short
    private void drawUpgradeResult() {
        Slot slot = m_6262_().getResultSlot();
        canvas.sprite(ScreenTextures.CARD_BINDER_SLOT_BACKGROUND, slot.f_40220_ - 1, slot.f_40221_ - 1);
        ItemStack preview = slot.m_7993_();
        UpgradeSlotStatus status = upgradeSlotStatus();
        // The preview is only shown when the slot's card passes the upgrade check, so a stale
        // result stack is hidden.
        boolean shown = !preview.m_41619_() && !status.card().m_41619_()
                && CardUpgrades.check(status.card()) == CardUpgrades.Refusal.NONE;
        if (shown) {
            canvas.item(preview, slot.f_40220_, slot.f_40221_, 16F,
                    status.shortOfJuice() ? IconLook.GREYSCALE : IconLook.NORMAL);
        }
        boolean hovered = input.isHovered(UPGRADE_RESULT_ID);
        // The hover highlight needs an empty cursor, because only then can the result be taken.
        if (hovered && shown && m_6262_().m_142621_().m_41619_()) {
            canvas.fill(slot.f_40220_, slot.f_40221_, SLOT - 2, SLOT - 2, WHITE, FAINT);
        }
        OptionsInput.Hit hit = input.hit(canvas, UPGRADE_RESULT_ID, slot.f_40220_ - 1, slot.f_40221_ - 1, SLOT, SLOT)
                .onClick(() -> onUpgradeResultClicked(slot))
                .tooltip(() -> upgradeResultTooltip(status));
        if (shown) {
            hoverTooltips.showItem(hit.id(), preview);
        }
    }

    private List<Component> upgradeResultTooltip(UpgradeSlotStatus status) {
        if (status.card().m_41619_()) {
            return List.of(new TextComponent("Upgraded card").m_130940_(ChatFormatting.WHITE));
        }
        // A card that cannot be upgraded: its name and the reason
        List<Component> lines = new ArrayList<>();
        // A card that cannot be upgraded lists its name and reason instead of a cost.
        if (CardUpgrades.check(status.card()) != CardUpgrades.Refusal.NONE) {
            lines.add(status.card().m_41786_().m_6881_().m_130940_(ChatFormatting.WHITE));
            lines.add(new TextComponent(Objects.requireNonNullElse(status.reason(), ""))
                    .m_130940_(ChatFormatting.GRAY));
            return lines;
        }
        CardUpgradeBox.JuiceStock stock = juiceStock();
        lines.add(new TextComponent("Costs ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(new TextComponent(formatNumber(status.cost()))
                        .m_130940_(status.shortOfJuice() ? ChatFormatting.RED : ChatFormatting.WHITE))
                .m_7220_(new TextComponent(" Card Juice (you have " + formatNumber(stock.total()) + ")")
                        .m_130940_(ChatFormatting.GRAY)));
        if (status.shortOfJuice()) {
            lines.add(new TextComponent(Objects.requireNonNullElse(status.reason(), ""))
                    .m_130940_(ChatFormatting.RED));
        }
        return lines;
    }

    // Takes the upgraded card when ready; otherwise shakes and says why
    private void onUpgradeResultClicked(Slot slot) {
        long now = input.now();
        // Nothing happens while the cursor holds an item.
        if (!m_6262_().m_142621_().m_41619_()) {
            return;
        }
        UpgradeSlotStatus status = upgradeSlotStatus();
        if (status.card().m_41619_()) {
            return;
        }
        // When ready, this is a normal slot click, with shift taking the card straight away.
        if (status.ready() && slot.m_6657_()) {
            m_6597_(slot, slot.f_40219_, 0,
                    Screen.m_96638_() ? ClickType.QUICK_MOVE : ClickType.PICKUP);
            return;
        }
        // Otherwise the result shakes and the reason pops in red when juice is short and in grey
        // for other refusals.
        effects.shake(UPGRADE_RESULT_ID, now);
        pop(Objects.requireNonNullElse(status.reason(), ""), slot.f_40220_ + 8, slot.f_40221_ - 6,
                status.shortOfJuice() ? RED : GRAY_TEXT, now);
    }

    // The server's answers to upgrades: the open box handles its own, the
    // rest are shown where the card is
    private void handleUpgradeResults(long now) {
        CardUpgradeResult result;
        // Drained every frame; a result the open box takes is not shown a second time.
        while ((result = m_6262_().getUpgradeResults().poll()) != null) {
            if (upgradeBox.handle(result, now)) {
                continue;
            }
            switch (result.source()) {
                case RESULT_SLOT -> showResultSlotUpgrade(result, now);
                case BINDER_CARD -> {
                    // A successful binder upgrade pops its cell; a failure outside the box shows
                    // nothing.
                    if (result.succeeded() && result.entryId() >= 0L) {
                        cellList.pop(result.entryId(), now);
                    }
                }
                case DECK_CARD -> {
                    if (result.succeeded()) {
                        // A successful deck upgrade flashes its slot like a card change.
                        input.pulse("deckSnap:" + result.slot());
                    }
                }
                default -> {}
            }
        }
    }

    private void showResultSlotUpgrade(CardUpgradeResult result, long now) {
        Slot slot = m_6262_().getResultSlot();
        if (!result.succeeded()) {
            effects.shake(UPGRADE_RESULT_ID, now);
            // The refusal text includes the result's cost.
            pop(result.refusal().describe(result.cost()), slot.f_40220_ + 8, slot.f_40221_ - 6, RED, now);
            return;
        }
        input.pulse("upgradeArrow");
        // A success flashes the arrow gold and celebrates above the result slot.
        CardUpgradeBox.celebrate(effects, slot.f_40220_ + 8, slot.f_40221_, result.tier(), result.cost(), now);
        if (result.entryId() >= 0L) {
            cellList.pop(result.entryId(), now);
        }
    }

    // Lets the upgrade box read cards and ask for upgrades by where the
    // card is: binder, deck or upgrade slot
    private final class UpgradeHost implements CardUpgradeBox.Host {
        @Override
        public ItemStack cardAt(CardUpgradeBox.Target target, long entryId, int slot) {
            CardBinderContainer menu = m_6262_();
            return switch (target) {
                case BINDER_CARD -> {
                    // The entry may be gone by now
                    CardBinderView.Entry entry = view().getEntry(entryId);
                    // The entry may be gone, so an empty stack is returned.
                    yield entry == null ? ItemStack.f_41583_ : entry.getStack();
                }
                // An index outside the deck slot list gives an empty stack.
                case DECK_CARD -> slot >= 0 && slot < menu.getDeckSlots().size()
                        ? menu.getDeckSlots().get(slot).m_7993_()
                        : ItemStack.f_41583_;
                case UPGRADE_SLOT -> menu.getUpgradeSlot().m_7993_();
            };
        }

        @Override
        public void requestUpgrade(CardUpgradeBox.Target target, long entryId, int slot) {
            switch (target) {
                case BINDER_CARD -> send(ServerboundCardBinderActionMessage.Action.UPGRADE_ENTRY, entryId, 0, 0);
                case DECK_CARD -> send(ServerboundCardBinderActionMessage.Action.UPGRADE_DECK_CARD, -1L, slot, 0);
                case UPGRADE_SLOT -> send(ServerboundCardBinderActionMessage.Action.UPGRADE_SLOT_CARD, -1L, 0, 0);
                default -> {}
            }
        }

        @Override
        public CardUpgradeBox.JuiceStock juiceStock() {
            return CardBinderScreen.this.juiceStock();
        }

        @Override
        public List<Component> inDeckContext(CardUpgradeBox.Target target, int slot,
                                             Supplier<List<Component>> lines) {
            // Only a card that is actually in the deck gets the deck's context
            CardDeckContainer deck = m_6262_().getDeckContainer();
            if (target != CardUpgradeBox.Target.DECK_CARD || deck == null) {
                return lines.get();
            }
            CardPos position = deck.positionOf(slot).orElse(null);
            Optional<Card> card = position == null ? Optional.empty() : deck.getDeck().getCard(position);
            return card.isPresent() ? CardTooltipContext.with(deck.getDeck(), position, card.get(), lines) : lines.get();
        }

        @Override
        public void closedAfterUpgrade(CardUpgradeBox.Target target, long entryId) {
            if (target == CardUpgradeBox.Target.BINDER_CARD) {
                cellList.pop(entryId, input.now());
            }
        }
    }

    @Override
    protected void m_6597_(@Nullable Slot slot, int slotId, int button, @NotNull ClickType type) {
        // Identity before and after the click tells whether a new stack was picked up.
        ItemStack carriedBefore = m_6262_().m_142621_();
        clickSlot(slot, slotId, button, type);
        // Remembers the deck position a newly picked-up card came from
        ItemStack carriedAfter = m_6262_().m_142621_();
        if (carriedAfter.m_41619_()) {
            carriedOrigin = null;
        } else if (carriedAfter != carriedBefore) {
            CardDeckContainer deck = m_6262_().getDeckContainer();
            // Only a PICKUP from a deck slot records an origin; any other click that changes the
            // cursor records none.
            carriedOrigin = deck != null && type == ClickType.PICKUP
                    && slot instanceof CardBinderContainer.DeckCardSlot deckSlot
                    ? deckPosition(deck, deckSlot) : null;
        }
    }

    private void clickSlot(@Nullable Slot slot, int slotId, int button, @NotNull ClickType type) {
        // A shift-click on a card or booster in the player's inventory
        // deposits it into the binder; everything else is an ordinary click
        if (slot == null || type != ClickType.QUICK_MOVE || !m_6262_().isPlayerSlot(slotId)
                || !slot.m_6657_()) {
            super.m_6597_(slot, slotId, button, type);
            return;
        }
        ItemStack item = slot.m_7993_();
        boolean card = item.m_41720_() instanceof CardItem;
        if (!card && !(item.m_41720_() instanceof BoosterPackItem)) {
            super.m_6597_(slot, slotId, button, type);
            return;
        }
        long now = input.now();
        lastActionX = slot.f_40220_ + 8;
        lastActionY = slot.f_40221_ - 4;
        // A full binder refuses the shift-click here, and the stack stays in the inventory.
        if (isFull()) {
            pop("Binder full", lastActionX, lastActionY, RED, now);
            input.pulse("footerCount");
            return;
        }
        if (card) {
            expectCardsInBook();
        } else {
            quickOpen.queue(item, now);
        }
        // Cards start the landing watch and packs queue their reveal before the request is sent.
        send(ServerboundCardBinderActionMessage.Action.DEPOSIT_SLOT, -1L, slotId, 0);
    }

    @Override
    @NotNull
    public List<Component> m_96555_(@NotNull ItemStack stack) {
        // Cards in the deck get their tooltip in the deck's context
        CardDeckContainer deck = m_6262_().getDeckContainer();
        // Only a hovered deck slot whose position holds a card gets the deck's context; others get
        // the plain tooltip.
        if (f_97734_ instanceof CardBinderContainer.DeckCardSlot deckSlot && deck != null) {
            CardPos position = deck.positionOf(deckSlot.getDeckIndex()).orElse(null);
            Optional<Card> card = position == null ? Optional.empty() : deck.getDeck().getCard(position);
            return card.isPresent()
                    ? CardTooltipContext.with(
                            deck.getDeck(), position, card.get(), () -> super.m_96555_(stack))
                    : super.m_96555_(stack);
        }
        return super.m_96555_(stack);
    }

    @Override
    protected void renderTooltips(@NotNull PoseStack poseStack, int mouseX, int mouseY) {
        // No tooltip mid-drag
        if (dragEntryId >= 0L && dragMoved || dragDeckIndex >= 0 && dragMoved) {
            return;
        }
        // The box draws its own
        if (upgradeBox.isOpen()) {
            upgradeBox.renderTooltip(this, poseStack, f_97735_, f_97736_, input.now());
            return;
        }
        // A deck card's tooltip goes right of the deck panel
        DeckPanelBounds deckPanel = deckPanelBounds();
        if (f_97734_ instanceof CardBinderContainer.DeckCardSlot deckSlot && deckSlot.m_6657_() && deckPanel != null) {
            // None while something is carried
            if (!m_6262_().m_142621_().m_41619_()) {
                return;
            }
            m_6057_(poseStack, deckSlot.m_7993_(),
                    f_97735_ + deckPanel.right() + DECK_TOOLTIP_GAP - VANILLA_TOOLTIP_OFFSET, mouseY);
            return;
        }
        super.renderTooltips(poseStack, mouseX, mouseY);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // A click on anything other than the field gives it up
        OptionsInput.Hit hovered = input.hovered();
        // Any click away from the field unfocuses it, before the click is handled.
        if (hovered == null || !hovered.id().equals("search")) {
            search.setFocused(false);
        }
        // With juice in hand a refused click stops here and never reaches the slots.
        if (juiceInHand && refuseJuiceClick(hovered, button, mouseX, mouseY)) {
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_5534_(char character, int modifiers) {
        // The search field gets typed characters first and consumes them while focused.
        return search.charTyped(character) || super.m_5534_(character, modifiers);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // The search field gets keys first, so Escape and space go to it while it handles them.
        if (search.keyPressed(keyCode)) {
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_SPACE && onSpacePressed()) {
            return true;
        }
        // Escape first puts back juice, closes the upgrade box, disarms the
        // juice button or deposits a carried card, before closing the screen
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            if (juiceInHand) {
                putJuiceBack();
                return true;
            }
            if (upgradeBox.isOpen()) {
                upgradeBox.close();
                return true;
            }
            if (clickTwice.isArmed(JUICE_BUTTON_ID)) {
                clickTwice.disarm();
                return true;
            }
            // A card on the cursor is sent back to the binder instead of closing the screen.
            if (m_6262_().m_142621_().m_41720_() instanceof CardItem) {
                send(ServerboundCardBinderActionMessage.Action.DEPOSIT_CURSOR, -1L, 0, 0);
                return true;
            }
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7920_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_SPACE) {
            // Space release is handled even when the search field took the press.
            onSpaceReleased();
        }
        return super.m_7920_(keyCode, scanCode, modifiers);
    }

    @Override
    protected boolean m_7467_(double mouseX, double mouseY, int left, int top, int button) {
        // Clicks on the book with its tabs, the side pouch, the inventory or
        // the deck panel are inside the window
        double x = mouseX - left;
        double y = mouseY - top;
        // The book area is extended up by 18 pixels to include the tabs, from -18 to 124.
        if (inside(x, y, BOOK_X, TABS_Y, BOOK_WIDTH, BOOK_HEIGHT - TABS_Y)
                || inside(x, y, SIDE_X, SIDE_Y, SIDE_WIDTH, SIDE_HEIGHT)
                || inside(x, y, INVENTORY_X, INVENTORY_Y, INVENTORY_WIDTH, INVENTORY_HEIGHT)) {
            return false;
        }
        DeckPanelBounds deckPanel = deckPanelBounds();
        // The deck panel counts as inside only when its bounds exist.
        if (deckPanel != null
                && inside(x, y, deckPanel.x(), deckPanel.y(), deckPanel.width(), deckPanel.height())) {
            return false;
        }
        return super.m_7467_(mouseX, mouseY, left, top, button);
    }

    private static boolean inside(double x, double y, int left, int top, int width, int height) {
        // Half-open: a point on the right or bottom edge is outside.
        return x >= left && x < left + width && y >= top && y < top + height;
    }
}
