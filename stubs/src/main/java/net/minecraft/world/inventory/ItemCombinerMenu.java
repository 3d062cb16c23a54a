// Stand-in for Minecraft 1.18.2: net.minecraft.world.inventory.ItemCombinerMenu (only what the mod uses): two input
// slots whose changes make the result, a result slot, and the player's inventory.
package net.minecraft.world.inventory;

import javax.annotation.Nullable;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class ItemCombinerMenu extends AbstractContainerMenu {
    protected final ResultContainer resultSlots = new ResultContainer();
    protected final Container inputSlots = new SimpleContainer(2) {
        @Override
        public void m_6596_() {
            super.m_6596_();
            ItemCombinerMenu.this.m_6199_(this);
        }
    };
    protected final ContainerLevelAccess f_39770_;
    protected final Player f_39771_;

    public ItemCombinerMenu(@Nullable MenuType<?> type, int containerId, Inventory playerInventory, ContainerLevelAccess access) {
        super(type, containerId);
        this.f_39770_ = access;
        this.f_39771_ = playerInventory.f_35978_;
        this.m_38897_(new Slot(this.inputSlots, 0, 27, 47));
        this.m_38897_(new Slot(this.inputSlots, 1, 76, 47));
        this.m_38897_(new Slot(this.resultSlots, 2, 134, 47) {
            @Override
            public boolean m_5857_(ItemStack stack) {
                return false;
            }

            @Override
            public boolean m_8010_(Player player) {
                return ItemCombinerMenu.this.mayPickup(player, this.m_6657_());
            }

            @Override
            public void m_142406_(Player player, ItemStack stack) {
                ItemCombinerMenu.this.onTake(player, stack);
            }
        });
        for (int row = 0; row < 3; ++row) {
            for (int column = 0; column < 9; ++column) {
                this.m_38897_(new Slot(playerInventory, column + row * 9 + 9, 8 + column * 18, 84 + row * 18));
            }
        }
        for (int column = 0; column < 9; ++column) {
            this.m_38897_(new Slot(playerInventory, column, 8 + column * 18, 142));
        }
    }

    protected abstract boolean mayPickup(Player player, boolean hasStack);

    protected abstract void onTake(Player player, ItemStack stack);

    public abstract void createResult();

    @Override
    public void m_6199_(Container container) {
        super.m_6199_(container);
        if (container == this.inputSlots) {
            this.createResult();
        }
    }

    // quickMoveStack: the result and the inputs go to the inventory; an inventory stack goes to the inputs.
    @Override
    public ItemStack m_7648_(Player player, int index) {
        ItemStack moved = ItemStack.f_41583_;
        Slot slot = this.f_38839_.get(index);
        if (slot.m_6657_()) {
            ItemStack stack = slot.m_7993_();
            moved = stack.m_41777_();
            if (index == 2) {
                if (!this.m_38903_(stack, 3, 39, true)) {
                    return ItemStack.f_41583_;
                }
                slot.m_40234_(stack, moved);
            } else if (index < 2) {
                if (!this.m_38903_(stack, 3, 39, false)) {
                    return ItemStack.f_41583_;
                }
            } else if (!this.m_38903_(stack, 0, 2, false)) {
                return ItemStack.f_41583_;
            }
            if (stack.m_41619_()) {
                slot.m_5852_(ItemStack.f_41583_);
            } else {
                slot.m_6654_();
            }
            if (stack.m_41613_() == moved.m_41613_()) {
                return ItemStack.f_41583_;
            }
            slot.m_142406_(player, stack);
        }
        return moved;
    }

    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        this.f_39770_.m_39292_((level, pos) -> this.m_150411_(player, this.inputSlots));
    }
}
