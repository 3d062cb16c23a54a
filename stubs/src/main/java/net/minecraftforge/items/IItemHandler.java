// Stand-in for Forge 1.18.2: net.minecraftforge.items.IItemHandler.
package net.minecraftforge.items;

import net.minecraft.world.item.ItemStack;

import javax.annotation.Nonnull;

public interface IItemHandler {
    int getSlots();

    @Nonnull
    ItemStack getStackInSlot(int slot);

    // Inserts into the slot and returns what did not fit; with simulate the handler is left unchanged.
    @Nonnull
    ItemStack insertItem(int slot, @Nonnull ItemStack stack, boolean simulate);

    // Takes up to amount from the slot and returns it; with simulate the handler is left unchanged.
    @Nonnull
    ItemStack extractItem(int slot, int amount, boolean simulate);

    int getSlotLimit(int slot);

    boolean isItemValid(int slot, @Nonnull ItemStack stack);
}
