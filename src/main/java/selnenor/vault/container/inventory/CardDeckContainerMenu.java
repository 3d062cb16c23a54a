/*
 * Menu for editing a card deck. It holds the 57 deck slots first (the 56-slot grid, then the core
 * at 56), followed by 36 slots for the player's inventory. Slot positions come from
 * DeckRowsLayout: the deck panel sits on the left and the player inventory on the right, aligned
 * to the bottom. The deck stack is read either from player inventory slot cardSlot or from the
 * first curios "deck" slot. On the server, the menu hands out the deck's waiting items when it
 * opens, runs card upgrades and keeps the client's count of carried card juice up to date with
 * throttled messages.
 */
package selnenor.vault.container.inventory;

import selnenor.vault.container.spi.CardUpgradeMenu;
import selnenor.vault.container.spi.CurrencyStockMenu;
import selnenor.vault.core.card.CardPos;
import selnenor.vault.core.card.CardUpgradeResult;
import selnenor.vault.core.card.CardUpgrades;
import selnenor.vault.core.card.deck.DeckRowKey;
import selnenor.vault.core.card.deck.DeckRows;
import selnenor.vault.core.card.deck.DeckShape;
import selnenor.vault.init.ModContainers;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.integration.IntegrationCurios;
import selnenor.vault.item.CardDeckItem;
import selnenor.vault.network.message.ClientboundCardUpgradeResultMessage;
import selnenor.vault.network.message.ClientboundCurrencyStockMessage;
import selnenor.vault.util.InventoryUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class CardDeckContainerMenu extends AbstractContainerMenu implements CardUpgradeMenu {

    public static final int INVENTORY_WIDTH = 176;
    public static final int INVENTORY_HEIGHT = 93;
    public static final int INVENTORY_GAP = 2;

    private final List<DeckSlot> cardSlots = new ArrayList<>();
    private final List<Slot> playerSlots = new ArrayList<>();
    private final CardDeckContainer container;
    private final DeckRowsLayout layout;
    private final CoreSlot coreSlot;
    /**
     * Index of the deck in the player's inventory. It is only used when curios is false.
     */
    private final int cardSlot;
    private final boolean curios;
    private final int totalWidth;
    private final int totalHeight;
    private final int panelLeft;
    private final int inventoryLeft;
    private final int inventoryTop;

    private final Player player;

    /**
     * Ticks between checks of the player's inventory for juice; scanning it every tick
     * would be wasteful.
     */
    private static final int STOCK_REFRESH_TICKS = 10;

    private final CardUpgradeMenu.Results upgradeResults = new CardUpgradeMenu.Results();
    /**
     * On the server this is the last map sent to the client; on the client it is the last map
     * received.
     */
    private Map<String, Integer> stock = Map.of();
    /**
     * Starts at 0, so the first broadcast decrements it to -1 and refreshes at once.
     */
    private int ticksUntilStockRefresh;

    public CardDeckContainerMenu(int id, Inventory playerInventory, int cardSlot, boolean curios, CardDeckContainer container) {
        super( ModContainers.CARD_DECK_CONTAINER, id );

        this.player = playerInventory.f_35978_;
        this.container = container;
        this.cardSlot = cardSlot;
        this.curios = curios;
        this.layout = DeckRowsLayout.of( container.getShape() );

        this.panelLeft = 0;
        // For example, a layout width of 314 gives inventoryLeft 316 and totalWidth 492.
        this.inventoryLeft = this.layout.width() + INVENTORY_GAP;
        this.totalWidth = this.inventoryLeft + INVENTORY_WIDTH;
        this.totalHeight = Math.max( this.layout.height(), INVENTORY_HEIGHT );
        // This aligns the inventory to the bottom. A layout height of 145 gives inventoryTop 52; a
        // layout shorter than 93 gives 0.
        this.inventoryTop = this.totalHeight - INVENTORY_HEIGHT;

        // Menu slot indexes match container indexes, so 0 to 55 are the grid, 56 is the core and
        // the player slots start at 57. m_7648_ relies on this order.
        for( int index = 0; index < CardDeckContainer.CORE_SLOT; index++ ) {
            CardPos pos = DeckShape.gridPos( index );
            boolean active = container.getShape().contains( pos );

            // Slots on holes are parked off-screen and turned off.
            DeckSlot slot = new DeckSlot(
                container, index,
                active ? this.panelLeft + this.layout.slotX( pos ) : -1000,
                active ? this.layout.slotY( pos ) : -1000,
                active
            );
            this.m_38897_( slot );
            this.cardSlots.add( slot );
        }

        this.coreSlot = new CoreSlot(
            container,
            this.panelLeft + this.layout.coreSlotX(),
            this.layout.coreSlotY()
        );
        this.m_38897_( this.coreSlot );

        this.addPlayerSlots( playerInventory );

        // Hand out the items waiting on the deck when it is opened on the server.
        if( this.player instanceof ServerPlayer serverPlayer ) {
            // This runs once per menu creation and only on the server. The client never changes
            // the waiting list.
            handOutWaiting( serverPlayer, this.getDeckStack( serverPlayer ) );
        }
    }

    /**
     * Empties a deck's waiting list into its owner's inventory, keeping whatever did
     * not fit waiting on the deck.
     */
    public static void handOutWaiting(ServerPlayer player, ItemStack deckStack) {
        List<ItemStack> waiting = CardDeckItem.getWaiting( deckStack );
        if( waiting.isEmpty() ) {
            return;
        }

        List<ItemStack> left = new ArrayList<>();
        for( ItemStack item : waiting ) {
            // The copy is inserted, not the stored stack. Whatever is still left in the copy stays
            // waiting.
            ItemStack rest = item.m_41777_();
            player.m_150109_().m_36054_( rest );
            if( !rest.m_41619_() ) {
                left.add( rest );
            }
        }
        // The list is always replaced, so it becomes empty when everything fit.
        CardDeckItem.setWaiting( deckStack, left );
    }

    private void addPlayerSlots(Inventory playerInventory) {
        int offsetX = this.inventoryLeft + 8;
        // The three main rows start 10 pixels below inventoryTop and the hotbar starts 68 pixels
        // below it. Main-inventory indexes run 9 to 35 and the hotbar is 0 to 8.
        int offsetY = this.inventoryTop + INVENTORY_HEIGHT - 83;
        int offsetHotbarY = this.inventoryTop + INVENTORY_HEIGHT - 25;

        for( int j = 0; j < 3; j++ ) {
            for( int k = 0; k < 9; k++ ) {
                Slot slot = this.m_38897_( new Slot( playerInventory, k + j * 9 + 9, offsetX + k * 18, offsetY + j * 18 ) {
                    @Override
                    public boolean m_8010_(Player pPlayer) {
                        // When the deck is held in the inventory, the slot holding it cannot be
                        // picked up from while the menu is open. In curios mode every slot can be.
                        return CardDeckContainerMenu.this.curios || this.getSlotIndex() != CardDeckContainerMenu.this.cardSlot;
                    }
                } );
                this.playerSlots.add( slot );
            }
        }

        for( int j = 0; j < 9; j++ ) {
            Slot slot = this.m_38897_( new Slot( playerInventory, j, offsetX + j * 18, offsetHotbarY ) {
                @Override
                public boolean m_8010_(Player pPlayer) {
                    return CardDeckContainerMenu.this.curios || this.getSlotIndex() != CardDeckContainerMenu.this.cardSlot;
                }
            } );
            this.playerSlots.add( slot );
        }
    }

    public List<DeckSlot> getCardSlots() {
        return Collections.unmodifiableList( this.cardSlots );
    }

    public CoreSlot getCoreSlot() {
        return this.coreSlot;
    }

    public List<Slot> getPlayerSlots() {
        return Collections.unmodifiableList( this.playerSlots );
    }

    @Override
    public boolean m_6875_(Player player) {
        // The menu closes once the expected slot no longer holds a card deck, or once decks are
        // locked for the player.
        if( !(this.getDeckStack( player ).m_41720_() instanceof CardDeckItem) ) {
            return false;
        }
        if( !CardDeckItem.isUnlockedFor( player ) ) {
            return false;
        }

        return this.container.m_6542_( player );
    }

    public ItemStack getDeckStack(Player player) {
        return this.curios
            ? IntegrationCurios.getCurioItemStack( player, "deck", 0 )
            : player.m_150109_().m_8020_( this.cardSlot );
    }

    public CardDeckContainer getContainer() {
        return this.container;
    }

    public DeckRowsLayout getLayout() {
        return this.layout;
    }

    public int getPanelLeft() {
        return this.panelLeft;
    }

    public int getInventoryLeft() {
        return this.inventoryLeft;
    }

    public int getInventoryTop() {
        return this.inventoryTop;
    }

    public int getTotalWidth() {
        return this.totalWidth;
    }

    public int getTotalHeight() {
        return this.totalHeight;
    }

    /**
     * Upgrades the card in one deck slot, writes the result back into the slot and
     * sends the outcome to the player.
     */
    public void upgradeCard(ServerPlayer player, int deckSlot) {
        // Out-of-range slots and invalid menus are ignored without sending a result.
        if( deckSlot < 0 || deckSlot >= this.cardSlots.size() || !this.m_6875_( player ) ) {
            return;
        }

        DeckSlot slot = this.cardSlots.get( deckSlot );
        // Hole slots are inactive, and an empty slot has no card to upgrade.
        if( !slot.m_6659_() || !slot.m_6657_() ) {
            return;
        }

        CardUpgrades.Outcome outcome = CardUpgrades.upgrade( player, slot.m_7993_() );
        if( outcome.succeeded() ) {
            // The slot is written only on success, which triggers the container's write-back to
            // the deck item. On failure the card is left as it was.
            slot.m_5852_( outcome.upgraded() );
        }

        // Refreshing here sends the new juice count right away and resets the throttle. The
        // broadcast that follows therefore does not scan the inventory again.
        this.refreshStock( player );
        this.m_38946_();
        // The result carries the container id, the DECK_CARD source, -1L and the deck slot index.
        ModNetwork.sendTo(
            new ClientboundCardUpgradeResultMessage( this.f_38840_, CardUpgradeResult.of( CardUpgradeResult.Source.DECK_CARD, outcome, -1L, deckSlot ) ),
            player
        );
    }

    /** Throttled so an open deck does not rescan the whole inventory every tick. */
    @Override
    public void m_38946_() {
        super.m_38946_();

        // Only the server counts down. With STOCK_REFRESH_TICKS at 10, it scans once every 10
        // broadcasts.
        if( this.player instanceof ServerPlayer serverPlayer && --this.ticksUntilStockRefresh <= 0 ) {
            this.refreshStock( serverPlayer );
        }
    }

    private void refreshStock(ServerPlayer player) {
        this.ticksUntilStockRefresh = STOCK_REFRESH_TICKS;

        Map<String, Integer> fresh = Map.of(
            CurrencyStockMenu.stockKey( ModItems.CARD_JUICE ),
            CardUpgradeMenu.countCarriedJuice( InventoryUtil.findAllItems( player ) )
        );
        // An unchanged count sends no message.
        if( fresh.equals( this.stock ) ) {
            return;
        }

        this.stock = fresh;
        ModNetwork.sendTo( new ClientboundCurrencyStockMessage( this.f_38840_, fresh ), player );
    }

    @Override
    public void receiveStock(Map<String, Integer> stock) {
        // Called on the client with the map the server sent.
        this.stock = stock;
    }

    @Override
    public Map<String, Integer> getStock() {
        return this.stock;
    }

    @Override
    public CardUpgradeMenu.Results getUpgradeResults() {
        return this.upgradeResults;
    }

    /**
     * The stash station key for a deck: the card deck item's description id.
     */
    @Override
    public String getStashStationKey() {
        return ModItems.CARD_DECK.m_5524_();
    }

    @Override
    public ItemStack m_7648_(Player player, int pIndex) {
        ItemStack copy = ItemStack.f_41583_;
        Slot slot = this.f_38839_.get( pIndex );

        if( slot.m_6657_() ) {
            ItemStack stack = slot.m_7993_();
            copy = stack.m_41777_();

            // The 57 deck slots, including the core, come before every player slot.
            int deckSlots = CardDeckContainer.SIZE;

            // Deck slot -> player inventory
            if( pIndex < deckSlots ) {
                // Deck items go to the player slots, filled from the last slot backwards.
                if( !this.m_38903_( stack, deckSlots, this.f_38839_.size(), true ) ) {
                    return ItemStack.f_41583_;
                }
            }
            // Player inventory -> deck slot
            else if( !this.m_38903_( stack, 0, deckSlots, false ) ) {
                return ItemStack.f_41583_;
            }

            // A fully moved stack leaves the source slot empty. A partial move only marks the slot
            // changed.
            if( stack.m_41619_() ) {
                slot.m_5852_( ItemStack.f_41583_ );
            }
            else {
                slot.m_6654_();
            }
        }

        return copy;
    }

    public static class DeckSlot extends Slot {

        /**
         * False for slots parked on holes. This keeps them hidden and makes them refuse items.
         */
        private boolean active;

        /** What the slot held when it was made, so later changes to the deck can be told apart. */
        private final ItemStack original = this.f_40218_.m_8020_( this.m_150661_() ).m_41777_();

        public DeckSlot(Container container, int index, int x, int y, boolean active) {
            super( container, index, x, y );
            this.active = active;
        }

        /** True once the slot holds something other than what it held when it was made. */
        public boolean isDeckModified() {
            return !ItemStack.m_41728_( this.original, this.m_7993_() );
        }

        /**
         * True when the slot's row already carries an ability key, so only arcane cards of that
         * ability fit here.
         */
        public boolean isArcaneOnly() {
            CardDeckContainer deck = this.deck();
            if( deck == null ) {
                return false;
            }
            return deck.positionOf( this.m_150661_() )
                .flatMap( pos -> DeckRows.rowKey( deck.getDeck(), deck.getShape(), pos.y, pos ) )
                .filter( DeckRowKey::isAbility )
                .isPresent();
        }

        @Nullable
        protected CardDeckContainer deck() {
            // Gives null when the slot is backed by another container type, so m_5857_ refuses
            // every item.
            return this.f_40218_ instanceof CardDeckContainer deck ? deck : null;
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        @Override
        public boolean m_6659_() {
            return this.active;
        }

        @Override
        public boolean m_5857_(ItemStack stack) {
            CardDeckContainer deck = this.deck();
            // Passes the slot's container index so takesCard can map it to a grid position.
            return this.active && deck != null && deck.takesCard( this.m_150661_(), stack );
        }

        @Override
        public int m_6641_() {
            return 1; // just in case container.getMaxStackSize() returns something other than 1 (unlikely but still)
        }
    }

    public static class CoreSlot extends Slot {

        public CoreSlot(Container container, int x, int y) {
            super( container, CardDeckContainer.CORE_SLOT, x, y );
        }

        @Override
        public boolean m_5857_(ItemStack stack) {
            // Any stack that decodes to a deck core is accepted, whatever the deck's shape.
            return CardDeckContainer.takesCore( stack );
        }

        @Override
        public int m_6641_() {
            return 1; // just in case container.getMaxStackSize() returns something other than 1 (unlikely but still)
        }
    }
}
