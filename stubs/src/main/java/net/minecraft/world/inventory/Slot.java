// Stand-in for Minecraft 1.18.2: net.minecraft.world.inventory.Slot (only what the mod uses).
package net.minecraft.world.inventory;

import java.util.Optional;

import javax.annotation.Nullable;

import com.mojang.datafixers.util.Pair;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class Slot {
    private final int slot;
    public final Container f_40218_;
    public int f_40219_;
    public final int f_40220_;
    public final int f_40221_;
    @Nullable
    private Pair<ResourceLocation, ResourceLocation> background;

    public Slot(Container container, int slot, int x, int y) {
        this.f_40218_ = container;
        this.slot = slot;
        this.f_40220_ = x;
        this.f_40221_ = y;
    }

    public void m_40234_(ItemStack taken, ItemStack original) {
        int amount = original.m_41613_() - taken.m_41613_();
        if (amount > 0) {
            this.m_7169_(original, amount);
        }
    }

    protected void m_7169_(ItemStack stack, int amount) {
    }

    protected void m_6405_(int amount) {
    }

    protected void m_5845_(ItemStack stack) {
    }

    public void m_142406_(Player player, ItemStack stack) {
        this.m_6654_();
    }

    public boolean m_5857_(ItemStack stack) {
        return true;
    }

    public ItemStack m_7993_() {
        return this.f_40218_.m_8020_(this.slot);
    }

    public boolean m_6657_() {
        return !this.m_7993_().m_41619_();
    }

    public void m_5852_(ItemStack stack) {
        this.f_40218_.m_6836_(this.slot, stack);
        this.m_6654_();
    }

    public void m_6654_() {
        this.f_40218_.m_6596_();
    }

    public int m_6641_() {
        return this.f_40218_.m_6893_();
    }

    public int m_5866_(ItemStack stack) {
        return Math.min(this.m_6641_(), stack.m_41741_());
    }

    @Nullable
    public Pair<ResourceLocation, ResourceLocation> m_7543_() {
        return this.background;
    }

    public ItemStack m_6201_(int amount) {
        return this.f_40218_.m_7407_(this.slot, amount);
    }

    public boolean m_8010_(Player player) {
        return true;
    }

    public boolean m_6659_() {
        return true;
    }

    public Optional<ItemStack> m_150641_(int count, int decrement, Player player) {
        if (!this.m_8010_(player)) {
            return Optional.empty();
        }
        if (!this.m_150651_(player) && decrement < this.m_7993_().m_41613_()) {
            return Optional.empty();
        }
        count = Math.min(count, decrement);
        ItemStack taken = this.m_6201_(count);
        if (taken.m_41619_()) {
            return Optional.empty();
        }
        if (this.m_7993_().m_41619_()) {
            this.m_5852_(ItemStack.f_41583_);
        }
        return Optional.of(taken);
    }

    public ItemStack m_150647_(int count, int decrement, Player player) {
        Optional<ItemStack> taken = this.m_150641_(count, decrement, player);
        taken.ifPresent(stack -> this.m_142406_(player, stack));
        return taken.orElse(ItemStack.f_41583_);
    }

    public ItemStack m_150659_(ItemStack stack) {
        return this.m_150656_(stack, stack.m_41613_());
    }

    public ItemStack m_150656_(ItemStack stack, int max) {
        if (!stack.m_41619_() && this.m_5857_(stack)) {
            ItemStack here = this.m_7993_();
            int moved = Math.min(Math.min(max, stack.m_41613_()), this.m_5866_(stack) - here.m_41613_());
            if (here.m_41619_()) {
                this.m_5852_(stack.m_41620_(moved));
            } else if (ItemStack.m_150942_(here, stack)) {
                stack.m_41774_(moved);
                here.m_41769_(moved);
                this.m_5852_(here);
            }
            return stack;
        }
        return stack;
    }

    public boolean m_150651_(Player player) {
        return this.m_8010_(player) && this.m_5857_(this.m_7993_());
    }

    public int m_150661_() {
        return this.slot;
    }

    public int getSlotIndex() {
        return this.slot;
    }

    public boolean isSameInventory(Slot other) {
        return this.f_40218_ == other.f_40218_;
    }

    public Slot setBackground(ResourceLocation atlas, ResourceLocation sprite) {
        this.background = Pair.of(atlas, sprite);
        return this;
    }
}
