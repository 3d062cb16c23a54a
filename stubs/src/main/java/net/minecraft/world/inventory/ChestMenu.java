// Stand-in for Minecraft 1.18.2: net.minecraft.world.inventory.ChestMenu (only what the mod uses).
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;
    private final int containerRows;

    static ChestMenu rows(int containerId, Inventory inventory, int rows) {
        MenuType<?>[] types = {MenuType.f_39957_, MenuType.f_39958_, MenuType.f_39959_, MenuType.f_39960_, MenuType.f_39961_, MenuType.f_39962_};
        return new ChestMenu(types[rows - 1], containerId, inventory, new SimpleContainer(9 * rows), rows);
    }

    public static ChestMenu m_39246_(int containerId, Inventory inventory, Container container) {
        return new ChestMenu(MenuType.f_39959_, containerId, inventory, container, 3);
    }

    public static ChestMenu m_39237_(int containerId, Inventory inventory, Container container) {
        return new ChestMenu(MenuType.f_39962_, containerId, inventory, container, 6);
    }

    public ChestMenu(MenuType<?> type, int containerId, Inventory inventory, Container container, int rows) {
        super(type, containerId);
        m_38869_(container, rows * 9);
        this.container = container;
        this.containerRows = rows;
        container.m_5856_(inventory.f_35978_);
        int offset = (this.containerRows - 4) * 18;
        for (int row = 0; row < this.containerRows; ++row) {
            for (int col = 0; col < 9; ++col) {
                this.m_38897_(new Slot(container, col + row * 9, 8 + col * 18, 18 + row * 18));
            }
        }
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                this.m_38897_(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, 103 + row * 18 + offset));
            }
        }
        for (int col = 0; col < 9; ++col) {
            this.m_38897_(new Slot(inventory, col, 8 + col * 18, 161 + offset));
        }
    }

    @Override
    public boolean m_6875_(Player player) {
        return this.container.m_6542_(player);
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        ItemStack moved = ItemStack.f_41583_;
        Slot slot = this.f_38839_.get(index);
        if (slot.m_6657_()) {
            ItemStack stack = slot.m_7993_();
            moved = stack.m_41777_();
            if (index < this.containerRows * 9) {
                if (!this.m_38903_(stack, this.containerRows * 9, this.f_38839_.size(), true)) {
                    return ItemStack.f_41583_;
                }
            } else if (!this.m_38903_(stack, 0, this.containerRows * 9, false)) {
                return ItemStack.f_41583_;
            }
            if (stack.m_41619_()) {
                slot.m_5852_(ItemStack.f_41583_);
            } else {
                slot.m_6654_();
            }
        }
        return moved;
    }

    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        this.container.m_5785_(player);
    }

    public Container m_39261_() {
        return this.container;
    }

    public int m_39265_() {
        return this.containerRows;
    }
}
