package selnenor.vault.container;

import selnenor.vault.client.data.ClientGreedHouseTerms;
import selnenor.vault.client.data.ClientGreedTreeData;
import selnenor.vault.container.slot.TabSlot;
import selnenor.vault.entity.entity.GreedTraderData;
import selnenor.vault.greed.house.HouseOffer;
import selnenor.vault.greed.house.HouseRefusals;
import selnenor.vault.greed.house.HouseTerms;
import selnenor.vault.greed.house.HouseView;
import selnenor.vault.init.ModContainers;
import selnenor.vault.world.data.PlayerGreedTraderData;
import selnenor.vault.world.data.PlayerGreedTreeData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.ItemHandlerHelper;

/**
 * The Greed Trader's menu. The counter slot holds at most one item, and only one that fits the current selection.
 */
public class GreedTraderContainer extends AbstractContainerMenu {
    public static final int INVENTORY_SLOTS = 36;
    public static final int COUNTER_SLOT_INDEX = INVENTORY_SLOTS;
    /**
     * Selections of 0 or more index view.offers(). The two negative values are sentinels.
     */
    public static final int SELECT_NOTHING = -2;
    public static final int SELECT_PLAIN_SPARK = -1;
    public static final int INVENTORY_X = 48;
    public static final int INVENTORY_Y = 109;
    public static final int HOTBAR_Y = 167;
    private static final int COUNTER_X = 66;
    private static final int COUNTER_Y = 41;

    private final HouseTerms terms;
    private final int greedyEntityId;
    private HouseView view;
    private int selection = SELECT_NOTHING;
    private final Player player;
    /**
     * The older shop tabs' view of the player's trader data (PlayerGreedTraderData): the offers,
     * the indices sold out of them and the shop reset and quest re-roll costs, as updateShop
     * hands them over. Empty until then.
     */
    private final List<PlayerGreedTraderData.TradeOffer> offers = new ArrayList<>();
    private final Set<Integer> soldOutIndices = new HashSet<>();
    private int resetCost;
    private int questRerollCost;

    /**
     * The container caps stacks at 1 and applies fitsCounter itself, so inserts that bypass the
     * slot follow the same rule.
     */
    private final SimpleContainer counter = new SimpleContainer(1) {
        @Override
        public int m_6893_() {
            return 1;
        }

        @Override
        public boolean m_7013_(int slot, ItemStack stack) {
            return GreedTraderContainer.this.fitsCounter(stack);
        }
    };
    private final TabSlot counterSlot;

    public GreedTraderContainer(int windowId, Inventory inventory, HouseTerms terms, HouseView view, int greedyEntityId) {
        super(ModContainers.GREED_TRADER_CONTAINER, windowId);
        this.terms = terms;
        this.view = view;
        this.greedyEntityId = greedyEntityId;
        this.player = inventory.f_35978_;

        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                this.m_38897_(new TabSlot(inventory, column + row * 9 + 9, INVENTORY_X + column * 18, INVENTORY_Y + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            this.m_38897_(new TabSlot(inventory, column, INVENTORY_X + column * 18, HOTBAR_Y));
        }

        // Start deactivated: nothing is selected on open.
        this.counterSlot = new TabSlot(this.counter, 0, COUNTER_X, COUNTER_Y) {
            @Override
            public boolean m_5857_(ItemStack stack) {
                return GreedTraderContainer.this.fitsCounter(stack);
            }
        };
        this.counterSlot.setActive(false);
        this.m_38897_(this.counterSlot);
        // Player slots and the counter stay hidden until something is selected.
        this.showInventory(false);
    }

    public static GreedTraderContainer fromNetwork(int windowId, Inventory inventory, FriendlyByteBuf buffer) {
        HouseView view = HouseView.read(buffer);
        // The view is read before the entity id, so the server must write them in that order.
        return new GreedTraderContainer(windowId, inventory, ClientGreedHouseTerms.get(), view, buffer.m_130242_());
    }

    public HouseTerms getTerms() {
        return this.terms;
    }

    public HouseView getView() {
        return this.view;
    }

    public void setView(HouseView view) {
        this.view = view;
    }

    public int getGreedyEntityId() {
        return this.greedyEntityId;
    }

    /** Takes the player's trader offers, the indices sold out of them and the reset and quest re-roll costs. */
    public void updateShop(List<PlayerGreedTraderData.TradeOffer> offers, Set<Integer> soldOutIndices, int resetCost,
                           int questRerollCost) {
        this.offers.clear();
        this.offers.addAll(offers);
        this.soldOutIndices.clear();
        this.soldOutIndices.addAll(soldOutIndices);
        this.resetCost = resetCost;
        this.questRerollCost = questRerollCost;
    }

    public List<PlayerGreedTraderData.TradeOffer> getOffers() {
        return this.offers;
    }

    /** Left open to changes: a client marks an offer it has just bought before the server answers. */
    public Set<Integer> getSoldOutIndices() {
        return this.soldOutIndices;
    }

    public boolean isSoldOut(int offerIndex) {
        return this.soldOutIndices.contains(offerIndex);
    }

    /** The greed reputation a shop reset costs. */
    public int getResetCost() {
        return this.resetCost;
    }

    /** The Greed Coins a quest re-roll costs. */
    public int getQuestRerollCost() {
        return this.questRerollCost;
    }

    /** The Greed Coins in the player's inventory. */
    public int getPlayerCoinCount() {
        return GreedTraderData.getGreedCoinCount(this.player);
    }

    /**
     * The player's greed reputation, which shop resets are paid with: the server's tree, or on a
     * client the tree it was last sent.
     */
    public int getReputationBalance() {
        return this.player instanceof ServerPlayer serverPlayer
            ? PlayerGreedTreeData.get(serverPlayer.m_183503_()).getGreedReputation(serverPlayer)
            : ClientGreedTreeData.getGreedReputation();
    }

    public int getSelection() {
        return this.selection;
    }

    /**
     * Empty for the sentinels and for any index the current view no longer holds, since setView
     * can replace the offers.
     */
    public Optional<HouseOffer> selectedOffer() {
        return this.selection >= 0 && this.selection < this.view.offers().size()
            ? Optional.of(this.view.offers().get(this.selection))
            : Optional.empty();
    }

    /**
     * Selects an offer, returning the counter item whenever the choice changes.
     */
    public void select(Player player, int selection) {
        // The counter item may not fit the new choice, so it goes back first. Reselecting the same
        // choice keeps it.
        if (selection != this.selection) {
            this.returnCounterItem(player);
        }
        this.selection = selection;
        this.showInventory(selection != SELECT_NOTHING);
    }

    /** Empty when the stack fits the current selection, otherwise the reason it doesn't. */
    public Optional<String> refusalFor(ItemStack stack) {
        if (stack.m_41619_()) {
            return Optional.empty();
        }
        if (this.selection == SELECT_PLAIN_SPARK) {
            return HouseRefusals.forPlainSpark(stack);
        }
        return this.selectedOffer()
            .map(offer -> HouseRefusals.forOffer(this.terms.tuning(), offer, stack))
            .orElse(Optional.of("refused"));
    }

    public boolean fitsCounter(ItemStack stack) {
        return this.selection != SELECT_NOTHING && this.refusalFor(stack).isEmpty();
    }

    public ItemStack getCounterItem() {
        return this.counter.m_8020_(0);
    }

    public Slot getCounterSlot() {
        return this.counterSlot;
    }

    public void counterChanged() {
        this.counterSlot.m_6654_();
        this.m_38946_();
    }

    public void showInventory(boolean visible) {
        for (int index = 0; index < INVENTORY_SLOTS; index++) {
            if (this.f_38839_.get(index) instanceof TabSlot slot) {
                slot.setActive(visible);
            }
        }
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = this.f_38839_.get(index);
        if (!slot.m_6657_()) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = slot.m_7993_();

        if (index == COUNTER_SLOT_INDEX) {
            // Taking the item out of the counter puts it in the inventory.
            ItemStack copy = stack.m_41777_();
            // Fills the player slots from the end, starting with the hotbar.
            if (!this.m_38903_(stack, 0, INVENTORY_SLOTS, true)) {
                return ItemStack.f_41583_;
            }
            slot.m_6654_();
            return copy;
        }

        // Only stacks that fit the current selection move to the counter.
        if (!this.fitsCounter(stack)) {
            return ItemStack.f_41583_;
        }

        ItemStack held = this.counterSlot.m_7993_();
        // The held item must return to the inventory first. If there is no room, nothing moves.
        if (!held.m_41619_() && !this.m_38903_(held, 0, INVENTORY_SLOTS, true)) {
            return ItemStack.f_41583_;
        }

        // Only one item is split off. Returning empty keeps the caller from repeating the move.
        this.counterSlot.m_5852_(stack.m_41620_(1));
        slot.m_6654_();
        return ItemStack.f_41583_;
    }

    private void returnCounterItem(Player player) {
        ItemStack stack = this.counter.m_8016_(0);
        // Both sides clear the slot, but only the server hands the item to the player.
        if (!stack.m_41619_() && !player.f_19853_.m_5776_()) {
            ItemHandlerHelper.giveItemToPlayer(player, stack);
        }
    }

    /** On the server, hands the counter item back to the player on close. */
    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        if (player.f_19853_.m_5776_()) {
            return;
        }
        this.returnCounterItem(player);
    }

    @Override
    public boolean m_6875_(Player player) {
        return true;
    }
}
