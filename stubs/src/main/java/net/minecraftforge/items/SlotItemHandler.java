// Stand-in for Forge 1.18.2: net.minecraftforge.items.SlotItemHandler (a menu slot backed by an IItemHandler slot).
package net.minecraftforge.items;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import javax.annotation.Nonnull;

public class SlotItemHandler extends Slot {
    private static final Container EMPTY_INVENTORY = new SimpleContainer(0);

    private final IItemHandler itemHandler;
    private final int index;

    public SlotItemHandler(IItemHandler itemHandler, int index, int xPosition, int yPosition) {
        super(EMPTY_INVENTORY, index, xPosition, yPosition);
        this.itemHandler = itemHandler;
        this.index = index;
    }

    @Override
    public boolean m_5857_(@Nonnull ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        return this.itemHandler.isItemValid(this.index, stack);
    }

    @Override
    @Nonnull
    public ItemStack m_7993_() {
        return this.getItemHandler().getStackInSlot(this.index);
    }

    @Override
    public void m_5852_(@Nonnull ItemStack stack) {
        ((IItemHandlerModifiable) this.getItemHandler()).setStackInSlot(this.index, stack);
        this.m_6654_();
    }

    @Override
    public void m_40234_(@Nonnull ItemStack oldStackIn, @Nonnull ItemStack newStackIn) {
    }

    @Override
    public int m_6641_() {
        return this.itemHandler.getSlotLimit(this.index);
    }

    // How many of the stack the slot would take in all, found by a simulated insert of a full stack.
    @Override
    public int m_5866_(@Nonnull ItemStack stack) {
        ItemStack maxAdd = stack.m_41777_();
        int maxInput = stack.m_41741_();
        maxAdd.m_41764_(maxInput);
        IItemHandler handler = this.getItemHandler();
        ItemStack currentStack = handler.getStackInSlot(this.index);
        if (handler instanceof IItemHandlerModifiable handlerModifiable) {
            handlerModifiable.setStackInSlot(this.index, ItemStack.f_41583_);
            ItemStack remainder = handlerModifiable.insertItem(this.index, maxAdd, true);
            handlerModifiable.setStackInSlot(this.index, currentStack);
            return maxInput - remainder.m_41613_();
        }
        ItemStack remainder = handler.insertItem(this.index, maxAdd, true);
        int current = currentStack.m_41613_();
        int added = maxInput - remainder.m_41613_();
        return current + added;
    }

    @Override
    public boolean m_8010_(Player playerIn) {
        return !this.getItemHandler().extractItem(this.index, 1, true).m_41619_();
    }

    @Override
    @Nonnull
    public ItemStack m_6201_(int amount) {
        return this.getItemHandler().extractItem(this.index, amount, false);
    }

    public IItemHandler getItemHandler() {
        return this.itemHandler;
    }
}
