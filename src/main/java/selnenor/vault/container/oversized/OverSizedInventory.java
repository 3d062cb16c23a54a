package selnenor.vault.container.oversized;

import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.items.ItemHandlerHelper;

/**
 * A container whose slots hold counts beyond the item's stack size. Each slot keeps an
 * OverSizedItemStack; the Container view hands out the stack with its full count.
 */
public class OverSizedInventory implements Container {
    /** The key the tile saves its slots under when no other key is named. */
    private static final String DEFAULT_KEY = "items";

    public static final OverSizedInventory EMPTY = new OverSizedInventory(0, inv -> {}, player -> false);

    private final NonNullList<OverSizedItemStack> contents;
    private final Consumer<OverSizedInventory> onChange;
    private final Predicate<Player> stillValid;

    public OverSizedInventory(int size, Consumer<OverSizedInventory> onChange, Predicate<Player> stillValid) {
        this(NonNullList.m_122780_(size, OverSizedItemStack.EMPTY), onChange, stillValid);
    }

    public OverSizedInventory(NonNullList<OverSizedItemStack> contents, Consumer<OverSizedInventory> onChange, Predicate<Player> stillValid) {
        this.contents = contents;
        this.onChange = onChange;
        this.stillValid = stillValid;
    }

    public OverSizedInventory(int size, BlockEntity tile) {
        this(size, inv -> tile.m_6596_(), player -> stillValidTile().test(tile, player));
    }

    /** A tile's inventory stays usable while the tile is in place and the player within 8 blocks. */
    public static BiPredicate<BlockEntity, Player> stillValidTile() {
        return (tile, player) -> {
            if (tile.m_58904_() == null || tile.m_58904_().m_7702_(tile.m_58899_()) != tile) {
                return false;
            }
            return player.m_20275_(tile.m_58899_().m_123341_() + 0.5D, tile.m_58899_().m_123342_() + 0.5D,
                    tile.m_58899_().m_123343_() + 0.5D) <= 64.0D;
        };
    }

    public NonNullList<OverSizedItemStack> getOverSizedContents() {
        return this.contents;
    }

    public OverSizedItemStack getOverSizedStack(int slot) {
        return this.contents.get(slot);
    }

    public void setOverSizedStack(int slot, OverSizedItemStack stack) {
        this.contents.set(slot, stack.isEmpty() ? OverSizedItemStack.EMPTY : stack);
        this.m_6596_();
    }

    /**
     * Merges the stack into slots holding the same item, then into empty slots. What does not fit
     * under the slot limit is returned.
     */
    public OverSizedItemStack addItem(OverSizedItemStack stack) {
        if (stack.isEmpty()) {
            return OverSizedItemStack.EMPTY;
        }
        int left = stack.amount();
        for (int slot = 0; slot < this.contents.size() && left > 0; slot++) {
            OverSizedItemStack existing = this.contents.get(slot);
            if (!existing.isEmpty() && ItemHandlerHelper.canItemStacksStack(existing.stack(), stack.stack())) {
                int moved = Math.min(left, this.m_6893_() - existing.amount());
                if (moved > 0) {
                    this.contents.set(slot, existing.addCopy(moved));
                    left -= moved;
                }
            }
        }
        for (int slot = 0; slot < this.contents.size() && left > 0; slot++) {
            if (this.contents.get(slot).isEmpty() && this.m_7013_(slot, stack.stack())) {
                int moved = Math.min(left, this.m_6893_());
                this.contents.set(slot, stack.copyAmount(moved));
                left -= moved;
            }
        }
        this.m_6596_();
        return left > 0 ? stack.copyAmount(left) : OverSizedItemStack.EMPTY;
    }

    @Override
    public int m_6643_() {
        return this.contents.size();
    }

    @Override
    public boolean m_7983_() {
        return this.contents.stream().allMatch(OverSizedItemStack::isEmpty);
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return this.contents.get(slot).overSizedStack();
    }

    @Override
    public ItemStack m_7407_(int slot, int amount) {
        OverSizedItemStack existing = this.contents.get(slot);
        if (existing.isEmpty() || amount <= 0) {
            return ItemStack.f_41583_;
        }
        int taken = Math.min(amount, existing.amount());
        this.contents.set(slot, taken >= existing.amount() ? OverSizedItemStack.EMPTY : existing.copyAmount(existing.amount() - taken));
        this.m_6596_();
        return existing.copyAmount(taken).overSizedStack();
    }

    @Override
    public ItemStack m_8016_(int slot) {
        ItemStack removed = this.m_8020_(slot);
        this.contents.set(slot, OverSizedItemStack.EMPTY);
        return removed;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        this.contents.set(slot, OverSizedItemStack.of(stack));
        this.m_6596_();
    }

    @Override
    public int m_6893_() {
        return Integer.MAX_VALUE;
    }

    /** The most of this stack one slot holds; the same for every item unless a subclass caps it per item. */
    public int getMaxCountInSlot(ItemStack stack) {
        return this.m_6893_();
    }

    @Override
    public void m_6596_() {
        this.onChange.accept(this);
    }

    @Override
    public boolean m_6542_(Player player) {
        return this.stillValid.test(player);
    }

    @Override
    public void m_6211_() {
        for (int slot = 0; slot < this.contents.size(); slot++) {
            this.contents.set(slot, OverSizedItemStack.EMPTY);
        }
        this.m_6596_();
    }

    public CompoundTag save(CompoundTag tag) {
        return this.save(DEFAULT_KEY, tag);
    }

    /** The slots in a tag of their own, for load(CompoundTag) to read back. */
    public CompoundTag save() {
        return this.save(new CompoundTag());
    }

    public void load(CompoundTag tag) {
        this.load(DEFAULT_KEY, tag);
    }

    /** Writes every non-empty slot, with its index, as a list under the key; returns the tag. */
    public CompoundTag save(String key, CompoundTag tag) {
        ListTag list = new ListTag();
        for (int slot = 0; slot < this.contents.size(); slot++) {
            OverSizedItemStack stack = this.contents.get(slot);
            if (!stack.isEmpty()) {
                CompoundTag entry = stack.serialize();
                entry.m_128405_("slot", slot);
                list.add(entry);
            }
        }
        tag.m_128365_(key, list);
        return tag;
    }

    /** Replaces the contents with the list under the key; slots not listed become empty. */
    public void load(String key, CompoundTag tag) {
        for (int slot = 0; slot < this.contents.size(); slot++) {
            this.contents.set(slot, OverSizedItemStack.EMPTY);
        }
        ListTag list = tag.m_128437_(key, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            int slot = entry.m_128451_("slot");
            if (slot >= 0 && slot < this.contents.size()) {
                this.contents.set(slot, OverSizedItemStack.deserialize(entry));
            }
        }
    }

    /** The stored stacks under the key, in slot order, without a live inventory. */
    public static List<OverSizedItemStack> loadContents(String key, CompoundTag tag) {
        NonNullList<OverSizedItemStack> stacks = NonNullList.m_122779_();
        ListTag list = tag.m_128437_(key, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            OverSizedItemStack stack = OverSizedItemStack.deserialize(list.m_128728_(i));
            if (!stack.isEmpty()) {
                stacks.add(stack);
            }
        }
        return stacks;
    }

    /** A tile inventory that only accepts what the filter allows in each slot. */
    public static class FilteredInsert extends OverSizedInventory {
        private final BiPredicate<Integer, ItemStack> filter;

        public FilteredInsert(int size, BlockEntity tile, BiPredicate<Integer, ItemStack> filter) {
            super(size, tile);
            this.filter = filter;
        }

        @Override
        public boolean m_7013_(int slot, ItemStack stack) {
            return this.filter.test(slot, stack);
        }
    }
}
