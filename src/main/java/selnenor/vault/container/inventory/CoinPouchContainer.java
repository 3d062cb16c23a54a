package selnenor.vault.container.inventory;

import selnenor.vault.container.spi.AbstractElementContainer;
import selnenor.vault.init.ModContainers;
import selnenor.vault.item.CoinPouchItem;
import selnenor.vault.network.message.OpenInventoryContainerMessage;

import javax.annotation.Nonnull;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.SlotItemHandler;

/**
 * The coin pouch menu: one row with the pouch's coin slots above the player's inventory. The pouch
 * opened sits in the player inventory slot {@code pouchSlot} (40 for the off-hand, -1 for the worn pouch); it cannot be
 * picked up or moved while its menu is open. Pouch slots go through the handler's GUI path, so
 * stacks above the usual stack size can be taken and stored.
 */
public class CoinPouchContainer extends AbstractElementContainer {
    private static final int POUCH_SLOTS_X = 17;
    private static final int POUCH_SLOTS_Y = 18;
    private static final int INVENTORY_X = 8;
    private static final int INVENTORY_Y = 84;
    private static final int HOTBAR_Y = 142;

    private final int pouchSlot;
    private final ItemStack pouch;
    private final CoinPouchItem.Handler handler;

    public CoinPouchContainer(int id, Inventory inventory, int pouchSlot) {
        super(ModContainers.COIN_POUCH_CONTAINER, id, inventory.f_35978_);
        this.pouchSlot = pouchSlot;
        this.pouch = pouchAt(inventory.f_35978_, pouchSlot);
        this.handler = new CoinPouchItem.Handler(this.pouch);

        for (int i = 0; i < this.handler.getSlots(); i++) {
            this.m_38897_(new PouchSlot(this.handler, i, POUCH_SLOTS_X + i * 18, POUCH_SLOTS_Y));
        }

        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                this.m_38897_(new InventorySlot(inventory, 9 + row * 9 + column, INVENTORY_X + column * 18, INVENTORY_Y + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            this.m_38897_(new InventorySlot(inventory, column, INVENTORY_X + column * 18, HOTBAR_Y));
        }
    }

    public int getPouchSlot() {
        return this.pouchSlot;
    }

    /** Number keys cannot swap the pouch itself out of its slot. */
    @Override
    public void m_150399_(int slotId, int button, ClickType clickType, Player player) {
        if (clickType == ClickType.SWAP && button == this.pouchSlot) {
            return;
        }
        super.m_150399_(slotId, button, clickType, player);
    }

    /** Coins go into their pouch slot; pouch contents go back to the inventory. */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = this.f_38839_.get(index);
        if (!slot.m_6657_()) {
            return ItemStack.f_41583_;
        }
        int pouchSlots = this.handler.getSlots();
        ItemStack stack = slot.m_7993_();
        ItemStack original = stack.m_41777_();

        if (index < pouchSlots) {
            // Moves at most one ordinary stack per click; only what fits is taken from the pouch.
            ItemStack offered = this.handler.extractItemGUI(index, stack.m_41741_(), true);
            int before = offered.m_41613_();
            this.m_38903_(offered, pouchSlots, this.f_38839_.size(), true);
            int moved = before - offered.m_41613_();
            if (moved > 0) {
                this.handler.extractItemGUI(index, moved, false);
            }
            return ItemStack.f_41583_;
        }

        // Into the handler, not merged into the slot's stack: the pouch holds more than a stack,
        // and a change made to a slot's stack in place never reaches the pouch.
        for (int i = 0; i < pouchSlots; i++) {
            stack = this.handler.insertItem(i, stack, false);
        }
        if (stack.m_41613_() != original.m_41613_()) {
            slot.m_5852_(stack);
        }
        return ItemStack.f_41583_;
    }

    /** The menu stays open while the opened pouch is still in its slot. */
    @Override
    public boolean m_6875_(Player player) {
        return pouchAt(player, this.pouchSlot) == this.pouch;
    }

    /** The pouch in the inventory slot, or the worn one for the worn-item slot the pouch key sends. */
    private static ItemStack pouchAt(Player player, int slot) {
        return slot == OpenInventoryContainerMessage.WORN_ITEM_SLOT ? CoinPouchItem.getEquippedPouch(player) : player.m_150109_().m_8020_(slot);
    }

    /** A coin slot that reads and writes through the pouch handler's GUI methods. */
    private static class PouchSlot extends SlotItemHandler {
        private final CoinPouchItem.Handler pouchHandler;
        private final int pouchIndex;

        PouchSlot(CoinPouchItem.Handler handler, int index, int x, int y) {
            super(handler, index, x, y);
            this.pouchHandler = handler;
            this.pouchIndex = index;
        }

        @Override
        public void m_5852_(@Nonnull ItemStack stack) {
            this.pouchHandler.setStackInSlotGUI(this.pouchIndex, stack);
            this.m_6654_();
        }

        @Override
        public boolean m_8010_(Player player) {
            return !this.pouchHandler.extractItemGUI(this.pouchIndex, 1, true).m_41619_();
        }

        @Override
        @Nonnull
        public ItemStack m_6201_(int amount) {
            return this.pouchHandler.extractItemGUI(this.pouchIndex, amount, false);
        }
    }

    /** A player inventory slot; the one holding the opened pouch cannot be picked up. */
    private class InventorySlot extends Slot {
        InventorySlot(Inventory inventory, int index, int x, int y) {
            super(inventory, index, x, y);
        }

        @Override
        public boolean m_8010_(Player player) {
            return this.m_150661_() != CoinPouchContainer.this.pouchSlot;
        }
    }
}
