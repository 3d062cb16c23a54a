// Stand-in for Minecraft 1.18.2: net.minecraft.world.SimpleContainer (only what the mod uses).
package net.minecraft.world;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class SimpleContainer implements Container {
    private final int size;
    public final NonNullList<ItemStack> f_19147_;
    private List<ContainerListener> listeners;

    public SimpleContainer(int size) {
        this.size = size;
        this.f_19147_ = NonNullList.m_122780_(size, ItemStack.f_41583_);
    }

    public SimpleContainer(ItemStack... stacks) {
        this.size = stacks.length;
        this.f_19147_ = NonNullList.m_122783_(ItemStack.f_41583_, stacks);
    }

    /** addListener */
    public void m_19164_(ContainerListener listener) {
        if (this.listeners == null) {
            this.listeners = new ArrayList<>();
        }
        this.listeners.add(listener);
    }

    /** removeListener */
    public void m_19181_(ContainerListener listener) {
        if (this.listeners != null) {
            this.listeners.remove(listener);
        }
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return slot >= 0 && slot < this.f_19147_.size() ? this.f_19147_.get(slot) : ItemStack.f_41583_;
    }

    @Override
    public ItemStack m_7407_(int slot, int amount) {
        ItemStack stack = ContainerHelper.m_18969_(this.f_19147_, slot, amount);
        if (!stack.m_41619_()) {
            this.m_6596_();
        }
        return stack;
    }

    /** addItem: merges into matching stacks, then empty slots; returns what did not fit */
    public ItemStack m_19173_(ItemStack stack) {
        ItemStack rest = stack.m_41777_();
        for (int i = 0; i < this.size && !rest.m_41619_(); i++) {
            ItemStack current = this.m_8020_(i);
            if (!current.m_41619_() && ItemStack.m_150942_(current, rest)) {
                int max = Math.min(this.m_6893_(), current.m_41741_());
                int move = Math.min(rest.m_41613_(), max - current.m_41613_());
                if (move > 0) {
                    current.m_41769_(move);
                    rest.m_41774_(move);
                    this.m_6596_();
                }
            }
        }
        for (int i = 0; i < this.size && !rest.m_41619_(); i++) {
            if (this.m_8020_(i).m_41619_()) {
                this.m_6836_(i, rest.m_41777_());
                rest.m_41764_(0);
            }
        }
        return rest.m_41619_() ? ItemStack.f_41583_ : rest;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        ItemStack stack = this.f_19147_.get(slot);
        if (stack.m_41619_()) {
            return ItemStack.f_41583_;
        }
        this.f_19147_.set(slot, ItemStack.f_41583_);
        return stack;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        this.f_19147_.set(slot, stack);
        if (!stack.m_41619_() && stack.m_41613_() > this.m_6893_()) {
            stack.m_41764_(this.m_6893_());
        }
        this.m_6596_();
    }

    @Override
    public int m_6643_() {
        return this.size;
    }

    @Override
    public boolean m_7983_() {
        for (ItemStack stack : this.f_19147_) {
            if (!stack.m_41619_()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void m_6596_() {
        if (this.listeners != null) {
            for (ContainerListener listener : this.listeners) {
                listener.m_5757_(this);
            }
        }
    }

    @Override
    public boolean m_6542_(Player player) {
        return true;
    }

    @Override
    public void m_6211_() {
        this.f_19147_.clear();
        this.m_6596_();
    }

    @Override
    public String toString() {
        return this.f_19147_.stream().filter(s -> !s.m_41619_()).collect(Collectors.toList()).toString();
    }
}
