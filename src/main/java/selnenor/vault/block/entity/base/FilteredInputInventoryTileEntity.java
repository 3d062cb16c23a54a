/*
 * Exposes input containers to pipes for insertion only. getFilteredInputCapability returns nothing
 * for a refused side. Otherwise it wraps each container, oversized ones in OverSizedInvWrapper and
 * others in InvWrapper, and joins them in InputOnlyHandler as one continuous slot range. Each
 * insert goes to the handler that owns the slot and must pass that handler's isItemValid;
 * extraction always returns nothing. A fresh handler is built on every call.
 */
package selnenor.vault.block.entity.base;

import selnenor.vault.container.oversized.OverSizedInvWrapper;
import selnenor.vault.container.oversized.OverSizedInventory;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.wrapper.InvWrapper;

/**
 * A tile whose input containers pipes may fill (never empty), each slot only with what the
 * container itself would accept, and only from the sides the tile opens.
 */
public interface FilteredInputInventoryTileEntity {
    /**
     * The side, null included, is passed through unchanged; the implementing tile decides what it
     * means.
     */
    boolean isInventorySideAccessible(@Nullable Direction side);

    default <T> LazyOptional<T> getFilteredInputCapability(@Nullable Direction side, Container... inputs) {
        if (!this.isInventorySideAccessible(side)) {
            return LazyOptional.empty();
        }
        List<IItemHandler> handlers = new ArrayList<>();
        for (Container input : inputs) {
            handlers.add(input instanceof OverSizedInventory overSized ? new OverSizedInvWrapper(overSized) : new InvWrapper(input));
        }
        IItemHandler handler = new InputOnlyHandler(handlers);
        // The supplier hands out the one handler built above; cast adapts it to the requested
        // capability type.
        return LazyOptional.<IItemHandler>of(() -> handler).cast();
    }

    /** The given handlers one after another; insertion only, and only what each slot allows. */
    class InputOnlyHandler implements IItemHandler {
        private final List<IItemHandler> handlers;

        public InputOnlyHandler(List<IItemHandler> handlers) {
            this.handlers = handlers;
        }

        /**
         * Maps a combined slot to {handler index, local slot} by subtracting each handler's size
         * in turn. With handlers of 3 and 5 slots, slot 4 becomes {1, 1}. Slots at or past the
         * total return null.
         */
        private int[] locate(int slot) {
            int index = slot;
            for (int i = 0; i < this.handlers.size(); i++) {
                int slots = this.handlers.get(i).getSlots();
                if (index < slots) {
                    return new int[] { i, index };
                }
                index -= slots;
            }
            return null;
        }

        @Override
        public int getSlots() {
            // Summed on every call, so any size change in a wrapped handler shows at once.
            return this.handlers.stream().mapToInt(IItemHandler::getSlots).sum();
        }

        @Override
        @Nonnull
        public ItemStack getStackInSlot(int slot) {
            int[] at = this.locate(slot);
            return at == null ? ItemStack.f_41583_ : this.handlers.get(at[0]).getStackInSlot(at[1]);
        }

        @Override
        @Nonnull
        public ItemStack insertItem(int slot, @Nonnull ItemStack stack, boolean simulate) {
            int[] at = this.locate(slot);
            // An out-of-range or disallowed slot hands the whole stack back as the remainder,
            // which means nothing was inserted.
            if (at == null || !this.handlers.get(at[0]).isItemValid(at[1], stack)) {
                return stack;
            }
            return this.handlers.get(at[0]).insertItem(at[1], stack, simulate);
        }

        @Override
        @Nonnull
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            // Extraction is always refused, so pipes can fill the inputs but never drain them.
            return ItemStack.f_41583_;
        }

        @Override
        public int getSlotLimit(int slot) {
            int[] at = this.locate(slot);
            // Slots past the end report a limit of 0.
            return at == null ? 0 : this.handlers.get(at[0]).getSlotLimit(at[1]);
        }

        @Override
        public boolean isItemValid(int slot, @Nonnull ItemStack stack) {
            int[] at = this.locate(slot);
            return at != null && this.handlers.get(at[0]).isItemValid(at[1], stack);
        }
    }
}
