/*
 * Holds a crate's list of oversized item stacks and merges an added stack into an existing entry
 * when their stacks match. It also reads and writes that list under the "items" key of an NBT
 * compound. Every public method locks on the instance, so adds, snapshots and NBT loads or saves
 * do not interleave.
 */
package selnenor.vault.container.inventory;

import selnenor.vault.container.oversized.OverSizedItemStack;
import selnenor.vault.util.nbt.NBTHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public class RoyaleCrateInventory {

    private final NonNullList<OverSizedItemStack> items;

    public RoyaleCrateInventory() {
        this.items = NonNullList.m_122779_();
    }

    /**
     * Merges into the first matching entry by storing the result of addCopy with the incoming
     * amount. With no match, the given object itself is appended, not a copy of it.
     */
    public synchronized void addItem(OverSizedItemStack copy) {
        for (int i = 0; i < items.size(); i++) {
            OverSizedItemStack stack = items.get(i);
            if (ItemStack.m_150942_(stack.stack(), copy.stack())) {
                items.set(i, stack.addCopy(copy.amount()));
                return;
            }
        }

        items.add(copy);
    }

    public synchronized List<OverSizedItemStack> getItems() {
        // Returns a snapshot list, so callers can iterate it outside the lock.
        return new ArrayList<>(items);
    }

    public synchronized void load(CompoundTag nbt) {
        // Clearing first means a tag without "items" loads as an empty inventory, with no stale
        // entries left over.
        this.items.clear();

        if (nbt.m_128441_("items"))
            NBTHelper.readCollection(nbt, "items", CompoundTag.class, OverSizedItemStack::deserialize, this.items);
    }

    public synchronized void save(CompoundTag nbt) {
        NBTHelper.writeCollection(nbt, "items", this.items, CompoundTag.class, OverSizedItemStack::serialize);
    }
}
