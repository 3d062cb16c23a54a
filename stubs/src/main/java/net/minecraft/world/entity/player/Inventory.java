// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.player.Inventory (only what the mod uses).
package net.minecraft.world.entity.player;

import java.util.List;
import java.util.Set;

import com.google.common.collect.ImmutableList;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.world.Container;
import net.minecraft.world.Nameable;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container, Nameable {
    public static final int f_150067_ = 9;
    public static final int f_150068_ = 40;

    public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(36, ItemStack.f_41583_);
    public final NonNullList<ItemStack> f_35975_ = NonNullList.m_122780_(4, ItemStack.f_41583_);
    public final NonNullList<ItemStack> f_35976_ = NonNullList.m_122780_(1, ItemStack.f_41583_);
    private final List<NonNullList<ItemStack>> compartments = ImmutableList.of(this.f_35974_, this.f_35975_, this.f_35976_);
    public int f_35977_;
    public final Player f_35978_;
    private int timesChanged;

    public Inventory(Player player) {
        this.f_35978_ = player;
    }

    public ItemStack m_36056_() {
        return m_36045_(this.f_35977_) ? this.f_35974_.get(this.f_35977_) : ItemStack.f_41583_;
    }

    public static int m_36059_() {
        return f_150067_;
    }

    public static boolean m_36045_(int slot) {
        return slot >= 0 && slot < f_150067_;
    }

    private boolean hasRemainingSpaceForItem(ItemStack existing, ItemStack stack) {
        return !existing.m_41619_() && ItemStack.m_150942_(existing, stack) && existing.m_41753_()
                && existing.m_41613_() < existing.m_41741_() && existing.m_41613_() < this.m_6893_();
    }

    public int m_36062_() {
        for (int i = 0; i < this.f_35974_.size(); ++i) {
            if (this.f_35974_.get(i).m_41619_()) {
                return i;
            }
        }
        return -1;
    }

    public int m_36030_(ItemStack stack) {
        for (int i = 0; i < this.f_35974_.size(); ++i) {
            if (!this.f_35974_.get(i).m_41619_() && ItemStack.m_150942_(stack, this.f_35974_.get(i))) {
                return i;
            }
        }
        return -1;
    }

    public int m_36050_(ItemStack stack) {
        if (this.hasRemainingSpaceForItem(this.m_8020_(this.f_35977_), stack)) {
            return this.f_35977_;
        }
        if (this.hasRemainingSpaceForItem(this.m_8020_(f_150068_), stack)) {
            return f_150068_;
        }
        for (int i = 0; i < this.f_35974_.size(); ++i) {
            if (this.hasRemainingSpaceForItem(this.f_35974_.get(i), stack)) {
                return i;
            }
        }
        return -1;
    }

    private int addResource(ItemStack stack) {
        int slot = this.m_36050_(stack);
        if (slot == -1) {
            slot = this.m_36062_();
        }
        return slot == -1 ? stack.m_41613_() : this.addResource(slot, stack);
    }

    private int addResource(int slot, ItemStack stack) {
        int count = stack.m_41613_();
        ItemStack existing = this.m_8020_(slot);
        if (existing.m_41619_()) {
            existing = stack.m_41777_();
            existing.m_41764_(0);
            this.m_6836_(slot, existing);
        }
        int room = Math.min(stack.m_41741_(), this.m_6893_()) - existing.m_41613_();
        int moved = Math.min(count, room);
        if (moved == 0) {
            return count;
        }
        existing.m_41769_(moved);
        existing.m_41754_(5);
        return count - moved;
    }

    public boolean m_36054_(ItemStack stack) {
        return this.m_36040_(-1, stack);
    }

    /**
     * Minecraft wraps this insertion in a crash report when it throws; this stub lets any
     * exception reach the caller unchanged.
     */
    public boolean m_36040_(int slot, ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        if (stack.m_41768_()) {
            if (slot == -1) {
                slot = this.m_36062_();
            }
            if (slot >= 0) {
                this.f_35974_.set(slot, stack.m_41777_());
                this.f_35974_.get(slot).m_41754_(5);
                stack.m_41764_(0);
                return true;
            }
            if (this.f_35978_.m_150110_().f_35937_) {
                stack.m_41764_(0);
                return true;
            }
            return false;
        }
        int before;
        do {
            before = stack.m_41613_();
            if (slot == -1) {
                stack.m_41764_(this.addResource(stack));
            } else {
                stack.m_41764_(this.addResource(slot, stack));
            }
        } while (!stack.m_41619_() && stack.m_41613_() < before);
        if (stack.m_41613_() == before && this.f_35978_.m_150110_().f_35937_) {
            stack.m_41764_(0);
            return true;
        }
        return stack.m_41613_() < before;
    }

    public void m_150079_(ItemStack stack) {
        this.m_150076_(stack, true);
    }

    public void m_150076_(ItemStack stack, boolean notify) {
        while (!stack.m_41619_()) {
            int slot = this.m_36050_(stack);
            if (slot == -1) {
                slot = this.m_36062_();
            }
            if (slot == -1) {
                this.f_35978_.m_36176_(stack, false);
                break;
            }
            int room = stack.m_41741_() - this.m_8020_(slot).m_41613_();
            // The notify flag is ignored here. Minecraft sends a slot update to a server player
            // when notify is set and the add succeeds, while this stub sends nothing and instead
            // bumps the counter that m_36072_ reads.
            if (this.m_36040_(slot, stack.m_41620_(room))) {
                this.m_6596_();
            }
        }
    }

    public void m_36057_(ItemStack stack) {
        for (NonNullList<ItemStack> list : this.compartments) {
            for (int i = 0; i < list.size(); ++i) {
                if (list.get(i) == stack) {
                    list.set(i, ItemStack.f_41583_);
                    break;
                }
            }
        }
    }

    public ItemStack m_36052_(int slot) {
        return this.f_35975_.get(slot);
    }

    public boolean m_36063_(ItemStack stack) {
        for (List<ItemStack> list : this.compartments) {
            for (ItemStack own : list) {
                if (!own.m_41619_() && own.m_41656_(stack)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void m_36071_() {
        for (List<ItemStack> list : this.compartments) {
            for (int i = 0; i < list.size(); ++i) {
                ItemStack stack = list.get(i);
                if (!stack.m_41619_()) {
                    // Minecraft drops these stacks scattered around the player with no thrower
                    // recorded. This stub goes through the Forge toss hook with the thrower
                    // traced, so each stack fires a toss event.
                    this.f_35978_.m_36176_(stack, true);
                    list.set(i, ItemStack.f_41583_);
                }
            }
        }
    }

    public void m_36068_() {
        for (NonNullList<ItemStack> list : this.compartments) {
            for (int i = 0; i < list.size(); ++i) {
                if (!list.get(i).m_41619_()) {
                    list.get(i).m_41666_(this.f_35978_.f_19853_, this.f_35978_, i, this.f_35977_ == i);
                }
            }
        }
    }

    public int m_36072_() {
        return this.timesChanged;
    }

    public ListTag m_36026_(ListTag list) {
        for (int i = 0; i < this.f_35974_.size(); ++i) {
            if (!this.f_35974_.get(i).m_41619_()) {
                CompoundTag tag = new CompoundTag();
                tag.m_128344_("Slot", (byte) i);
                this.f_35974_.get(i).m_41739_(tag);
                list.add(tag);
            }
        }
        for (int i = 0; i < this.f_35975_.size(); ++i) {
            if (!this.f_35975_.get(i).m_41619_()) {
                CompoundTag tag = new CompoundTag();
                tag.m_128344_("Slot", (byte) (i + 100));
                this.f_35975_.get(i).m_41739_(tag);
                list.add(tag);
            }
        }
        for (int i = 0; i < this.f_35976_.size(); ++i) {
            if (!this.f_35976_.get(i).m_41619_()) {
                CompoundTag tag = new CompoundTag();
                tag.m_128344_("Slot", (byte) (i + 150));
                this.f_35976_.get(i).m_41739_(tag);
                list.add(tag);
            }
        }
        return list;
    }

    public void m_36035_(ListTag list) {
        this.f_35974_.clear();
        this.f_35975_.clear();
        this.f_35976_.clear();
        for (int i = 0; i < list.size(); ++i) {
            CompoundTag tag = list.m_128728_(i);
            int slot = tag.m_128445_("Slot") & 255;
            ItemStack stack = ItemStack.m_41712_(tag);
            if (!stack.m_41619_()) {
                if (slot < this.f_35974_.size()) {
                    this.f_35974_.set(slot, stack);
                } else if (slot >= 100 && slot < this.f_35975_.size() + 100) {
                    this.f_35975_.set(slot - 100, stack);
                } else if (slot >= 150 && slot < this.f_35976_.size() + 150) {
                    this.f_35976_.set(slot - 150, stack);
                }
            }
        }
    }

    @Override
    public int m_6643_() {
        return this.f_35974_.size() + this.f_35975_.size() + this.f_35976_.size();
    }

    @Override
    public boolean m_7983_() {
        for (List<ItemStack> list : this.compartments) {
            for (ItemStack stack : list) {
                if (!stack.m_41619_()) {
                    return false;
                }
            }
        }
        return true;
    }

    private NonNullList<ItemStack> compartmentFor(int[] slot) {
        for (NonNullList<ItemStack> list : this.compartments) {
            if (slot[0] < list.size()) {
                return list;
            }
            slot[0] -= list.size();
        }
        return null;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        int[] index = {slot};
        NonNullList<ItemStack> list = this.compartmentFor(index);
        return list == null ? ItemStack.f_41583_ : list.get(index[0]);
    }

    @Override
    public ItemStack m_7407_(int slot, int count) {
        int[] index = {slot};
        NonNullList<ItemStack> list = this.compartmentFor(index);
        if (list != null && !list.get(index[0]).m_41619_()) {
            ItemStack taken = list.get(index[0]).m_41620_(count);
            // Minecraft leaves the emptied stack in its slot; this stub puts the shared empty
            // stack there instead.
            if (list.get(index[0]).m_41619_()) {
                list.set(index[0], ItemStack.f_41583_);
            }
            return taken;
        }
        return ItemStack.f_41583_;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        int[] index = {slot};
        NonNullList<ItemStack> list = this.compartmentFor(index);
        if (list != null && !list.get(index[0]).m_41619_()) {
            ItemStack stack = list.get(index[0]);
            list.set(index[0], ItemStack.f_41583_);
            return stack;
        }
        return ItemStack.f_41583_;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        int[] index = {slot};
        NonNullList<ItemStack> list = this.compartmentFor(index);
        if (list != null) {
            list.set(index[0], stack);
        }
    }

    @Override
    public void m_6596_() {
        ++this.timesChanged;
    }

    @Override
    public boolean m_6542_(Player player) {
        return !this.f_35978_.m_146910_() && player.m_20280_(this.f_35978_) <= 64.0D;
    }

    @Override
    public void m_6211_() {
        for (List<ItemStack> list : this.compartments) {
            list.clear();
        }
    }

    @Override
    public boolean m_18949_(Set<Item> items) {
        for (List<ItemStack> list : this.compartments) {
            for (ItemStack stack : list) {
                if (items.contains(stack.m_41720_()) && stack.m_41613_() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public void m_36064_(Player player) {
        this.f_35977_ = player.m_150109_().f_35977_;
        for (int i = 0; i < this.m_6643_(); ++i) {
            this.m_6836_(i, player.m_150109_().m_8020_(i));
        }
    }

    @Override
    public Component m_7755_() {
        return new TranslatableComponent("container.inventory");
    }
}
