/*
 * Defines a chest-style menu over a block container of rows × 9 slots, with the player's main
 * inventory and hotbar below it. Building the menu checks the container size and calls the
 * container's open hook for the player. Closing runs the base handling and then the container's
 * close hook. Shift-click moves stacks between the container range and the player range, and
 * validity checks are left to the container.
 */
package selnenor.vault.container.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.ShulkerBoxSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class VaultBarrelContainer extends AbstractContainerMenu {

    private static final int SLOTS_PER_ROW = 9;

    private final Container container;
    private final int containerRows;

    public VaultBarrelContainer(MenuType<?> menuType, int windowId, Inventory playerInventory, Container blockInventory, int rows) {
        super(menuType, windowId);
        // Checks the given container against rows × 9 before any slots are added.
        m_38869_(blockInventory, rows * SLOTS_PER_ROW);
        this.container = blockInventory;
        this.containerRows = rows;
        blockInventory.m_5856_(playerInventory.f_35978_);
        // Player rows are placed relative to a 4-row layout. With 3 rows, yOffset is -18, so the
        // main inventory starts at y 85 and the hotbar sits at y 143; with 6 rows, yOffset is +36.
        int yOffset = (this.containerRows - 4) * 18;

        for (int i = 0; i < this.containerRows; i++) {
            for (int j = 0; j < SLOTS_PER_ROW; j++) {
                // Container index j + 9i fills the grid row by row, using ShulkerBoxSlot for these
                // slots.
                this.m_38897_(new ShulkerBoxSlot(blockInventory, j + i * SLOTS_PER_ROW, 8 + j * 18, 18 + i * 18));
            }
        }
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                this.m_38897_(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, 103 + row * 18 + yOffset));
            }
        }
        for (int col = 0; col < 9; ++col) {
            this.m_38897_(new Slot(playerInventory, col, 8 + col * 18, 161 + yOffset));
        }
    }

    @Override
    public boolean m_6875_(Player player) {
        return this.container.m_6542_(player);
    }

    @Override
    public ItemStack m_7648_(Player playerIn, int index) {
        ItemStack itemStack = ItemStack.f_41583_;
        Slot slot = this.f_38839_.get(index);
        // A null slot or an empty slot yields the empty stack unchanged.
        if (slot != null && slot.m_6657_()) {
            ItemStack itemStack2 = slot.m_7993_();
            itemStack = itemStack2.m_41777_();
            if (index < this.containerRows * SLOTS_PER_ROW) {
                if (!this.m_38903_(itemStack2, this.containerRows * SLOTS_PER_ROW, this.f_38839_.size(), true)) {
                    return ItemStack.f_41583_;
                }
            }
            else if (!this.m_38903_(itemStack2, 0, this.containerRows * SLOTS_PER_ROW, false)) {
                return ItemStack.f_41583_;
            }

            // Clears the slot if the move used up the whole stack, and otherwise marks the slot
            // changed.
            if (itemStack2.m_41619_()) {
                slot.m_5852_(ItemStack.f_41583_);
            }
            else {
                slot.m_6654_();
            }
        }

        return itemStack;
    }

    @Override
    public void m_6877_(Player player) {
        // The base class's close handling runs before the container's close hook.
        super.m_6877_(player);
        this.container.m_5785_(player);
    }

    public Container getContainer() {
        return container;
    }
}
