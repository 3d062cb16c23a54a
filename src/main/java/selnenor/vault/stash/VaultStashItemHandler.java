/*
 * Adapts a crate owner's stash to Forge's IItemHandler so item transfer code can insert into and
 * extract from it. Slot 0 never shows stock, and slot n shows and extracts the catalogue form at
 * index n-1. Without an owner stash the handler reports zero slots and returns inserted stacks
 * untouched. Shown stacks are cached per catalogue instance so unchanged counts reuse the same
 * stack.
 */
package selnenor.vault.stash;

import selnenor.vault.block.entity.VaultStashTileEntity;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;

/**
 * Exposes the owner's stash as an item handler: slot 0 takes insertions, every further
 * slot shows one stash form.
 */
public class VaultStashItemHandler implements IItemHandler {
    private final VaultStashTileEntity crate;

    private static final int INSERT_SLOT = 0;

    // Shown stacks are cached per form and only rebuilt when the count changes or the catalogue is replaced.
    @Nullable
    private StashCatalogue shownFor;
    private ItemStack[] shownStacks = new ItemStack[0];
    private long[] shownCounts = new long[0];

    public VaultStashItemHandler(VaultStashTileEntity crate) {
        this.crate = crate;
    }

    @Override
    public int getSlots() {
        // One insert slot plus one per form, so a catalogue with 3 forms gives 4 slots.
        return crate.getOwnerStash() == null ? 0 : 1 + StashCatalogue.get().forms().size();
    }

    @Override
    @Nonnull
    public ItemStack getStackInSlot(int slot) {
        PlayerStash stash = crate.getOwnerStash();

        if (stash == null || slot == INSERT_SLOT) {
            return ItemStack.f_41583_;
        }

        StashCatalogue catalogue = StashCatalogue.get();
        List<StashForm> forms = catalogue.forms();
        int formIndex = slot - 1;

        if (formIndex < 0 || formIndex >= forms.size()) {
            return ItemStack.f_41583_;
        }

        // A different catalogue instance may order forms differently, so both cache arrays are
        // reallocated empty at its size.
        if (shownFor != catalogue) {
            shownFor = catalogue;
            shownStacks = new ItemStack[forms.size()];
            shownCounts = new long[forms.size()];
        }

        StashForm form = forms.get(formIndex);
        // Capped because createStack takes an int, so 5,000,000,000 available is shown as
        // 2147483647.
        long count = Math.min(Integer.MAX_VALUE, VaultStash.available(stash, form));
        ItemStack shown = shownStacks[formIndex];

        // Rebuilds when nothing is cached yet, when the available count changed, or when the
        // cached stack itself no longer matches that count.
        if (shown == null || shownCounts[formIndex] != count || shown.m_41613_() != count) {
            shown = count <= 0L ? ItemStack.f_41583_ : form.createStack((int) count);
            shownStacks[formIndex] = shown;
            shownCounts[formIndex] = count;
        }

        return shown;
    }

    @Override
    @Nonnull
    public ItemStack insertItem(int slot, @Nonnull ItemStack stack, boolean simulate) {
        PlayerStash stash = crate.getOwnerStash();

        if (stash == null) {
            // Nothing is accepted, so the whole stack comes back as the remainder.
            return stack;
        }

        // The slot number is not checked, so insertion through any slot goes to the stash.
        return VaultStash.insert(stash, stack, simulate);
    }

    @Override
    @Nonnull
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        PlayerStash stash = crate.getOwnerStash();

        if (stash == null || slot == INSERT_SLOT || amount <= 0) {
            return ItemStack.f_41583_;
        }

        List<StashForm> forms = StashCatalogue.get().forms();
        int formIndex = slot - 1;

        if (formIndex < 0 || formIndex >= forms.size()) {
            return ItemStack.f_41583_;
        }

        // A single extraction is capped at the form's maxStackSize, so asking for 200 of a form
        // whose limit is 64 requests 64.
        return VaultStash.extract(stash, forms.get(formIndex), Math.min(amount, forms.get(formIndex).maxStackSize()), simulate);
    }

    @Override
    public int getSlotLimit(int slot) {
        // Slots are uncapped because shown counts can exceed normal stack sizes.
        return Integer.MAX_VALUE;
    }

    public boolean isItemValid(int slot, @Nonnull ItemStack stack) {
        // Only catalogue materials pass, and only while the crate has an owner stash.
        return this.crate.getOwnerStash() != null && StashCatalogue.get().isMaterial(stack);
    }
}
