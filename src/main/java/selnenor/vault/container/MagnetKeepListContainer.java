package selnenor.vault.container;

import selnenor.vault.init.ModContainers;
import selnenor.vault.item.magnet.MagnetKeepListView;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The magnet keep-list menu. It holds the last view of the player's keep list (the screen replaces
 * it as updates arrive) and only the player's inventory as slots, so an item can be picked up and
 * dropped on the list to keep it. Shift-clicking moves stacks between the inventory and the hotbar.
 */
public class MagnetKeepListContainer extends AbstractContainerMenu {
    /** Matches the screen: three inventory rows from y 174, the hotbar at y 232. */
    private static final int INVENTORY_X = 8;
    private static final int INVENTORY_Y = 174;
    private static final int HOTBAR_Y = 232;

    private MagnetKeepListView view;

    public MagnetKeepListContainer(int id, Inventory inventory, MagnetKeepListView view) {
        super(ModContainers.MAGNET_KEEP_LIST_CONTAINER, id);
        this.view = view;

        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                this.m_38897_(new Slot(inventory, 9 + row * 9 + column, INVENTORY_X + column * 18, INVENTORY_Y + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            this.m_38897_(new Slot(inventory, column, INVENTORY_X + column * 18, HOTBAR_Y));
        }
    }

    public MagnetKeepListView view() {
        return this.view;
    }

    public void setView(MagnetKeepListView view) {
        this.view = view;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = this.f_38839_.get(index);
        if (!slot.m_6657_()) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = slot.m_7993_();
        ItemStack original = stack.m_41777_();
        boolean moved = index < 27
                ? this.m_38903_(stack, 27, 36, false)
                : this.m_38903_(stack, 0, 27, false);
        if (!moved) {
            return ItemStack.f_41583_;
        }
        if (stack.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        return original;
    }

    @Override
    public boolean m_6875_(Player player) {
        return true;
    }
}
