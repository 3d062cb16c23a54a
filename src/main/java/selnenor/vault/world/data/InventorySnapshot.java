package selnenor.vault.world.data;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiPredicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The items a player carried at one moment, by inventory slot (main, armour and offhand). A
 * snapshot is taken through a Builder and later applied back to a player: an item returns to its
 * slot when that slot is free (or always, when the snapshot replaces existing items, which then go
 * to free slots or are dropped), otherwise to any free slot, and is dropped at the player's feet
 * when the inventory is full.
 */
public class InventorySnapshot {
    private final Map<Integer, ItemStack> items = new HashMap<>();
    private boolean replaceExisting;

    public InventorySnapshot() {
    }

    public boolean apply(Player player) {
        return this.apply(player, (p, stack) -> true);
    }

    /** Gives back only the items the filter accepts; false when there was nothing to give back. */
    public boolean apply(Player player, BiPredicate<Player, ItemStack> filter) {
        Inventory inventory = player.m_150109_();
        boolean restored = false;
        Map<Integer, ItemStack> leftovers = new HashMap<>();

        for (Map.Entry<Integer, ItemStack> entry : this.items.entrySet()) {
            ItemStack stack = entry.getValue().m_41777_();
            if (stack.m_41619_() || !filter.test(player, stack)) {
                continue;
            }

            restored = true;
            int slot = entry.getKey();
            if (slot < inventory.m_6643_()) {
                ItemStack present = inventory.m_8020_(slot);
                if (present.m_41619_()) {
                    inventory.m_6836_(slot, stack);
                    continue;
                }

                if (this.replaceExisting) {
                    inventory.m_6836_(slot, stack);
                    leftovers.put(slot, present);
                    continue;
                }
            }

            leftovers.put(slot, stack);
        }

        for (ItemStack stack : leftovers.values()) {
            if (!inventory.m_36054_(stack)) {
                player.m_36176_(stack, false);
            }
        }

        return restored;
    }

    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        this.items.forEach((slot, stack) -> {
            CompoundTag itemTag = stack.m_41739_(new CompoundTag());
            itemTag.m_128405_("Slot", slot);
            list.add(itemTag);
        });
        tag.m_128365_("items", list);
        tag.m_128379_("replaceExisting", this.replaceExisting);
        return tag;
    }

    public void deserializeNBT(CompoundTag tag) {
        this.items.clear();
        ListTag list = tag.m_128437_("items", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag itemTag = list.m_128728_(i);
            this.items.put(itemTag.m_128451_("Slot"), ItemStack.m_41712_(itemTag));
        }
        this.replaceExisting = tag.m_128471_("replaceExisting");
    }

    public static class Builder {
        private final Player player;
        private BiPredicate<Player, ItemStack> stackFilter = (player, stack) -> true;
        private boolean removeSnapshotItems;
        private boolean replaceExisting;

        public Builder(Player player) {
            this.player = player;
        }

        /** Only stacks the filter accepts go into the snapshot. */
        public Builder setStackFilter(BiPredicate<Player, ItemStack> stackFilter) {
            this.stackFilter = stackFilter;
            return this;
        }

        /** The snapshotted stacks are taken out of the player's inventory. */
        public Builder removeSnapshotItems() {
            this.removeSnapshotItems = true;
            return this;
        }

        /** Applying the snapshot puts its items back in their slots even over what is there. */
        public Builder replaceExisting() {
            this.replaceExisting = true;
            return this;
        }

        public InventorySnapshot createSnapshot() {
            InventorySnapshot snapshot = new InventorySnapshot();
            snapshot.replaceExisting = this.replaceExisting;
            Inventory inventory = this.player.m_150109_();

            for (int slot = 0; slot < inventory.m_6643_(); slot++) {
                ItemStack stack = inventory.m_8020_(slot);
                if (stack.m_41619_() || !this.stackFilter.test(this.player, stack)) {
                    continue;
                }

                snapshot.items.put(slot, stack.m_41777_());
                if (this.removeSnapshotItems) {
                    inventory.m_6836_(slot, ItemStack.f_41583_);
                }
            }

            return snapshot;
        }
    }
}
