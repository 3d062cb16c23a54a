/*
 * Server-driven card forge screen made of the player's 36 inventory slots plus three hidden slots
 * backed by a three-card offer container. The client sends an Action to handle, which checks
 * distance, runs forge, take, juice or makeDeck, then recounts card juice and pushes the counts to
 * the client when they changed. Forging rolls cards for a recipe, fills the offer and records it
 * in CardForgeData, so reopening the menu restores the same pending cards. Taking one card or
 * juicing clears both the container and the saved record. Stock counts are also recounted
 * periodically from the overridden m_38946_.
 */
package selnenor.vault.container;

import selnenor.vault.block.entity.DeckCraftingTileEntity;
import selnenor.vault.container.spi.CurrencyStockMenu;
import selnenor.vault.container.spi.StashStationMenu;
import selnenor.vault.container.spi.StationPayment;
import selnenor.vault.core.card.CardSounds;
import selnenor.vault.core.card.deck.CardForgeRecipes;
import selnenor.vault.core.card.deck.CardForgeRoller;
import selnenor.vault.core.card.deck.DeckLooks;
import selnenor.vault.core.card.deck.DeckShape;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModContainers;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.item.CardDeckItem;
import selnenor.vault.network.message.ClientboundCurrencyStockMessage;
import selnenor.vault.stash.VaultStash;
import selnenor.vault.util.SidedHelper;
import selnenor.vault.world.data.CardForgeData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class CardForgeMenu extends AbstractContainerMenu implements CurrencyStockMenu, StashStationMenu {
    /**
     * Window size and pixel origins for the player grid; a slot's x is INVENTORY_X + col * 18, so
     * column 8 sits at 152.
     */
    public static final int WINDOW_WIDTH = 176;
    public static final int WINDOW_HEIGHT = 225;
    public static final int INVENTORY_X = 8;
    public static final int INVENTORY_Y = 143;
    public static final int HOTBAR_Y = 201;
    public static final int PLAYER_SLOT_COUNT = 36;

    /**
     * Client-to-server forge actions.
     */
    public enum Action {
        FORGE,
        TAKE,
        JUICE,
        MAKE_DECK
    }

    /**
     * Number of m_38946_ calls between periodic stock recounts; handle also resets it whenever it
     * recounts directly.
     */
    private static final int STOCK_REFRESH_TICKS = 10;

    private final Player player;
    private final BlockPos pos;
    /**
     * Holds at most three cards; every slot being empty means no pending offer, which is what
     * decides between forge and take or juice.
     */
    private final SimpleContainer offer = new SimpleContainer(3);
    /**
     * Last juice counts: on the server the value compared before sending, on the client whatever
     * receiveStock stored.
     */
    private Map<String, Integer> stock = Map.of();
    /**
     * Starts at 0, so the first m_38946_ call on the server recounts immediately (0 becomes -1,
     * which is <= 0).
     */
    private int ticksUntilStockRefresh;

    public CardForgeMenu(int windowId, Inventory playerInventory, BlockPos pos) {
        super(ModContainers.CARD_FORGE_CONTAINER, windowId);
        this.player = playerInventory.f_35978_;
        this.pos = pos;

        // Vanilla 9x4 player grid (inventory then hotbar). Slot indices 0-35 double as the shift-click map.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Inventory slots 9-35 map to menu indices 0-26; row 1, col 2 gives inventory
                // index 20 at x 44, y 161.
                this.m_38897_(new Slot(playerInventory, (col + row * 9) + 9, INVENTORY_X + col * 18, INVENTORY_Y + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            // Hotbar slots 0-8 become menu indices 27-35, which is where PLAYER_SLOT_COUNT ends.
            this.m_38897_(new Slot(playerInventory, col, INVENTORY_X + col * 18, HOTBAR_Y));
        }

        for (int card = 0; card < 3; card++) {
            // Offer cards take menu indices 36-38, beyond the range m_7648_ will move.
            this.m_38897_(new OfferSlot(this.offer, card));
        }

        if (player instanceof ServerPlayer serverPlayer) {
            // Restores a pending offer saved by an earlier session; saved cards beyond the third
            // are ignored.
            CardForgeData.get(serverPlayer.f_8924_).getOffer(serverPlayer.m_142081_()).ifPresent(saved -> {
                for (int index = 0; index < saved.cards().size() && index < 3; index++) {
                    this.offer.m_6836_(index, saved.cards().get(index));
                }
            });
            if (serverPlayer.f_19853_.m_7702_(pos) instanceof DeckCraftingTileEntity forge) {
                // Each time the menu opens on the server, the forge block's stored input
                // inventories are passed to the stash.
                VaultStash.moveStationContents(serverPlayer, forge.getStoredInputInventories());
            }
        }
    }

    /**
     * Returns the three slot contents in order, empty stacks included, so the list always has
     * three entries.
     */
    public List<ItemStack> getOffer() {
        List<ItemStack> cards = new ArrayList<>(3);
        for (int index = 0; index < 3; index++) {
            cards.add(this.offer.m_8020_(index));
        }
        return cards;
    }

    public boolean hasOffer() {
        return !this.offer.m_7983_();
    }

    public Player getPlayer() {
        return this.player;
    }

    /**
     * card is a card index for TAKE and a shape index for MAKE_DECK; recipeId is used only by
     * FORGE.
     */
    public void handle(ServerPlayer player, Action action, String recipeId, int card, boolean toInventory) {
        // Players out of range get no action and no stock refresh.
        if (!this.m_6875_(player)) {
            return;
        }
        switch (action) {
            case FORGE -> forge(player, recipeId);
            case TAKE -> take(player, card, toInventory);
            case JUICE -> juice(player);
            case MAKE_DECK -> makeDeck(player, card, toInventory);
        }
        // Recounting here resets the timer to 10, so the m_38946_ call just after only counts it
        // down to 9 and does not recount a second time.
        this.refreshStock(player);
        this.m_38946_();
    }

    private void forge(ServerPlayer player, String recipeId) {
        // A pending offer must be taken or juiced first; forging again would overwrite it.
        if (this.hasOffer()) {
            return;
        }
        Optional<CardForgeRecipes.Recipe> recipe = CardForgeRecipes.byId(recipeId);
        if (recipe.isEmpty()) {
            return;
        }
        // A price of zero or less makes forging free; otherwise a failed payment aborts before
        // anything is rolled.
        int price = ModConfigs.DECK_RULES.getForge().getPrice();
        if (price > 0 && !StationPayment.pay(player, List.of(new ItemStack(ModItems.CARD_JUICE, price)), 1)) {
            return;
        }
        // The random source is seeded from the current nanosecond time, so results are not
        // reproducible.
        List<ItemStack> cards = CardForgeRoller.roll(recipe.get(), player, JavaRandom.ofNanoTime());
        for (int index = 0; index < cards.size(); index++) {
            this.offer.m_6836_(index, cards.get(index));
        }
        // Saved with its recipe id so the constructor can restore it later.
        CardForgeData.get(player.f_8924_).setOffer(player.m_142081_(), new CardForgeData.Offer(recipeId, cards));
        CardSounds.packOpened(player);
    }

    private void take(ServerPlayer player, int index, boolean toInventory) {
        if (!this.hasOffer() || index < 0 || index >= 3) {
            return;
        }
        // Copied so the stack handed out is separate from the one in the offer container, which
        // clearOffer then empties.
        ItemStack result = this.offer.m_8020_(index).m_41777_();
        // An empty slot or a failed hand-over leaves the offer untouched so the player can try
        // again.
        if (result.m_41619_() || !this.handResult(player, result, toInventory)) {
            return;
        }
        // Taking any one card discards the other two, since the whole offer is cleared.
        this.clearOffer(player);
    }

    /**
     * Hands a finished result to the player, either straight into the cursor slot or into the inventory (shift-take).
     */
    private boolean handResult(ServerPlayer player, ItemStack result, boolean toInventory) {
        // Shift-take adds a further copy; success needs the add call to return true and leave that
        // copy empty, so a stack that only partly fits counts as failure.
        if (toInventory) {
            ItemStack stack = result.m_41777_();
            return player.m_150109_().m_36054_(stack) && stack.m_41619_();
        }
        // The cursor path refuses when the player already carries something, rather than swapping
        // or merging.
        if (!this.m_142621_().m_41619_()) {
            return false;
        }
        this.m_142503_(result);
        return true;
    }

    private void juice(ServerPlayer player) {
        if (!this.hasOffer()) {
            return;
        }
        // Juicing always converts the whole offer into a fixed config amount, unrelated to which
        // cards were rolled.
        int juice = ModConfigs.DECK_RULES.getForge().getJuiceForThree();
        // With a payout of zero or less, the offer is still cleared and the sound still plays.
        if (juice > 0) {
            ItemStack output = new ItemStack(ModItems.CARD_JUICE, juice);
            // Stash first, then inventory; if both refuse, the juice is dropped at the player.
            if (!VaultStash.moveStationItems(player, List.of(output)) && !player.m_150109_().m_36054_(output)) {
                player.m_36176_(output, false);
            }
        }
        CardSounds.juiced(player);
        this.clearOffer(player);
    }

    /**
     * Clears both the live container and the saved record so a reopened menu does not restore
     * cards already taken or juiced.
     */
    private void clearOffer(ServerPlayer player) {
        this.offer.m_6211_();
        CardForgeData.get(player.f_8924_).clearOffer(player.m_142081_());
    }

    /**
     * Building a deck costs nothing and leaves the offer alone; the handResult outcome is ignored,
     * so a full cursor simply yields nothing.
     */
    private void makeDeck(ServerPlayer player, int shapeIndex, boolean toInventory) {
        if (!CardDeckItem.isUnlockedFor(player)) {
            return;
        }
        List<DeckShape> shapes = DeckShape.all();
        if (shapeIndex < 0 || shapeIndex >= shapes.size()) {
            return;
        }
        DeckShape shape = shapes.get(shapeIndex);
        this.handResult(player, CardDeckItem.create(DeckLooks.defaultLook(shape), shape), toInventory);
    }

    @Override
    public void m_38946_() {
        super.m_38946_();
        // Only the server counts down; the client's player is not a ServerPlayer and relies on
        // receiveStock.
        if (this.player instanceof ServerPlayer serverPlayer && --this.ticksUntilStockRefresh <= 0) {
            this.refreshStock(serverPlayer);
        }
    }

    private void refreshStock(ServerPlayer player) {
        this.ticksUntilStockRefresh = STOCK_REFRESH_TICKS;
        Map<String, Integer> fresh = CurrencyStockMenu.countStock(player, List.of(new ItemStack(ModItems.CARD_JUICE)));
        // No message goes out when counts are unchanged, so the periodic recount does not flood
        // the client.
        if (fresh.equals(this.stock)) {
            return;
        }
        this.stock = fresh;
        // Sent with this menu's container id so the client can match it to the open menu.
        ModNetwork.sendTo(new ClientboundCurrencyStockMessage(this.f_38840_, fresh), player);
    }

    @Override
    public void receiveStock(Map<String, Integer> stock) {
        this.stock = stock;
    }

    @Override
    public Map<String, Integer> getStock() {
        return this.stock;
    }

    @Override
    public String getStashStationKey() {
        return StashStationMenu.stationKeyAt(this.player.f_19853_, this.pos);
    }

    public int levelOf(Player player) {
        return SidedHelper.getVaultLevel(player);
    }

    @Override
    public boolean m_6875_(@Nonnull Player player) {
        // Distance is measured to the block centre (+0.5 on each axis) and compared against 64.0.
        return player.m_20275_(this.pos.m_123341_() + 0.5, this.pos.m_123342_() + 0.5, this.pos.m_123343_() + 0.5) <= 64.0;
    }

    /**
     * Shift-click moves between hotbar and inventory only (indices 0-35); offer slots are never moved in bulk.
     */
    @Override
    @Nonnull
    public ItemStack m_7648_(@Nonnull Player player, int index) {
        // Offer slots 36-38 and any other out-of-range index return empty, so shift-click does
        // nothing there.
        if (index < 0 || index >= PLAYER_SLOT_COUNT) {
            return ItemStack.f_41583_;
        }
        Slot slot = this.f_38839_.get(index);
        if (!slot.m_6657_()) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = slot.m_7993_();
        ItemStack copy = stack.m_41777_();
        // Inventory (0-26) moves to the hotbar (27-35), and the hotbar moves back to the
        // inventory.
        boolean moved = index < 27
                ? this.m_38903_(stack, 27, PLAYER_SLOT_COUNT, false)
                : this.m_38903_(stack, 0, 27, false);
        if (!moved) {
            return ItemStack.f_41583_;
        }
        if (stack.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        // The pre-move copy signals that something moved; every failure path returns the empty
        // stack instead.
        return copy;
    }

    /**
     * Hidden, read-only slot that syncs one card of the current offer.
     */
    private static class OfferSlot extends Slot {
        OfferSlot(Container container, int index) {
            // Coordinates -1000,-1000 keep the slot outside the visible window.
            super(container, index, -1000, -1000);
        }

        @Override
        public boolean m_6659_() {
            return false;
        }

        @Override
        public boolean m_5857_(@Nonnull ItemStack stack) {
            return false;
        }

        @Override
        public boolean m_8010_(@Nonnull Player player) {
            return false;
        }
    }
}
