/*
 * Runs the card binder menu on both sides: 36 player inventory slots, one slot per deck index plus
 * a core slot wired to the player's worn deck, and an upgrade input slot with a preview result
 * slot. On the server, opening registers the menu with the tile, gives back a stored deck and pays
 * out retired Greed Card coins. Each later broadcast recounts carried juice, re-checks the worn
 * deck, and sends either a chunked snapshot of all binder entries or a delta of the entries
 * changed since, together with queued events such as refusals. Screen actions arrive through
 * handleAction, which changes the CardBinderStore, queues events and upgrade results, forces a
 * sync and then sends those results. The deck slots keep fixed menu indices and are swapped for
 * newly placed instances whenever the worn deck changes.
 */
package selnenor.vault.container;

import com.mojang.datafixers.util.Pair;

import selnenor.vault.block.entity.CardBinderTileEntity;
import selnenor.vault.container.inventory.CardDeckContainer;
import selnenor.vault.container.inventory.CardDeckContainerMenu;
import selnenor.vault.container.inventory.DeckRowsLayout;
import selnenor.vault.container.slot.TabSlot;
import selnenor.vault.container.spi.CardUpgradeMenu;
import selnenor.vault.container.spi.CurrencyStockMenu;
import selnenor.vault.container.spi.StashStationMenu;
import selnenor.vault.core.card.Card;
import selnenor.vault.core.card.CardDeck;
import selnenor.vault.core.card.CardLook;
import selnenor.vault.core.card.CardPos;
import selnenor.vault.core.card.CardSounds;
import selnenor.vault.core.card.CardUpgradeResult;
import selnenor.vault.core.card.CardUpgrades;
import selnenor.vault.core.card.binder.CardBinderView;
import selnenor.vault.core.card.deck.DeckCardValues;
import selnenor.vault.core.card.deck.DeckShape;
import selnenor.vault.core.card.deck.DeckTransfer;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModContainers;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.init.ModSlotIcons;
import selnenor.vault.integration.IntegrationCurios;
import selnenor.vault.item.BoosterPackItem;
import selnenor.vault.item.CardDeckItem;
import selnenor.vault.item.CardItem;
import selnenor.vault.item.GreedCoinItem;
import selnenor.vault.network.message.ClientboundCardBinderDeltaMessage;
import selnenor.vault.network.message.ClientboundCardBinderSyncMessage;
import selnenor.vault.network.message.ClientboundCardBinderSnapshotMessage;
import selnenor.vault.network.message.ClientboundCardUpgradeResultMessage;
import selnenor.vault.network.message.ClientboundCurrencyStockMessage;
import selnenor.vault.network.message.ServerboundCardBinderActionMessage;
import selnenor.vault.network.message.ServerboundCardBinderFilterMessage;
import selnenor.vault.stash.VaultStash;
import selnenor.vault.util.InventoryUtil;
import selnenor.vault.util.SidedHelper;
import selnenor.vault.world.data.CardBinderStore;
import selnenor.vault.world.data.ServerVaults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Menu of the card binder: the player inventory, the worn deck's slots, and the card upgrade slots.
 * <p>
 * <b>Server:</b> sends a snapshot of the binder's entries first and deltas of the changed entries
 * after, and handles the actions the screen sends.
 * <p>
 * The deck slots exist for every deck index so menu indices stay stable; only the slots the worn deck's
 * shape uses are placed on the panel and active, the rest stay off screen and inactive.
 */
public class CardBinderContainer extends AbstractContainerMenu implements CardUpgradeMenu {

    /**
     * 27 main inventory slots plus 9 hotbar slots, registered first, so menu indices 0 to 35 are
     * the player's. isPlayerSlot and every inventory merge range depend on this count.
     */
    public static final int PLAYER_SLOT_COUNT = 36;
    /**
     * Created up front in this number whatever the worn deck's shape. Being registered right after
     * the player slots, deck index i sits at menu index 36 + i, so deck indices 0 to 55 map to
     * menu indices 36 to 91.
     */
    public static final int DECK_SLOT_COUNT = 56;
    /** Right edge of the deck panel; the panel's left edge moves with its width. */
    public static final int DECK_PANEL_RIGHT = 49;
    /**
     * Top-left of the main inventory grid; each slot steps SLOT_SIZE, so row 1 column 2 lands at x
     * = 58 + 2 * 18 = 94 and y = 133 + 18 = 151.
     */
    public static final int PLAYER_INVENTORY_X = 58;
    public static final int PLAYER_INVENTORY_Y = 133;

    /**
     * Fixed positions of the upgrade input and result slots; unlike the deck panel, they do not
     * move with the deck's width.
     */
    public static final int UPGRADE_SLOT_X = 239;
    public static final int UPGRADE_SLOT_Y = 49;
    public static final int RESULT_SLOT_X = 239;
    public static final int RESULT_SLOT_Y = 77;

    /**
     * Vertical distance from the first main row to the hotbar, which puts every hotbar slot at y =
     * 133 + 58 = 191.
     */
    private static final int HOTBAR_OFFSET_Y = 58;
    private static final int SLOT_SIZE = 18;

    /**
     * Entries per snapshot message, so a large binder is sent in several parts.
     *
     * @see #sendSnapshot
     */
    private static final int SNAPSHOT_PART_ENTRIES = 256;

    /**
     * Owns the CardBinderStore, the owner and validity checks and the stored deck; every server
     * path reads the store from here again instead of caching it.
     */
    private final CardBinderTileEntity tile;
    /**
     * The player whose worn deck, inventory, cursor and level the menu works with.
     */
    private final Player player;
    /**
     * Decided once in the constructor; it gates every server-only step such as syncing, filing
     * cards and upgrade handling.
     */
    private final boolean clientSide;

    // --- Deck surface (shared wiring with CardDeckContainerMenu) ---
    private final DeckCardsWrapper deckCards = new DeckCardsWrapper();
    /**
     * Always holds DECK_SLOT_COUNT entries with the list position equal to the deck index;
     * rebuildDeckSlots replaces entries but never adds or removes any.
     */
    private final List<DeckCardSlot> deckSlots = new ArrayList<>();
    /**
     * Replaced by a new instance on each rebuild that keeps the same menu index, so a reference
     * held from before a rebuild points to a slot no longer in the menu.
     */
    private DeckCoreSlot deckCoreSlot;

    // --- Upgrade station ---
    private final SimpleContainer upgradeInput = new SimpleContainer(1);
    /**
     * Holds the preview of the upgraded card; on the server it is written only by
     * refreshUpgradePreview.
     */
    private final SimpleContainer upgradeResult = new SimpleContainer(1);
    /**
     * Menu indices of the upgrade input and result slots, captured at construction from the slots
     * as they were registered.
     */
    private final int upgradeSlotIndex;
    private final int resultSlotIndex;
    /**
     * Handed out through getUpgradeResults for the CardUpgradeMenu side.
     */
    private final Results upgradeResults = new Results();
    /** Upgrade outcomes collected during an action, sent after it. */
    private final List<CardUpgradeResult> pendingUpgradeResults = new ArrayList<>();
    /**
     * On the server, the last stock sent to the client; on the client, the last stock received.
     * The server compares a fresh count with it by equals and skips the send when nothing changed.
     */
    private Map<String, Integer> stock = Map.of();
    /**
     * Counts down once per server broadcast; starting at 0, the first broadcast recounts the stock
     * at once.
     */
    private int ticksUntilStockRefresh;

    // --- The worn deck shown in the deck panel (null = no deck). ---
    @Nullable
    private CardDeckContainer deckContainer;
    /** The layout of the panel that's showing. Null exactly when there's no deck. */
    @Nullable
    private DeckRowsLayout deckLayout;
    /**
     * Number of rebuilds, added to the wrapper's write counter in getDeckVersion.
     */
    private int deckVersion;
    /** Identity of the deck stack the panel was built for — catches swaps done without a reopen. */
    private String shownDeckIdentity = "";

    // --- Delta state ---
    /** Ids of entries changed since the last sync. */
    private final Set<Long> pendingChanges = new LinkedHashSet<>();
    /**
     * Ids the client currently holds, as of the last snapshot or delta; it decides whether a
     * vanished entry is reported as removed and whether an updated entry needs its card tag.
     */
    private final Set<Long> entriesOnClient = new HashSet<>();
    /**
     * Refusals, reveals and juice results queued by actions, sent with the next delta and then
     * cleared; a snapshot does not clear them.
     */
    private final List<CardBinderView.Event> pendingEvents = new ArrayList<>();
    /**
     * False until the first snapshot; while false the broadcast sends a snapshot instead of a
     * delta.
     */
    private boolean snapshotSent;

    /** Model the screen reads. */
    private final CardBinderView view = new CardBinderView();

    public CardBinderContainer(int id, Inventory playerInventory, CardBinderTileEntity tile) {
        super(ModContainers.CARD_BINDER_CONTAINER, id);
        this.tile = tile;
        this.player = playerInventory.f_35978_;
        this.clientSide = this.player.f_19853_.m_5776_();

        // Player slots go in first so they take menu indices 0 to 35 before any deck slot.
        this.addPlayerSlots(playerInventory);

        // Server: register with the tile, hand back a deck stored in the binder and pay out retired
        // Greed Cards.
        if (!this.clientSide) {
            // Server only: the tile learns of the open menu before anything else happens.
            tile.openMenu(this);
            if (this.player instanceof ServerPlayer serverPlayer) {
                // Runs before rebuildDeckSlots at the end of the constructor, so a deck put back
                // on the player here is the one the first panel layout is built for.
                this.returnStoredDeck(serverPlayer);
                this.payRetiredGreedCards(serverPlayer);
            }
        }

        // Deck slots exist for every index so menu indices stay stable; rebuildDeckSlots() places them
        // for the shape of the worn deck.
        for (int i = 0; i < DECK_SLOT_COUNT; i++) {
            // Placeholders at -1000, off screen, until rebuildDeckSlots replaces them; the
            // supplier reads the deckContainer field at each call, so slots always see the current
            // deck.
            DeckCardSlot slot = new DeckCardSlot(this.deckCards, i, () -> this.deckContainer);
            this.deckSlots.add(slot);
            this.m_38897_(slot);
        }
        // Its activity is read from the supplier at each check, so it turns inactive as soon as
        // deckContainer becomes null.
        this.deckCoreSlot = new DeckCoreSlot(this.deckCards, () -> this.deckContainer != null);
        this.m_38897_(this.deckCoreSlot);

        // Remembered by menu index for getUpgradeSlot() / getResultSlot().
        this.upgradeSlotIndex = this.m_38897_(new CardUpgradeInputSlot(this.upgradeInput, UPGRADE_SLOT_X, UPGRADE_SLOT_Y)).f_40219_;
        // Both indices come from the slots as registered here; getUpgradeSlot and getResultSlot
        // look the slots up by them.
        this.resultSlotIndex = this.m_38897_(new CardUpgradeResultSlot(this.upgradeResult, RESULT_SLOT_X, RESULT_SLOT_Y)).f_40219_;

        if (!this.clientSide) {
            // Server only: every change to the input container recomputes the preview, including
            // the writes made by the upgrade methods below.
            this.upgradeInput.m_19164_(container -> this.refreshUpgradePreview());
        }
        // Lay the deck slots out for the worn deck.
        this.rebuildDeckSlots();
    }

    /** Player inventory: the three main rows, then the hotbar below them. */
    private void addPlayerSlots(Inventory playerInventory) {
        // Main rows use inventory indices col + row * 9 + 9, so they cover 9 to 35; for example
        // row 2, column 0 is inventory index 27.
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                this.m_38897_(new TabSlot(playerInventory, col + row * 9 + 9, PLAYER_INVENTORY_X + col * SLOT_SIZE, PLAYER_INVENTORY_Y + row * SLOT_SIZE));
            }
        }
        // The hotbar uses inventory indices 0 to 8 but is registered after the main rows, so it
        // takes menu indices 27 to 35.
        for (int col = 0; col < 9; ++col) {
            this.m_38897_(new TabSlot(playerInventory, col, PLAYER_INVENTORY_X + col * SLOT_SIZE, PLAYER_INVENTORY_Y + HOTBAR_OFFSET_Y));
        }
    }

    // -------------------------------------------------------------------------------------------
    // Accessors used by the screen
    // -------------------------------------------------------------------------------------------

    /** The binder model the screen reads. */
    public CardBinderView getView() {
        return this.view;
    }

    public CardBinderTileEntity getTile() {
        return this.tile;
    }

    public List<DeckCardSlot> getDeckSlots() {
        // A live read-only view, so it reflects the slots that later rebuilds put at each
        // position.
        return Collections.unmodifiableList(this.deckSlots);
    }

    public DeckCoreSlot getDeckCoreSlot() {
        // Returns the instance current right now; a later rebuild replaces it.
        return this.deckCoreSlot;
    }

    /**
     * The layout of the worn deck's shape, which drawing and slot placement both read.
     */
    @Nullable
    public DeckRowsLayout getDeckLayout() {
        return this.deckLayout;
    }

    /**
     * Left edge of the deck panel — the panel is shape-sized, so it has to slide to stay flush against
     * {@link #DECK_PANEL_RIGHT}. Without a deck the default shape's width is used.
     */
    public int getDeckPanelLeft() {
        // For example, a layout 90 wide puts the left edge at 49 - 90 = -41, so a wider deck
        // reaches further left while its right edge stays at 49.
        DeckRowsLayout layout = this.deckLayout == null ? DeckRowsLayout.of(DeckShape.defaultShape()) : this.deckLayout;
        return DECK_PANEL_RIGHT - layout.width();
    }

    public Slot getUpgradeSlot() {
        // Looked up by the stored menu index in f_38839_ each time.
        return this.f_38839_.get(this.upgradeSlotIndex);
    }

    public Slot getResultSlot() {
        return this.f_38839_.get(this.resultSlotIndex);
    }

    @Nullable
    public CardDeckContainer getDeckContainer() {
        return this.deckContainer;
    }

    /** Bumps whenever the deck slots are rebuilt or the deck cards are written. */
    public int getDeckVersion() {
        // Both parts only ever increase, so the sum changes whenever either does; two rebuilds and
        // three writes give 5, one more write gives 6.
        return this.deckVersion + this.deckCards.changes;
    }

    /** True for slots inside the player's own inventory part of the menu. */
    public boolean isPlayerSlot(int menuSlotIndex) {
        // Indices 0 to 26 are the main rows and 27 to 35 the hotbar; deck, core and upgrade slots
        // all lie above 35.
        return menuSlotIndex >= 0 && menuSlotIndex < PLAYER_SLOT_COUNT;
    }

    // -------------------------------------------------------------------------------------------
    // Paged, filtered listing of the binder's cards
    // -------------------------------------------------------------------------------------------

    /** Cards on one page: the binder grid's 8 columns times its 5 rows. */
    public static final int PAGE_SIZE = 40;

    /** The search box text; each word of it must match a card (see {@link #matchesWord}). */
    private String searchQuery = "";
    /** Selected tab keys. Within one kind any key may match; each kind with a key selected must. */
    private final Set<String> colorFilters = new LinkedHashSet<>();
    private final Set<String> typeFilters = new LinkedHashSet<>();
    private final Set<String> groupFilters = new LinkedHashSet<>();
    private int currentPage;
    /** Pages of matching cards, at least 1; the server counts them, the client keeps what it was sent. */
    private int totalPages = 1;
    /** Positions, in the binder's entry order, of the matching cards on the shown page. */
    private List<Integer> visibleSlotIndices = List.of();
    /** Bumped by the server on each new layout; the client ignores a layout older than its own. */
    private int layoutVersion;

    /** Sets the search text and goes back to the first page. */
    public void applyFilter(String query) {
        this.searchQuery = query == null ? "" : query;
        this.currentPage = 0;
        this.filtersChanged();
    }

    public boolean hasColourFilter(String key) {
        return this.colorFilters.contains(key);
    }

    public boolean hasTypeFilter(String key) {
        return this.typeFilters.contains(key);
    }

    public boolean hasGroupFilter(String key) {
        return this.groupFilters.contains(key);
    }

    public void addColorFilter(String key) {
        this.changeFilter(this.colorFilters.add(key));
    }

    public void removeColorFilter(String key) {
        this.changeFilter(this.colorFilters.remove(key));
    }

    public void addTypeFilter(String key) {
        this.changeFilter(this.typeFilters.add(key));
    }

    public void removeTypeFilter(String key) {
        this.changeFilter(this.typeFilters.remove(key));
    }

    public void addGroupFilter(String key) {
        this.changeFilter(this.groupFilters.add(key));
    }

    public void removeGroupFilter(String key) {
        this.changeFilter(this.groupFilters.remove(key));
    }

    private void changeFilter(boolean changed) {
        // A changed selection starts again from the first page; an unchanged one does nothing.
        if (changed) {
            this.currentPage = 0;
            this.filtersChanged();
        }
    }

    /**
     * The client tells the server the filters and page it shows, the server lays the page out again.
     */
    private void filtersChanged() {
        if (this.clientSide) {
            ModNetwork.sendToServer(new ServerboundCardBinderFilterMessage(this.f_38840_, this.searchQuery,
                    new LinkedHashSet<>(this.colorFilters), new LinkedHashSet<>(this.typeFilters), new LinkedHashSet<>(this.groupFilters), this.currentPage));
        } else {
            this.refreshPageLayout();
        }
    }

    public int getCurrentPage() {
        return this.currentPage;
    }

    public boolean canGoToPage(int page) {
        return page >= 0 && page < this.totalPages;
    }

    public void nextPage() {
        this.turnPage(this.currentPage + 1);
    }

    public void previousPage() {
        this.turnPage(this.currentPage - 1);
    }

    private void turnPage(int page) {
        // Pages past either end are not turned to.
        if (this.canGoToPage(page)) {
            this.currentPage = page;
            this.filtersChanged();
        }
    }

    /** Shows the page, kept within the pages there are. */
    public void showPage(int page) {
        this.currentPage = Math.max(0, Math.min(page, this.totalPages - 1));
        if (!this.clientSide) {
            this.refreshPageLayout();
        }
    }

    /** Takes over filters sent by the other side; the server lays the page out again for them. */
    public void syncFilters(String query, Set<String> colors, Set<String> types, Set<String> groups) {
        this.searchQuery = query == null ? "" : query;
        this.colorFilters.clear();
        this.colorFilters.addAll(colors);
        this.typeFilters.clear();
        this.typeFilters.addAll(types);
        this.groupFilters.clear();
        this.groupFilters.addAll(groups);
        if (!this.clientSide) {
            this.refreshPageLayout();
        }
    }

    /** Client: the page count the server found. */
    public void updateServerTotalPages(int totalPages) {
        this.totalPages = Math.max(1, totalPages);
        this.currentPage = Math.min(this.currentPage, this.totalPages - 1);
    }

    /** Client: the cards the server shows on the page, unless a newer layout is already here. */
    public void applyServerLayout(List<Integer> visibleSlotIndices, int layoutVersion) {
        if (layoutVersion >= this.layoutVersion) {
            this.visibleSlotIndices = List.copyOf(visibleSlotIndices);
            this.layoutVersion = layoutVersion;
        }
    }

    /** Server: sends the filters, page and layout to the player's client. */
    public void syncToClient() {
        if (!this.clientSide && this.player instanceof ServerPlayer serverPlayer) {
            ModNetwork.sendTo(new ClientboundCardBinderSyncMessage(this.f_38840_, this.searchQuery,
                    new LinkedHashSet<>(this.colorFilters), new LinkedHashSet<>(this.typeFilters), new LinkedHashSet<>(this.groupFilters),
                    this.currentPage, this.totalPages, new ArrayList<>(this.visibleSlotIndices), this.layoutVersion), serverPlayer);
        }
    }

    /** Server: counts the pages of matching cards and picks the ones on the current page. */
    private void refreshPageLayout() {
        CardBinderStore store = this.tile.getStore();
        List<Integer> matching = new ArrayList<>();
        if (store != null) {
            int position = 0;
            for (CardBinderStore.Entry entry : store.getEntries()) {
                if (this.matchesFilters(entry.createStack())) {
                    matching.add(position);
                }
                position++;
            }
        }
        // For example, 85 matching cards give 3 pages, the last holding 5; none gives one empty page.
        this.totalPages = Math.max(1, (matching.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        this.currentPage = Math.max(0, Math.min(this.currentPage, this.totalPages - 1));
        int from = Math.min(matching.size(), this.currentPage * PAGE_SIZE);
        this.visibleSlotIndices = List.copyOf(matching.subList(from, Math.min(matching.size(), from + PAGE_SIZE)));
        this.layoutVersion++;
    }

    private boolean matchesFilters(ItemStack stack) {
        CardLook look = CardItem.getCardLook(stack);
        Set<String> groups = new HashSet<>();
        look.getGroups().forEach(group -> groups.add(group.toLowerCase(Locale.ROOT)));
        if (!this.colorFilters.isEmpty() && look.getColors().stream().noneMatch(color -> this.colorFilters.contains(color.name().toLowerCase(Locale.ROOT)))) {
            return false;
        }
        if (!this.typeFilters.isEmpty() && this.typeFilters.stream().noneMatch(type -> isOfType(groups, type))) {
            return false;
        }
        if (!this.groupFilters.isEmpty() && this.groupFilters.stream().noneMatch(groups::contains)) {
            return false;
        }
        String name = stack.m_41786_().getString().toLowerCase(Locale.ROOT);
        for (String word : this.searchQuery.trim().toLowerCase(Locale.ROOT).split("\\s+")) {
            if (!word.isEmpty() && !matchesWord(word, look, groups, name)) {
                return false;
            }
        }
        return true;
    }

    /**
     * One search word: colors=a,b (all colours), type=t, groups=a,b (all groups), tier=n, tier<n,
     * tier>n, or else a part of the card's name.
     */
    private static boolean matchesWord(String word, CardLook look, Set<String> groups, String name) {
        if (word.startsWith("colors=")) {
            return Arrays.stream(word.substring(7).split(","))
                    .allMatch(value -> look.getColors().stream().anyMatch(color -> color.name().toLowerCase(Locale.ROOT).equals(value)));
        }
        if (word.startsWith("type=")) {
            return isOfType(groups, word.substring(5));
        }
        if (word.startsWith("groups=")) {
            return Arrays.stream(word.substring(7).split(",")).allMatch(groups::contains);
        }
        if (word.matches("tier[<>=]\\d+")) {
            int tier = Integer.parseInt(word.substring(5));
            return switch (word.charAt(4)) {
                case '<' -> look.getTier() < tier;
                case '>' -> look.getTier() > tier;
                default -> look.getTier() == tier;
            };
        }
        return name.contains(word);
    }

    /** A card is of a type when it has that group; one of none of the types counts as a stat card. */
    private static boolean isOfType(Set<String> groups, String type) {
        return groups.contains(type) || "stat".equals(type)
                && Card.TYPES.stream().noneMatch(other -> groups.contains(other.toLowerCase(Locale.ROOT)));
    }

    /**
     * If the worn deck is a different one than the panel was built for, rebuild.
     */
    public void refreshWornDeck() {
        // Only a mismatch with the identity recorded at the last rebuild triggers a rebuild, so
        // calling this on every server broadcast costs a single identity lookup when nothing
        // changed.
        if (!CardDeckItem.deckIdentity(CardDeckItem.getWornDeckStack(this.player)).equals(this.shownDeckIdentity)) {
            this.rebuildDeckSlots();
        }
    }

    /**
     * Rebuilds the deck slots for the deck the player wears.
     * <p>
     * The slots are replaced by new ones at the same menu indices, placed for the deck's shape; slots
     * the shape has no position for are off screen and inactive.
     */
    private void rebuildDeckSlots() {
        ItemStack worn = CardDeckItem.getWornDeckStack(this.player);
        // Recorded before any checks, so a worn deck that turns out unusable also counts as shown
        // and does not trigger a rebuild on every broadcast.
        this.shownDeckIdentity = CardDeckItem.deckIdentity(worn);

        CardDeckContainer container = null;
        // A deck is shown only when the worn item is a CardDeckItem and decks are unlocked for the
        // player; otherwise container stays null and every deck slot ends up inactive.
        if (worn.m_41720_() instanceof CardDeckItem && CardDeckItem.isUnlockedFor(this.player)) {
            // Server: settle the worn deck, then hand out the items it is holding for the player.
            if (!this.clientSide && this.player instanceof ServerPlayer serverPlayer) {
                // Settling and handing out run before the container is built, so the container
                // reads the deck as it is after both.
                CardDeckItem.settle(worn, serverPlayer);
                this.handOutWaiting(serverPlayer, worn);
            }
            if (CardDeckItem.hasCardDeck(worn)) {
                // The client builds the container from m_41777_ of the worn stack, the server from
                // the worn stack itself.
                container = new CardDeckContainer(this.clientSide ? worn.m_41777_() : worn);
            }
        }
        // Set before the new slots are made so their suppliers, the core slot's activity check and
        // getDeckPanelLeft all see the new deck and layout.
        this.deckContainer = container;
        this.deckLayout = container == null ? null : DeckRowsLayout.of(container.getShape());
        this.deckCards.setDelegate(container);

        // Computed after deckLayout is set, so the left edge matches the new shape's width.
        int panelLeft = this.getDeckPanelLeft();
        for (int i = 0; i < this.deckSlots.size(); i++) {
            DeckCardSlot old = this.deckSlots.get(i);
            // An empty position means the shape has no place for this deck index, which also holds
            // for every index when there is no deck.
            Optional<CardPos> position = container == null ? Optional.empty() : container.positionOf(i);
            // For example, a deck index with a position gets x = panelLeft + slotX(pos), while one
            // without gets -1000 on both axes, off the panel.
            int x = position.map(pos -> panelLeft + this.deckLayout.slotX(pos)).orElse(-1000);
            int y = position.map(pos -> this.deckLayout.slotY(pos)).orElse(-1000);

            DeckCardSlot slot = new DeckCardSlot(this.deckCards, i, () -> this.deckContainer, x, y);
            // The new slot takes the old slot's menu index and goes into the same position of both
            // f_38839_ and deckSlots, so a slot number sent by the screen keeps naming the same
            // deck index.
            slot.f_40219_ = old.f_40219_;
            // Only slots the deck's shape uses are active.
            slot.setActive(position.isPresent());
            this.f_38839_.set(old.f_40219_, slot);
            this.deckSlots.set(i, slot);
        }

        // Without a layout the core slot is also placed at -1000; its activity follows
        // deckContainer through the supplier.
        DeckCoreSlot core = new DeckCoreSlot(this.deckCards, () -> this.deckContainer != null,
                this.deckLayout == null ? -1000 : panelLeft + this.deckLayout.coreSlotX(),
                this.deckLayout == null ? -1000 : this.deckLayout.coreSlotY());
        core.f_40219_ = this.deckCoreSlot.f_40219_;
        this.f_38839_.set(core.f_40219_, core);
        this.deckCoreSlot = core;
        // Bumped last, after every slot is in place, so a reader of getDeckVersion sees a changed
        // value only once the rebuild is complete.
        this.deckVersion++;
    }

    /**
     * Gives the owner back a deck stored in the binder: it is worn again when the deck slot is empty and
     * decks are unlocked for the player, otherwise it goes into the inventory, and what doesn't fit stays
     * stored in the binder.
     */
    private void returnStoredDeck(ServerPlayer player) {
        // Non-owners never receive the stored deck, and it stays in the binder.
        if (!this.tile.isOwner(player)) {
            return;
        }

        // The deck is taken out of the tile first; every later path either places it on the player
        // or puts the remainder back.
        ItemStack stored = this.tile.takeStoredDeck();
        if (stored.m_41619_()) {
            return;
        }

        // Worn directly only into an empty deck curio slot while decks are unlocked; otherwise it
        // goes the inventory way.
        if (CardDeckItem.getWornDeckStack(player).m_41619_() && CardDeckItem.isUnlockedFor(player)) {
            IntegrationCurios.setCurioItemStack(player, stored, "deck", 0);
            return;
        }

        ItemStack endowment = stored.m_41777_();
        // The inventory call is given the copy; whatever count is left on it afterwards is the
        // part that didn't fit.
        player.m_150109_().m_36054_(endowment);
        if (!endowment.m_41619_()) {
            // No room in the inventory: the deck stays stored in the binder.
            this.tile.restoreStoredDeck(endowment);
        }
    }

    /**
     * Pays the owner the coins for the retired Greed Cards stored in the binder.
     */
    private void payRetiredGreedCards(ServerPlayer player) {
        if (!this.tile.isOwner(player)) {
            return;
        }

        CardBinderStore store = this.tile.getStore();
        // Without a store nothing is paid.
        if (store == null) {
            return;
        }

        // The coin amount is taken from the store and paid to the player along with the given
        // text.
        GreedCoinItem.payForRetired(player, store.takeRetiredCardCoins(), "the Greed Cards in your binder");
    }

    /**
     * Hands out the items the worn deck is holding for the player (see {@link CardDeckItem#getWaiting}).
     * Cards are filed while the binder has room, everything else goes to the inventory, and what doesn't
     * fit keeps waiting on the deck.
     */
    private void handOutWaiting(ServerPlayer player, ItemStack deck) {
        List<ItemStack> waiting = CardDeckItem.getWaiting(deck);
        if (waiting.isEmpty()) {
            return;
        }
        CardBinderStore store = this.tile.getStore();
        List<ItemStack> left = new ArrayList<>();
        for (ItemStack stack : waiting) {
            // Room is checked card by card, so once the binder fills up, each further card goes to
            // the inventory and records its own FULL refusal.
            if (stack.m_41720_() instanceof CardItem && store != null && this.hasRoom(store, 1)) {
                this.fileCard(store, stack);
                continue;
            }
            // Non-cards, and cards the binder can't take, go to the inventory; only the count left
            // on the copy afterwards stays waiting.
            ItemStack refunded = stack.m_41777_();
            player.m_150109_().m_36054_(refunded);
            if (!refunded.m_41619_()) {
                left.add(refunded);
            }
        }
        // The waiting list is rewritten to hold only what didn't fit, so nothing that was handed
        // out is handed out again on the next rebuild.
        CardDeckItem.setWaiting(deck, left);
        this.tile.m_6596_();
    }

    @Override
    public boolean m_6875_(@Nonnull Player player) {
        // The tile alone decides validity; handleAction checks the same thing before acting.
        return this.tile.stillValid(player);
    }

    @Override
    public void m_6877_(@Nonnull Player player) {
        // The superclass close runs first, then the server unregisters the menu and empties the
        // upgrade slot.
        super.m_6877_(player);
        if (!this.clientSide) {
            this.tile.closeMenu(this);
            // Never leave a card in the upgrade slot: it goes back to the binder (or the player, if the
            // binder can't take more).
            this.returnUpgradeCard(player);
        }
    }

    private void returnUpgradeCard(Player player) {
        // The card is taken out of the input container before deciding where it goes, so the input
        // is empty on every path past the empty check.
        ItemStack card = this.upgradeInput.m_8016_(0);
        if (card.m_41619_()) {
            return;
        }
        // When m_58901_ is true for the tile no store is used, and the card goes to the player.
        CardBinderStore store = this.tile.m_58901_() ? null : this.tile.getStore();
        // The limit is checked here directly instead of through hasRoom, so closing the menu
        // queues no FULL refusal that nobody would receive.
        if (store == null || store.getTotalCards() >= ModConfigs.CARD_BINDER.getCardLimit()) {
            player.m_150109_().m_150079_(card);
        } else {
            this.fileCard(store, card);
        }
    }

    /** Shows the upgraded copy in the result slot while the input card can be upgraded. */
    private void refreshUpgradePreview() {
        ItemStack card = this.upgradeInput.m_8020_(0);
        // The preview is filled only when the check refuses nothing; any refusal, including an
        // empty or non-card input, leaves the result slot empty, which also stops it being taken.
        this.upgradeResult.m_6836_(0, CardUpgrades.check(card) == CardUpgrades.Refusal.NONE ? CardUpgrades.upgradedCopy(card) : ItemStack.f_41583_);
    }

    /** Upgrade cost of the card in the upgrade slot, or 0 without a card. */
    private int upgradeSlotCost() {
        ItemStack card = this.upgradeInput.m_8020_(0);
        // Non-card items cost 0; the result slot's pickup check reads this cost to decide whether
        // the player can afford the upgrade.
        return card.m_41720_() instanceof CardItem ? CardUpgrades.cost(CardItem.getCard(card)) : 0;
    }

    public void onEntryChanged(long entryId) {
        // Ids go into a LinkedHashSet, so several changes to one entry before the next sync
        // produce a single delta row, in the order of first change.
        this.pendingChanges.add(entryId);
    }

    // -------------------------------------------------------------------------------------------
    // Sync
    // -------------------------------------------------------------------------------------------

    @Override
    public void m_150429_() {
        // On the server every call here is followed by a full snapshot, which also resets
        // pendingChanges and entriesOnClient.
        super.m_150429_();
        if (!this.clientSide && this.player instanceof ServerPlayer sp) {
            this.sendSnapshot(sp);
        }
    }

    @Override
    public void m_38946_() {
        if (!this.clientSide) {
            // Runs before the superclass call, so slots replaced by a rebuild are already in the
            // slot list when that call runs.
            this.refreshWornDeck();
        }
        super.m_38946_();
        // The client, and players that are not ServerPlayer, stop here; everything below sends
        // packets.
        if (this.clientSide || !(this.player instanceof ServerPlayer sp)) {
            return;
        }
        // The juice stock is recounted every few ticks and only sent when it changed.
        if (--this.ticksUntilStockRefresh <= 0) {
            // With refreshStock resetting the counter to 10, the stock is recounted on every tenth
            // broadcast, or sooner when upgrade results trigger a refresh.
            this.refreshStock(sp);
        }

        // A due snapshot replaces any delta, because sendSnapshot clears pendingChanges and
        // already carries the current state of every entry.
        if (!this.snapshotSent) {
            this.sendSnapshot(sp);
        } else if (!this.pendingChanges.isEmpty() || !this.pendingEvents.isEmpty()) {
            // A delta goes out only when an entry changed or an event is waiting, so an idle menu
            // sends nothing.
            this.sendDelta(sp);
        }
    }

    private void sendSnapshot(ServerPlayer player) {
        // The flag is set and the change tracking cleared first: the snapshot carries the whole
        // store, so changes queued before it are already included.
        this.snapshotSent = true;
        this.pendingChanges.clear();
        this.entriesOnClient.clear();

        CardBinderStore store = this.tile.getStore();
        List<CardBinderView.EntryData> entries = new ArrayList<>();
        if (store != null) {
            // Every entry sent is recorded in entriesOnClient, which later lets sendDelta tell new
            // entries from known ones and report removals.
            for (CardBinderStore.Entry entry : store.getEntries()) {
                entries.add(new CardBinderView.EntryData(entry.getId(), entry.getCount(), entry.getMarked(), entry.getAddedAt(), entry.getCardTag()));
                this.entriesOnClient.add(entry.getId());
            }
        }
        // An error text is sent only without a store: the tile's migration error if it has one,
        // otherwise "not ready".
        String error = store == null ? Optional.ofNullable(this.tile.getMigrationError()).orElse("not ready") : null;

        // Split the entries into parts of SNAPSHOT_PART_ENTRIES; the flags mark the first and the last
        // part. At least one part is sent, even for an empty binder.
        int parts = Math.max(1, (entries.size() + SNAPSHOT_PART_ENTRIES - 1) / SNAPSHOT_PART_ENTRIES);
        // For example, 600 entries give (600 + 255) / 256 = 3 parts covering entries 0 to 255, 256
        // to 511 and 512 to 599; an empty binder gives one part with an empty slice, flagged as
        // both first and last.
        for (int i = 0; i < parts; i++) {
            List<CardBinderView.EntryData> slice = entries.subList(i * SNAPSHOT_PART_ENTRIES, Math.min(entries.size(), (i + 1) * SNAPSHOT_PART_ENTRIES));
            // Each part carries its own ArrayList built from the slice, and repeats the owner
            // name, the ownership flag, the card limit and the error.
            ModNetwork.sendTo(new ClientboundCardBinderSnapshotMessage(this.f_38840_, i == 0, i == parts - 1,
                    this.tile.getOwnerName(), this.tile.isOwner(player), ModConfigs.CARD_BINDER.getCardLimit(), error, new ArrayList<>(slice)), player);
        }

        // Events queued so far go out in a delta right after the snapshot.
        if (!this.pendingEvents.isEmpty()) {
            // Events survive the snapshot because it leaves pendingEvents alone, so they follow in
            // a delta with no entry changes of their own.
            this.sendDelta(player);
        }
    }

    private void sendDelta(ServerPlayer player) {
        CardBinderStore store = this.tile.getStore();
        List<CardBinderView.EntryData> updated = new ArrayList<>();
        List<Long> removed = new ArrayList<>();
        // For example, an id inserted and removed again before a sync was never in
        // entriesOnClient, so it lands in neither list; an id the client lacks but the store has
        // goes out with its card tag and is recorded as known.
        for (long id : this.pendingChanges) {
            CardBinderStore.Entry entry = store == null ? null : store.getEntry(id);
            if (entry == null) {
                // A removal is reported only for an id the client holds, and the id is dropped
                // from the known set at the same time.
                if (this.entriesOnClient.remove(id)) {
                    removed.add(id);
                }
            } else {
                // The card tag is only sent for entries the client doesn't have yet.
                boolean firstSeen = this.entriesOnClient.add(id);
                updated.add(new CardBinderView.EntryData(entry.getId(), entry.getCount(), entry.getMarked(), entry.getAddedAt(), firstSeen ? entry.getCardTag() : null));
            }
        }
        // The events list is handed over as a new list because pendingEvents is cleared right
        // after.
        ModNetwork.sendTo(new ClientboundCardBinderDeltaMessage(this.f_38840_, updated, removed, new ArrayList<>(this.pendingEvents)), player);
        this.pendingChanges.clear();
        this.pendingEvents.clear();
    }

    // -------------------------------------------------------------------------------------------
    // Serverbound actions
    // -------------------------------------------------------------------------------------------

    public void handleAction(ServerPlayer player, ServerboundCardBinderActionMessage.Action action,
                             long entryId, int argument, int secondArgument) {
        // A player who may no longer use the binder is ignored silently, with no refusal and no
        // sync.
        if (!this.m_6875_(player)) {
            return;
        }
        CardBinderStore store = this.tile.getStore();
        if (store == null) {
            return;
        }
        // Null for actions that don't name an entry or for an id no longer in the store; every
        // case that needs an entry checks for it.
        CardBinderStore.Entry entry = store.getEntry(entryId);

        switch (action) {
            case TAKE_TO_CURSOR -> {
                // Only with an empty cursor, and exactly one copy is taken.
                if (entry != null && this.m_142621_().m_41619_()) {
                    this.m_142503_(entry.createStack());
                    store.remove(entry, 1);
                }
            }
            case TAKE_TO_INVENTORY -> {
                if (entry != null) {
                    this.takeToDeckOrInventory(store, entry);
                }
            }
            case TAKE_TO_DECK -> {
                if (entry != null) {
                    this.takeToDeckSlot(store, entry, argument);
                }
            }
            case DEPOSIT_CURSOR -> {
                // fileOrOpen shrinks the cursor stack itself; once it has run out, the cursor is
                // set to the empty constant.
                if (this.fileOrOpen(player, store, this.m_142621_()) && this.m_142621_().m_41619_()) {
                    this.m_142503_(ItemStack.f_41583_);
                }
            }
            case DEPOSIT_SLOT -> {
                // Only menu indices 0 to 35 may be deposited from, and the index is checked before
                // the slot lookup, so any other number sent by the screen does nothing.
                if (this.isPlayerSlot(argument) && this.fileOrOpen(player, store, this.f_38839_.get(argument).m_7993_())) {
                    settleSlot(this.f_38839_.get(argument), this.f_38839_.get(argument).m_7993_());
                }
            }
            case RETURN_DECK_CARD -> this.returnDeckCard(store, argument);
            case SWAP_DECK_CARDS -> this.swapDeckCards(argument, secondArgument);
            case SET_MARKED -> {
                // Marking needs ownership; checkOwner queues NOT_OWNER otherwise, and the same
                // holds for clearing marks and juicing.
                if (entry != null && this.checkOwner(player)) {
                    store.setMarked(entry, argument);
                }
            }
            case CLEAR_MARKS -> {
                if (this.checkOwner(player)) {
                    store.clearMarks();
                }
            }
            case JUICE -> {
                if (this.checkOwner(player)) {
                    this.juiceMarked(player, store);
                }
            }
            case JUICE_ONE -> {
                if (entry != null && this.checkOwner(player)) {
                    this.juiceOne(player, store, entry);
                }
            }
            case UPGRADE_ENTRY -> {
                if (entry != null) {
                    this.upgradeEntry(player, store, entry);
                }
            }
            // Deck and upgrade slot upgrades don't need a store entry, so they run whatever
            // entryId was sent.
            case UPGRADE_DECK_CARD -> this.upgradeDeckCard(player, argument);
            case UPGRADE_SLOT_CARD -> this.upgradeSlotCard(player);
            case WEAR_CARRIED_DECK -> this.wearCarriedDeck(player, store);
        }

        // Push what the action changed.
        this.m_38946_();

        // Upgrade results are sent after the sync.
        this.sendUpgradeResults(player);
    }

    /**
     * Swaps the deck on the cursor with the worn one.
     * <p>
     * Only outside a vault and only while decks are unlocked for the player; otherwise DECK_LOCKED is
     * recorded. Both decks have to be shaped. If the carried deck is empty, the worn deck's cards are
     * moved into it, the cards that don't fit are filed into the binder (the swap is skipped if the binder
     * has no room for them), and the old deck comes back emptied.
     */
    private void wearCarriedDeck(ServerPlayer player, CardBinderStore store) {
        ItemStack carried = this.m_142621_();
        ItemStack worn = CardDeckItem.getWornDeckStack(player);
        // Needs exactly one deck on the cursor and a deck worn; otherwise nothing happens and
        // nothing is recorded.
        if (!(carried.m_41720_() instanceof CardDeckItem) || carried.m_41613_() != 1 || !(worn.m_41720_() instanceof CardDeckItem)) {
            return;
        }
        // A present ServerVaults entry for the player's level counts as being inside a vault,
        // where swapping is refused.
        if (ServerVaults.get(player.f_19853_).isPresent() || !CardDeckItem.isUnlockedFor(player)) {
            this.refuse(CardBinderView.Refusal.DECK_LOCKED);
            return;
        }

        // Both decks must read as shaped; otherwise the swap is dropped silently.
        Optional<CardDeck> carriedDeck = CardDeckItem.getCardDeck(carried).filter(CardDeck::isShaped);
        Optional<CardDeck> wornDeck = CardDeckItem.getCardDeck(worn).filter(CardDeck::isShaped);
        if (carriedDeck.isEmpty() || wornDeck.isEmpty()) {
            return;
        }

        // Both new stacks come from m_41777_ of the originals, and neither the curio nor the
        // cursor is touched until every check has passed.
        ItemStack newWorn = carried.m_41777_();
        ItemStack oldCarried = worn.m_41777_();

        // Cards move only when the carried deck has no core and no cards; a carried deck with
        // contents is worn as it is and the old deck comes back with all of its cards.
        if (isEmptyDeck(carriedDeck.get())) {
            int level = SidedHelper.getVaultLevel(player);

            // The transfer gets the player's vault level clamped by DeckCardValues.
            DeckTransfer.Result transferred = DeckTransfer.into(wornDeck.get(), carriedDeck.get(), DeckCardValues.clampLevel(level));
            // Room for all leftovers is checked at once before anything changes; when it fails,
            // FULL is recorded and the decks stay as they were.
            if (!transferred.leftovers().isEmpty() && !this.hasRoom(store, transferred.leftovers().size())) {
                return;
            }

            CardDeckItem.setCardDeck(newWorn, transferred.deck());
            // The old deck comes back with its cards and core removed.
            CardDeckItem.setCardDeck(oldCarried, emptied(wornDeck.get()));

            // Cards that didn't fit into the new deck are filed into the binder.
            for (Card card : transferred.leftovers()) {
                // Each leftover card is filed as one copy of a new card stack.
                this.fileCard(store, CardItem.create(card));
            }

            // The event reports how many cards moved and how many were filed.
            this.pendingEvents.add(CardBinderView.Event.deckMoved(transferred.moved(), transferred.leftovers().size()));
        }

        // Worn deck first, then the cursor, then refreshWornDeck, which rebuilds the panel because
        // the worn deck's identity has changed.
        IntegrationCurios.setCurioItemStack(player, newWorn, "deck", 0);
        this.m_142503_(oldCarried);
        this.refreshWornDeck();
    }

    /** A deck with no core and no cards. */
    private static boolean isEmptyDeck(CardDeck deck) {
        // allMatch is true for an empty map, so a deck with no slots and no core counts as empty.
        return deck.getCore() == null && deck.getCards().values().stream().allMatch(Objects::isNull);
    }

    /** A copy of the deck with its cards and core removed. */
    private static CardDeck emptied(CardDeck deck) {
        CardDeck copy = deck.copy();
        new ArrayList<>(copy.getSlots()).forEach(slot -> copy.setCard(slot, null));
        copy.setCore(null);
        return copy;
    }

    /**
     * Refreshes the stock and sends the collected upgrade results, one message per result.
     */
    private void sendUpgradeResults(ServerPlayer player) {
        // Nothing pending means no stock recount and no message.
        if (this.pendingUpgradeResults.isEmpty()) {
            return;
        }
        // Runs before the results are sent, so a changed juice count reaches the client ahead of
        // them.
        this.refreshStock(player);

        for (CardUpgradeResult result : this.pendingUpgradeResults) {
            ModNetwork.sendTo(new ClientboundCardUpgradeResultMessage(this.f_38840_, result), player);
        }
        this.pendingUpgradeResults.clear();
    }

    /**
     * Upgrades one copy of a binder entry and files the result with the original's age.
     */
    private void upgradeEntry(ServerPlayer player, CardBinderStore store, CardBinderStore.Entry entry) {
        // The upgrade works on a stack created from the entry; the entry itself stays untouched
        // unless the upgrade succeeds.
        CardUpgrades.Outcome outcome = CardUpgrades.upgrade(player, entry.createStack());

        long resultEntryId = -1;
        if (outcome.succeeded()) {
            // The age is read before the copy is removed, since removing the last copy can take
            // the entry out of the store.
            long age = entry.getAddedAt();
            store.remove(entry, 1);
            // Inserted with the original age, so the upgraded card sorts where the old one did; on
            // failure the id stays -1.
            resultEntryId = store.insertAged(settledTag(outcome.upgraded()), 1, age).getId();
        }
        this.pendingUpgradeResults.add(CardUpgradeResult.of(CardUpgradeResult.Source.BINDER_CARD, outcome, resultEntryId, -1));
    }

    /**
     * Upgrades the card in a deck slot in place.
     */
    private void upgradeDeckCard(ServerPlayer player, int slot) {
        if (slot < 0 || slot >= this.deckSlots.size()) {
            return;
        }
        DeckCardSlot deckSlot = this.deckSlots.get(slot);
        // Inactive or empty slots are skipped without queuing any result.
        if (!deckSlot.m_6659_() || !deckSlot.m_6657_()) {
            return;
        }
        CardUpgrades.Outcome outcome = CardUpgrades.upgrade(player, deckSlot.m_7993_());
        // A failed upgrade leaves the card in the slot as it was.
        if (outcome.succeeded()) {
            deckSlot.m_5852_(outcome.upgraded());
        }
        // A result is queued for success and failure alike and names the deck index.
        this.pendingUpgradeResults.add(CardUpgradeResult.of(CardUpgradeResult.Source.DECK_CARD, outcome, -1, slot));
    }

    /**
     * Upgrades the card in the upgrade slot in place.
     */
    private void upgradeSlotCard(ServerPlayer player) {
        ItemStack input = this.upgradeInput.m_8020_(0);
        if (input.m_41619_()) {
            return;
        }
        // The card stays in the input slot; on success it is replaced there.
        CardUpgrades.Outcome outcome = CardUpgrades.upgrade(player, input);
        if (outcome.succeeded()) {
            // Writing the input fires the listener, so the preview shows the next upgrade step.
            this.upgradeInput.m_6836_(0, outcome.upgraded());
        }
        this.pendingUpgradeResults.add(CardUpgradeResult.of(CardUpgradeResult.Source.UPGRADE_SLOT, outcome, -1, -1));
    }

    /**
     * Upgrades the card in the upgrade slot and files the result into the binder, if it has room.
     */
    private void upgradeSlotCardIntoBinder(ServerPlayer player) {
        CardBinderStore store = this.tile.getStore();
        ItemStack input = this.upgradeInput.m_8020_(0);
        // No store or no input does nothing; a full binder records FULL through hasRoom.
        if (store == null || input.m_41619_() || !this.hasRoom(store, 1)) {
            return;
        }

        CardUpgrades.Outcome outcome = CardUpgrades.upgrade(player, input);
        long resultEntryId = -1;
        if (outcome.succeeded()) {
            // The input is emptied before filing, and the listener empties the preview with it.
            this.upgradeInput.m_6836_(0, ItemStack.f_41583_);
            resultEntryId = this.fileCard(store, outcome.upgraded()).getId();
        }
        this.pendingUpgradeResults.add(CardUpgradeResult.of(CardUpgradeResult.Source.RESULT_SLOT, outcome, resultEntryId, -1));
    }

    /**
     * Called after the result slot was taken: performs the upgrade and clears the input, or takes the
     * result back off the cursor if the upgrade failed.
     */
    private void takeUpgradeResult(ServerPlayer player) {
        // Only reached once the slot was taken, which m_8010_ allowed only when the player could
        // afford the cost of the card now in the input.
        CardUpgrades.Outcome outcome = CardUpgrades.upgrade(player, this.upgradeInput.m_8020_(0));
        if (outcome.succeeded()) {
            this.upgradeInput.m_6836_(0, ItemStack.f_41583_);
        } else {
            // On failure the taken preview is removed from the cursor and rebuilt in the slot.
            this.m_142503_(ItemStack.f_41583_);
            this.refreshUpgradePreview();
        }
        // Sent straight away instead of queued, because this runs from the slot's take hook and
        // not through handleAction.
        ModNetwork.sendTo(new ClientboundCardUpgradeResultMessage(this.f_38840_,
                CardUpgradeResult.of(CardUpgradeResult.Source.RESULT_SLOT, outcome, -1, -1)), player);
        this.refreshStock(player);
    }

    /**
     * Recounts the card juice the player carries and sends it only when it changed.
     */
    private void refreshStock(ServerPlayer player) {
        // Reset on every recount, whether it came from the countdown or from an upgrade.
        this.ticksUntilStockRefresh = 10;
        Map<String, Integer> fresh = Map.of(CurrencyStockMenu.stockKey(ModItems.CARD_JUICE),
                CardUpgradeMenu.countCarriedJuice(InventoryUtil.findAllItems(player)));
        // Unchanged stock sends nothing, so the regular recount costs no traffic while the juice
        // count stays the same.
        if (fresh.equals(this.stock)) {
            return;
        }
        this.stock = fresh;
        ModNetwork.sendTo(new ClientboundCurrencyStockMessage(this.f_38840_, fresh), player);
    }

    @Override
    public void receiveStock(Map<String, Integer> stock) {
        // Client side: stores what the server sent, for getStock to return.
        this.stock = stock;
    }

    @Override
    public Map<String, Integer> getStock() {
        return this.stock;
    }

    @Override
    public Results getUpgradeResults() {
        return this.upgradeResults;
    }

    @Override
    public String getStashStationKey() {
        return StashStationMenu.stationKeyAt(this.tile.m_58904_(), this.tile.m_58899_());
    }

    /** Owner check that records NOT_OWNER when it fails. */
    private boolean checkOwner(ServerPlayer player) {
        if (this.tile.isOwner(player)) {
            return true;
        }
        this.refuse(CardBinderView.Refusal.NOT_OWNER);
        return false;
    }

    private void refuse(CardBinderView.Refusal refusal) {
        this.pendingEvents.add(CardBinderView.Event.refused(refusal));
    }

    /** True, or records FULL. */
    private boolean hasRoom(CardBinderStore store, int cards) {
        // For example, with 998 cards and a limit of 1000, adding 2 gives 1000 and passes, while
        // adding 3 gives 1001 and records FULL. The limit is read from the config on every call.
        if (store.getTotalCards() + cards <= ModConfigs.CARD_BINDER.getCardLimit()) {
            return true;
        }
        this.refuse(CardBinderView.Refusal.FULL);
        return false;
    }

    /** Files one copy of the card, settled for storage (see {@link CardItem#settleForStorage}). */
    private CardBinderStore.Entry fileCard(CardBinderStore store, ItemStack stack) {
        // Whatever the stack's count, exactly one copy is filed per call.
        return store.insert(settledTag(stack), 1, true);
    }

    private CompoundTag settledTag(ItemStack stack) {
        // The tag is built from m_41777_ of the stack with its count set to 1, then settled for
        // storage in the player's level.
        ItemStack settled = stack.m_41777_();
        settled.m_41764_(1);
        CardItem.settleForStorage(settled, this.player.f_19853_);
        // Throws when the settled stack has no tag.
        return Objects.requireNonNull(settled.m_41783_());
    }

    /**
     * Files a card, or opens a booster pack and files one of its cards picked at random. Shrinks the
     * stack by one on success; the caller settles the slot.
     */
    private boolean fileOrOpen(ServerPlayer player, CardBinderStore store, ItemStack stack) {
        // Only cards with a tag are filed; a card without one falls through and is not taken.
        if (stack.m_41720_() instanceof CardItem && stack.m_41783_() != null) {
            if (!this.hasRoom(store, 1)) {
                return false;
            }
            this.fileCard(store, stack);
            // One item comes off the given stack; the caller clears or updates the slot.
            stack.m_41774_(1);
            return true;
        }
        if (stack.m_41720_() instanceof BoosterPackItem) {
            if (!this.hasRoom(store, 1)) {
                return false;
            }
            // The pack's stored outcomes, or freshly rolled ones if it has none.
            List<ItemStack> filed = Optional.ofNullable(BoosterPackItem.getOutcomes(stack)).orElseGet(() -> BoosterPackItem.rollOutcomes(stack, player.f_19853_, player));
            List<ItemStack> cards = filed.stream().filter(outcome -> outcome.m_41720_() instanceof CardItem).toList();
            if (cards.isEmpty()) {
                // No card among the outcomes: nothing is filed and the pack stays.
                return false;
            }
            // One card is picked uniformly with the player's random source; the other outcomes are
            // not given out.
            ItemStack head = cards.get(player.m_21187_().nextInt(cards.size()));
            CardBinderStore.Entry entry = this.fileCard(store, head);
            this.pendingEvents.add(CardBinderView.Event.revealed(entry.getId()));
            CardSounds.packOpened(player);
            stack.m_41774_(1);
            return true;
        }
        return false;
    }

    /**
     * Puts one copy into the first free deck slot that takes it, else into the player inventory; records
     * NO_ROOM when neither has space.
     */
    private void takeToDeckOrInventory(CardBinderStore store, CardBinderStore.Entry entry) {
        // One copy is created; the entry loses it only once a place was found.
        ItemStack stack = entry.createStack();
        for (DeckCardSlot deckSlot : this.deckSlots) {
            // Deck slots are tried in deck index order; the first active, empty slot that accepts
            // the card takes it.
            if (deckSlot.m_6659_() && !deckSlot.m_6657_() && deckSlot.m_5857_(stack)) {
                deckSlot.m_5852_(stack);
                store.remove(entry, 1);
                return;
            }
        }
        // Otherwise the card is merged into menu slots 0 to 35; only a full merge removes the copy
        // from the store.
        if (this.m_38903_(stack, 0, PLAYER_SLOT_COUNT, false)) {
            store.remove(entry, 1);
        } else {
            this.refuse(CardBinderView.Refusal.NO_ROOM);
        }
    }

    /**
     * Puts one copy into the given deck slot; a card already there is filed back into the binder.
     * Records DOES_NOT_FIT when the slot won't take the card.
     */
    private void takeToDeckSlot(CardBinderStore store, CardBinderStore.Entry entry, int slot) {
        if (slot < 0 || slot >= this.deckSlots.size()) {
            return;
        }
        DeckCardSlot deckSlot = this.deckSlots.get(slot);
        ItemStack stack = entry.createStack();
        // Inactive slots and cards the slot won't take both record DOES_NOT_FIT.
        if (!deckSlot.m_6659_() || !deckSlot.m_5857_(stack)) {
            this.refuse(CardBinderView.Refusal.DOES_NOT_FIT);
            return;
        }
        // The card already in the slot is kept aside, and the entry's copy is removed before it is
        // filed back, so the binder's total doesn't grow and no room check is needed.
        ItemStack swapped = deckSlot.m_7993_().m_41777_();
        store.remove(entry, 1);
        deckSlot.m_5852_(stack);
        if (!swapped.m_41619_()) {
            this.fileCard(store, swapped);
        }
    }

    /** Files the card of a deck slot back into the binder and empties the slot. */
    private void returnDeckCard(CardBinderStore store, int slot) {
        if (slot < 0 || slot >= this.deckSlots.size()) {
            return;
        }
        DeckCardSlot deckSlot = this.deckSlots.get(slot);
        // Needs an active slot holding a card and room for one more card; a full binder records
        // FULL and the card stays in the deck.
        if (deckSlot.m_6659_() && deckSlot.m_6657_() && this.hasRoom(store, 1)) {
            this.fileCard(store, deckSlot.m_7993_());
            deckSlot.m_5852_(ItemStack.f_41583_);
        }
    }

    /**
     * Swaps the cards of two deck slots when the deck allows it.
     */
    private void swapDeckCards(int fromSlot, int toSlot) {
        // Out-of-range or identical slot numbers are ignored without a refusal.
        if (fromSlot < 0 || toSlot < 0 || fromSlot >= this.deckSlots.size() || toSlot >= this.deckSlots.size() || fromSlot == toSlot) {
            return;
        }
        DeckCardSlot from = this.deckSlots.get(fromSlot);
        DeckCardSlot to = this.deckSlots.get(toSlot);
        // Both stacks are taken before either write, so the second write still uses the value from
        // before the first.
        ItemStack moving = from.m_7993_().m_41777_();
        ItemStack displaced = to.m_7993_().m_41777_();
        if (moving.m_41619_() || this.deckContainer == null || !this.deckContainer.allowsSwap(fromSlot, toSlot)) {
            // Nothing to move, no deck, or the deck doesn't allow this swap.
            this.refuse(CardBinderView.Refusal.DOES_NOT_FIT);
            return;
        }
        to.m_5852_(moving);
        from.m_5852_(displaced);
    }

    private void juiceMarked(ServerPlayer player, CardBinderStore store) {
        // Juice amounts summed per item, in the order the items first appear.
        Map<Item, Integer> summed = new LinkedHashMap<>();
        // Total number of juice items produced over all marked copies, reported in the event.
        int count = 0;
        for (CardBinderStore.Entry entry : store.getMarkedEntries()) {
            ItemStack card = entry.createStack();
            int marked = entry.getMarked();
            // One output per marked copy; for example, an entry with 3 marks whose card yields 2
            // of an item adds 6 to that item's sum.
            for (int i = 0; i < marked; i++) {
                ItemStack juice = juiceOf(card);
                if (!juice.m_41619_()) {
                    summed.merge(juice.m_41720_(), juice.m_41613_(), Integer::sum);
                    count += juice.m_41613_();
                }
            }
            // Exactly the marked copies are removed, even those whose output came out empty.
            store.remove(entry, marked);
        }
        List<ItemStack> juice = new ArrayList<>();
        summed.forEach((item, total) -> juice.add(new ItemStack(item, total)));
        // One stack per item is moved, in the order items first appeared, thanks to the
        // LinkedHashMap.
        VaultStash.moveStationItems(player, juice);
        this.pendingEvents.add(CardBinderView.Event.juicedMarked(count));
        CardSounds.juiced(player);
    }

    /** Juices one copy of an entry, keeping the remaining marks on it. */
    private void juiceOne(ServerPlayer player, CardBinderStore store, CardBinderStore.Entry entry) {
        // Stack, id and mark count are captured first because removing the copy can take the entry
        // out of the store.
        ItemStack card = entry.createStack();
        long entryId = entry.getId();
        int marked = entry.getMarked();

        store.remove(entry, 1);
        // The entry may be gone once its last copy is removed; only mark one that is still there.
        if (marked > 0 && store.getEntry(entryId) != null) {
            // For example, an entry with 3 copies and 2 marks keeps 2 copies and 1 mark; an entry
            // with a single copy is gone and no mark is set.
            store.setMarked(entry, marked - 1);
        }
        ItemStack juice = juiceOf(card);
        if (!juice.m_41619_()) {
            VaultStash.moveStationItems(player, List.of(juice));
        }
        this.pendingEvents.add(CardBinderView.Event.juicedOne(entryId, juice.m_41613_()));
        CardSounds.juiced(player);
    }

    /**
     * The card's main juice output.
     */
    private static ItemStack juiceOf(ItemStack stack) {
        // Casts to CardItem; every caller passes a stack created from a binder entry.
        return ((CardItem) stack.m_41720_()).getOutput(stack).generateMainOutput(0.0f);
    }

    // -------------------------------------------------------------------------------------------
    // Shift-click (server only). Player slot: cards and packs go into the binder, a core goes into a
    // free core slot, anything else moves between inventory and hotbar. Core slot → player inventory.
    // Result slot → upgrade into the binder. Upgrade slot → binder or player inventory. Deck slot →
    // binder.
    // -------------------------------------------------------------------------------------------

    @Override
    @Nonnull
    public ItemStack m_7648_(@Nonnull Player player, int index) {
        // The client never moves anything here; every path returns the empty stack and does the
        // work directly on the server.
        if (this.clientSide || index < 0 || index >= this.f_38839_.size()) {
            return ItemStack.f_41583_;
        }
        Slot slot = this.f_38839_.get(index);
        ItemStack stack = slot.m_7993_();
        if (stack.m_41619_()) {
            return ItemStack.f_41583_;
        }
        CardBinderStore store = this.tile.getStore();

        if (this.isPlayerSlot(index)) {
            // Cards and booster packs go into the binder; when that fails they stay in place
            // rather than moving within the inventory.
            if (store != null && player instanceof ServerPlayer serverPlayer
                    && (stack.m_41720_() instanceof CardItem || stack.m_41720_() instanceof BoosterPackItem)) {
                if (this.fileOrOpen(serverPlayer, store, stack)) {
                    settleSlot(slot, stack);
                }
                return ItemStack.f_41583_;
            }
            // A core goes to the deck's core slot only while that slot is active and empty.
            if (CardDeckContainer.takesCore(stack) && this.deckCoreSlot.m_6659_() && !this.deckCoreSlot.m_6657_()) {
                this.m_38903_(stack, this.deckCoreSlot.f_40219_, this.deckCoreSlot.f_40219_ + 1, false);
            } else if (index < PLAYER_SLOT_COUNT - 9) {
                // Main rows move to the hotbar range 27 to 35 and the hotbar to 0 to 26; for
                // example, menu index 5 goes to the hotbar and index 30 to the main rows.
                this.m_38903_(stack, PLAYER_SLOT_COUNT - 9, PLAYER_SLOT_COUNT, false);
            } else {
                this.m_38903_(stack, 0, PLAYER_SLOT_COUNT - 9, false);
            }
            // The source slot is updated whether the merge moved all, some or none of the stack.
            settleSlot(slot, stack);
            return ItemStack.f_41583_;
        }

        // The core goes to the player inventory; the slot is cleared only when the merge reports
        // success.
        if (index == this.deckCoreSlot.f_40219_) {
            ItemStack core = stack.m_41777_();
            if (this.m_38903_(core, 0, PLAYER_SLOT_COUNT, false)) {
                slot.m_5852_(ItemStack.f_41583_);
            }
            return ItemStack.f_41583_;
        }

        // The preview is not moved; the input card is upgraded straight into the binder.
        if (index == this.resultSlotIndex) {
            if (player instanceof ServerPlayer serverPlayer) {
                this.upgradeSlotCardIntoBinder(serverPlayer);
            }
            // Results queued by the shift-click are sent here because this path does not go
            // through handleAction.
            this.sendUpgradeResultsTo(player);
            return ItemStack.f_41583_;
        }

        if (index == this.upgradeSlotIndex) {
            // Into the binder while it has room, otherwise into the player inventory.
            if (store != null && this.hasRoom(store, 1)) {
                // The binder takes the card first; the inventory is tried only when there's no
                // store or no room.
                this.fileCard(store, stack);
                slot.m_5852_(ItemStack.f_41583_);
            } else if (this.m_38903_(stack, 0, PLAYER_SLOT_COUNT, false)) {
                settleSlot(slot, stack);
            }
            return ItemStack.f_41583_;
        }

        // Any other index is looked up among the current deck slots; if it isn't one, or there's
        // no store, nothing happens.
        int deckIndex = this.deckSlots.indexOf(slot);
        if (deckIndex >= 0 && store != null) {
            this.returnDeckCard(store, deckIndex);
        }
        return ItemStack.f_41583_;
    }

    /**
     * Sends the collected upgrade results to a server player.
     */
    private void sendUpgradeResultsTo(Player player) {
        if (player instanceof ServerPlayer serverPlayer) {
            this.sendUpgradeResults(serverPlayer);
        }
    }

    /** Clears the slot if the stack ran out, otherwise marks the slot changed. */
    private static void settleSlot(Slot slot, ItemStack stack) {
        // An emptied stack clears the slot; a partly moved one only marks the slot changed.
        if (stack.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
    }

    /**
     * The container the deck slots see: the worn deck's container, or an empty one without a deck.
     * Counts writes for {@link #getDeckVersion()}.
     */
    private static class DeckCardsWrapper implements Container {

        /**
         * Used whenever no deck is set, so deck slots always have a container to read.
         */
        private static final Container NO_DECK = new SimpleContainer(57);

        private Container delegate = NO_DECK;
        /**
         * Counts writes through this wrapper and is never reset, so getDeckVersion keeps
         * increasing across delegate swaps.
         */
        private int changes;

        private void setDelegate(@Nullable Container delegate) {
            // A null delegate falls back to NO_DECK, which is what rebuildDeckSlots passes when
            // there is no deck.
            this.delegate = delegate == null ? NO_DECK : delegate;
        }

        @Override
        public int m_6643_() {
            return this.delegate.m_6643_();
        }

        @Override
        public boolean m_7983_() {
            return this.delegate.m_7983_();
        }

        @Override
        public ItemStack m_8020_(int slot) {
            return this.delegate.m_8020_(slot);
        }

        @Override
        public ItemStack m_7407_(int slot, int amount) {
            // Counted before delegating, for every remove, take and set, whichever delegate is in
            // use.
            this.changes++;
            return this.delegate.m_7407_(slot, amount);
        }

        @Override
        public ItemStack m_8016_(int slot) {
            this.changes++;
            return this.delegate.m_8016_(slot);
        }

        @Override
        public void m_6836_(int slot, ItemStack stack) {
            this.changes++;
            this.delegate.m_6836_(slot, stack);
        }

        @Override
        public void m_6596_() {
            this.delegate.m_6596_();
        }

        @Override
        public boolean m_6542_(@Nonnull Player player) {
            return this.delegate.m_6542_(player);
        }

        @Override
        public void m_6211_() {
            this.delegate.m_6211_();
        }

        @Override
        public int m_6893_() {
            return this.delegate.m_6893_();
        }

        @Override
        public boolean m_7013_(int slot, @Nonnull ItemStack stack) {
            return this.delegate.m_7013_(slot, stack);
        }
    }

    /**
     * A deck card slot that reads the current deck through a supplier, since the deck may change
     * while the menu is open.
     */
    public static class DeckCardSlot extends CardDeckContainerMenu.DeckSlot {

        /**
         * Read at each call, so after a rebuild or swap the slot sees the deck currently in the
         * menu.
         */
        private final Supplier<CardDeckContainer> deck;

        public DeckCardSlot(Container container, int deckIndex, Supplier<CardDeckContainer> deck) {
            // Starts off screen at -1000 until rebuildDeckSlots places a replacement.
            this(container, deckIndex, deck, -1000, -1000);
        }

        public DeckCardSlot(Container container, int deckIndex, Supplier<CardDeckContainer> deck, int x, int y) {
            super(container, deckIndex, x, y, false);
            this.deck = deck;
        }

        @Override
        @Nullable
        protected CardDeckContainer deck() {
            return this.deck.get();
        }

        /** Empty while the slot is inactive. */
        @Override
        public ItemStack m_7993_() {
            // Together with the checks below, an inactive slot reads as empty and ignores writes
            // and removals, so slots the shape doesn't use never touch the deck.
            return this.m_6659_() ? super.m_7993_() : ItemStack.f_41583_;
        }

        @Override
        public boolean m_6657_() {
            return this.m_6659_() && super.m_6657_();
        }

        /** Ignored while the slot is inactive. */
        @Override
        public void m_5852_(@Nonnull ItemStack stack) {
            if (this.m_6659_()) {
                super.m_5852_(stack);
            }
        }

        @Override
        public ItemStack m_6201_(int amount) {
            return this.m_6659_() ? super.m_6201_(amount) : ItemStack.f_41583_;
        }

        public int getDeckIndex() {
            return this.m_150661_();
        }
    }

    /**
     * The deck core slot, active only while there is a deck.
     */
    public static class DeckCoreSlot extends CardDeckContainerMenu.CoreSlot {

        private final BooleanSupplier hasDeck;

        public DeckCoreSlot(Container container, BooleanSupplier hasDeck) {
            this(container, hasDeck, -1000, -1000);
        }

        public DeckCoreSlot(Container container, BooleanSupplier hasDeck, int x, int y) {
            super(container, x, y);
            this.hasDeck = hasDeck;
        }

        @Override
        public boolean m_6659_() {
            // Activity follows the supplier alone, so the core slot is active exactly while the
            // menu has a deck.
            return this.hasDeck.getAsBoolean();
        }

        @Override
        public boolean m_5857_(@Nonnull ItemStack stack) {
            // An inactive core slot accepts nothing, so shift-clicks and drags can't put a core in
            // without a deck.
            return this.m_6659_() && super.m_5857_(stack);
        }

        @Override
        public ItemStack m_7993_() {
            return this.m_6659_() ? super.m_7993_() : ItemStack.f_41583_;
        }

        @Override
        public boolean m_6657_() {
            return this.m_6659_() && super.m_6657_();
        }
    }

    /** A slot holding one of the binder's cards; it takes cards only. */
    public static class CardSlot extends Slot {
        public CardSlot(Container container, int index, int x, int y) {
            super(container, index, x, y);
        }

        @Override
        public boolean m_5857_(@Nonnull ItemStack stack) {
            return stack.m_41720_() instanceof CardItem;
        }
    }

    /** The slot a card deck is put into; it takes a single deck. */
    public static class CardDeckInputSlot extends Slot {
        public CardDeckInputSlot(Container container, int index, int x, int y) {
            super(container, index, x, y);
        }

        @Override
        public boolean m_5857_(@Nonnull ItemStack stack) {
            return stack.m_41720_() instanceof CardDeckItem;
        }

        @Override
        public int m_6641_() {
            return 1;
        }
    }

    /**
     * The upgrade input slot. Holds a single card.
     */
    public static class CardUpgradeInputSlot extends Slot {
        public CardUpgradeInputSlot(Container container, int x, int y) {
            super(container, 0, x, y);
        }

        @Override
        public boolean m_5857_(@Nonnull ItemStack stack) {
            // Any CardItem is accepted; whether it can be upgraded is left to the preview and the
            // upgrade calls.
            return stack.m_41720_() instanceof CardItem;
        }

        @Override
        public int m_6641_() {
            // Limits the input to a single card, matching the one-copy preview and upgrade.
            return 1;
        }

        @Override
        public Pair<ResourceLocation, ResourceLocation> m_7543_() {
            return Pair.of(InventoryMenu.f_39692_, ModSlotIcons.CARD_UPGRADE_NO_ITEM);
        }
    }

    /**
     * The upgrade result slot. Shows the preview of the upgraded card; nothing can be put in, and it can
     * only be taken when the player can afford the upgrade.
     */
    public final class CardUpgradeResultSlot extends Slot {

        public CardUpgradeResultSlot(Container container, int x, int y) {
            super(container, 0, x, y);
        }

        @Override
        public boolean m_5857_(@Nonnull ItemStack stack) {
            // Nothing can be placed into the result slot.
            return false;
        }

        @Override
        public boolean m_6659_() {
            // Only active on the server.
            return !CardBinderContainer.this.clientSide;
        }

        @Override
        public boolean m_8010_(@Nonnull Player player) {
            if (!this.m_6657_()) {
                return false;
            }
            if (player instanceof ServerPlayer serverPlayer) {
                // The server allows taking only when the player can afford the cost of the card in
                // the input; the client allows any non-empty preview.
                return CardUpgrades.canAfford(serverPlayer, CardBinderContainer.this.upgradeSlotCost());
            }
            return true;
        }

        @Override
        public void m_142406_(@Nonnull Player player, @Nonnull ItemStack stack) {
            // The superclass handling runs first, then the server carries out the upgrade for what
            // was taken.
            super.m_142406_(player, stack);
            if (player instanceof ServerPlayer serverPlayer) {
                CardBinderContainer.this.takeUpgradeResult(serverPlayer);
            }
        }
    }
}
