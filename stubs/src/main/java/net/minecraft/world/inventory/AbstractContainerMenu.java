// Stand-in for Minecraft 1.18.2: net.minecraft.world.inventory.AbstractContainerMenu (only what the mod uses).
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public abstract class AbstractContainerMenu {
    public static final int f_150389_ = -999;

    private final NonNullList<ItemStack> lastSlots = NonNullList.m_122779_();
    public final NonNullList<Slot> f_38839_ = NonNullList.m_122779_();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private ItemStack carried = ItemStack.f_41583_;
    private final NonNullList<ItemStack> remoteSlots = NonNullList.m_122779_();
    private final List<Integer> remoteDataSlots = new ArrayList<>();
    private ItemStack remoteCarried = ItemStack.f_41583_;
    private int stateId;
    @Nullable
    private final MenuType<?> menuType;
    public final int f_38840_;
    private int quickcraftType = -1;
    private int quickcraftStatus;
    private final Set<Slot> quickcraftSlots = new HashSet<>();
    private final List<ContainerListener> containerListeners = new ArrayList<>();
    @Nullable
    private ContainerSynchronizer synchronizer;
    private boolean suppressRemoteUpdates;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.f_38840_ = containerId;
    }

    protected static boolean m_38889_(ContainerLevelAccess access, Player player, Block block) {
        return access.m_39299_((level, pos) -> level.m_8055_(pos).m_60713_(block)
                && player.m_20275_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D) <= 64.0D, true);
    }

    public MenuType<?> m_6772_() {
        if (this.menuType == null) {
            throw new UnsupportedOperationException("Unable to construct this menu by type");
        }
        return this.menuType;
    }

    protected static void m_38869_(Container container, int size) {
        if (container.m_6643_() < size) {
            throw new IllegalArgumentException("Container size " + container.m_6643_() + " is smaller than expected " + size);
        }
    }

    protected static void m_38886_(ContainerData data, int size) {
        if (data.m_6499_() < size) {
            throw new IllegalArgumentException("Container data count " + data.m_6499_() + " is smaller than expected " + size);
        }
    }

    protected Slot m_38897_(Slot slot) {
        slot.f_40219_ = this.f_38839_.size();
        this.f_38839_.add(slot);
        this.lastSlots.add(ItemStack.f_41583_);
        this.remoteSlots.add(ItemStack.f_41583_);
        return slot;
    }

    protected DataSlot m_38895_(DataSlot dataSlot) {
        this.dataSlots.add(dataSlot);
        this.remoteDataSlots.add(0);
        return dataSlot;
    }

    protected void m_38884_(ContainerData data) {
        for (int i = 0; i < data.m_6499_(); ++i) {
            this.m_38895_(DataSlot.m_39406_(data, i));
        }
    }

    public void m_38893_(ContainerListener listener) {
        if (!this.containerListeners.contains(listener)) {
            this.containerListeners.add(listener);
            this.m_38946_();
        }
    }

    public void m_150416_(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        this.m_150429_();
    }

    public void m_150429_() {
        for (int i = 0; i < this.f_38839_.size(); ++i) {
            this.remoteSlots.set(i, this.f_38839_.get(i).m_7993_().m_41777_());
        }
        this.remoteCarried = this.m_142621_().m_41777_();
        for (int i = 0; i < this.dataSlots.size(); ++i) {
            this.remoteDataSlots.set(i, this.dataSlots.get(i).m_6501_());
        }
        if (this.synchronizer != null) {
            int[] data = new int[this.dataSlots.size()];
            for (int i = 0; i < data.length; ++i) {
                data[i] = this.dataSlots.get(i).m_6501_();
            }
            this.synchronizer.m_142589_(this, this.remoteSlots, this.remoteCarried, data);
        }
    }

    public void m_38943_(ContainerListener listener) {
        this.containerListeners.remove(listener);
    }

    public NonNullList<ItemStack> m_38927_() {
        NonNullList<ItemStack> items = NonNullList.m_122779_();
        for (Slot slot : this.f_38839_) {
            items.add(slot.m_7993_());
        }
        return items;
    }

    public void m_38946_() {
        for (int i = 0; i < this.f_38839_.size(); ++i) {
            ItemStack current = this.f_38839_.get(i).m_7993_();
            if (!ItemStack.m_41728_(this.lastSlots.get(i), current)) {
                ItemStack copy = current.m_41777_();
                this.lastSlots.set(i, copy);
                for (ContainerListener listener : this.containerListeners) {
                    listener.m_7934_(this, i, copy);
                }
            }
            if (!this.suppressRemoteUpdates && !ItemStack.m_41728_(this.remoteSlots.get(i), current)) {
                ItemStack copy = current.m_41777_();
                this.remoteSlots.set(i, copy);
                if (this.synchronizer != null) {
                    this.synchronizer.m_142074_(this, i, copy);
                }
            }
        }
        if (!this.suppressRemoteUpdates && !ItemStack.m_41728_(this.m_142621_(), this.remoteCarried)) {
            this.remoteCarried = this.m_142621_().m_41777_();
            if (this.synchronizer != null) {
                this.synchronizer.m_142529_(this, this.remoteCarried);
            }
        }
        for (int i = 0; i < this.dataSlots.size(); ++i) {
            DataSlot dataSlot = this.dataSlots.get(i);
            int value = dataSlot.m_6501_();
            if (dataSlot.m_39409_()) {
                for (ContainerListener listener : this.containerListeners) {
                    listener.m_142153_(this, i, value);
                }
            }
            if (!this.suppressRemoteUpdates && this.remoteDataSlots.get(i) != value) {
                this.remoteDataSlots.set(i, value);
                if (this.synchronizer != null) {
                    this.synchronizer.m_142145_(this, i, value);
                }
            }
        }
    }

    public void m_150443_() {
        this.suppressRemoteUpdates = true;
    }

    public void m_150444_() {
        this.suppressRemoteUpdates = false;
    }

    public boolean m_6366_(Player player, int id) {
        return false;
    }

    public boolean m_207775_(int index) {
        return index == -1 || index == f_150389_ || index < this.f_38839_.size();
    }

    public Slot m_38853_(int index) {
        return this.f_38839_.get(index);
    }

    public ItemStack m_7648_(Player player, int index) {
        return this.f_38839_.get(index).m_7993_();
    }

    public void m_150399_(int slotId, int button, ClickType clickType, Player player) {
        try {
            this.doClick(slotId, button, clickType, player);
        } catch (RuntimeException e) {
            // Minecraft wraps this failure in a crash report; this stub throws an
            // IllegalStateException that carries the click details.
            throw new IllegalStateException("Container click failed: slot " + slotId + ", button " + button + ", type " + clickType + " in " + this.getClass().getName(), e);
        }
    }

    private void doClick(int slotId, int button, ClickType clickType, Player player) {
        Inventory inventory = player.m_150109_();
        if (clickType == ClickType.QUICK_CRAFT) {
            int previousStatus = this.quickcraftStatus;
            this.quickcraftStatus = m_38947_(button);
            if ((previousStatus != 1 || this.quickcraftStatus != 2) && previousStatus != this.quickcraftStatus) {
                this.m_38951_();
            } else if (this.m_142621_().m_41619_()) {
                this.m_38951_();
            } else if (this.quickcraftStatus == 0) {
                this.quickcraftType = m_38928_(button);
                if (validQuickcraftType(this.quickcraftType, player)) {
                    this.quickcraftStatus = 1;
                    this.quickcraftSlots.clear();
                } else {
                    this.m_38951_();
                }
            } else if (this.quickcraftStatus == 1) {
                Slot slot = this.f_38839_.get(slotId);
                ItemStack carried = this.m_142621_();
                if (m_38899_(slot, carried, true) && slot.m_5857_(carried) && (this.quickcraftType == 2 || carried.m_41613_() > this.quickcraftSlots.size()) && this.m_5622_(slot)) {
                    this.quickcraftSlots.add(slot);
                }
            } else if (this.quickcraftStatus == 2) {
                if (!this.quickcraftSlots.isEmpty()) {
                    if (this.quickcraftSlots.size() == 1) {
                        int only = this.quickcraftSlots.iterator().next().f_40219_;
                        this.m_38951_();
                        this.doClick(only, this.quickcraftType, ClickType.PICKUP, player);
                        return;
                    }
                    ItemStack carried = this.m_142621_().m_41777_();
                    int remaining = this.m_142621_().m_41613_();
                    for (Slot slot : this.quickcraftSlots) {
                        ItemStack carriedNow = this.m_142621_();
                        if (slot != null && m_38899_(slot, carriedNow, true) && slot.m_5857_(carriedNow) && (this.quickcraftType == 2 || carriedNow.m_41613_() >= this.quickcraftSlots.size()) && this.m_5622_(slot)) {
                            ItemStack placed = carried.m_41777_();
                            int existing = slot.m_6657_() ? slot.m_7993_().m_41613_() : 0;
                            m_38922_(this.quickcraftSlots, this.quickcraftType, placed, existing);
                            int max = Math.min(placed.m_41741_(), slot.m_5866_(placed));
                            if (placed.m_41613_() > max) {
                                placed.m_41764_(max);
                            }
                            remaining -= placed.m_41613_() - existing;
                            slot.m_5852_(placed);
                        }
                    }
                    carried.m_41764_(remaining);
                    this.m_142503_(carried);
                }
                this.m_38951_();
            } else {
                this.m_38951_();
            }
        } else if (this.quickcraftStatus != 0) {
            this.m_38951_();
        } else if ((clickType == ClickType.PICKUP || clickType == ClickType.QUICK_MOVE) && (button == 0 || button == 1)) {
            ClickAction action = button == 0 ? ClickAction.PRIMARY : ClickAction.SECONDARY;
            if (slotId == f_150389_) {
                if (!this.m_142621_().m_41619_()) {
                    if (action == ClickAction.PRIMARY) {
                        player.m_36176_(this.m_142621_(), true);
                        this.m_142503_(ItemStack.f_41583_);
                    } else {
                        player.m_36176_(this.m_142621_().m_41620_(1), true);
                    }
                }
            } else if (clickType == ClickType.QUICK_MOVE) {
                if (slotId < 0) {
                    return;
                }
                Slot slot = this.f_38839_.get(slotId);
                if (!slot.m_8010_(player)) {
                    return;
                }
                ItemStack moved = this.m_7648_(player, slotId);
                while (!moved.m_41619_() && ItemStack.m_41746_(slot.m_7993_(), moved)) {
                    moved = this.m_7648_(player, slotId);
                }
            } else {
                if (slotId < 0) {
                    return;
                }
                Slot slot = this.f_38839_.get(slotId);
                ItemStack inSlot = slot.m_7993_();
                ItemStack carried = this.m_142621_();
                // Minecraft first passes this click to the player's tutorial hook; this stub skips
                // that call.
                if (!carried.m_150926_(slot, action, player) && !inSlot.m_150932_(carried, slot, action, player, this.m_150446_())) {
                    if (inSlot.m_41619_()) {
                        if (!carried.m_41619_()) {
                            int count = action == ClickAction.PRIMARY ? carried.m_41613_() : 1;
                            this.m_142503_(slot.m_150656_(carried, count));
                        }
                    } else if (slot.m_8010_(player)) {
                        if (carried.m_41619_()) {
                            int count = action == ClickAction.PRIMARY ? inSlot.m_41613_() : (inSlot.m_41613_() + 1) / 2;
                            slot.m_150641_(count, Integer.MAX_VALUE, player).ifPresent(taken -> {
                                this.m_142503_(taken);
                                slot.m_142406_(player, taken);
                            });
                        } else if (slot.m_5857_(carried)) {
                            if (ItemStack.m_150942_(inSlot, carried)) {
                                int count = action == ClickAction.PRIMARY ? carried.m_41613_() : 1;
                                this.m_142503_(slot.m_150656_(carried, count));
                            } else if (carried.m_41613_() <= slot.m_5866_(carried)) {
                                slot.m_5852_(carried);
                                this.m_142503_(inSlot);
                            }
                        } else if (ItemStack.m_150942_(inSlot, carried)) {
                            slot.m_150641_(inSlot.m_41613_(), carried.m_41741_() - carried.m_41613_(), player).ifPresent(taken -> {
                                carried.m_41769_(taken.m_41613_());
                                slot.m_142406_(player, taken);
                            });
                        }
                    }
                    slot.m_6654_();
                }
            }
        } else if (clickType == ClickType.SWAP) {
            Slot slot = this.f_38839_.get(slotId);
            ItemStack hotbar = inventory.m_8020_(button);
            ItemStack inSlot = slot.m_7993_();
            if (!hotbar.m_41619_() || !inSlot.m_41619_()) {
                if (hotbar.m_41619_()) {
                    if (slot.m_8010_(player)) {
                        inventory.m_6836_(button, inSlot);
                        slot.m_6405_(inSlot.m_41613_());
                        slot.m_5852_(ItemStack.f_41583_);
                        slot.m_142406_(player, inSlot);
                    }
                } else if (inSlot.m_41619_()) {
                    if (slot.m_5857_(hotbar)) {
                        int max = slot.m_5866_(hotbar);
                        if (hotbar.m_41613_() > max) {
                            slot.m_5852_(hotbar.m_41620_(max));
                        } else {
                            inventory.m_6836_(button, ItemStack.f_41583_);
                            slot.m_5852_(hotbar);
                        }
                    }
                } else if (slot.m_8010_(player) && slot.m_5857_(hotbar)) {
                    int max = slot.m_5866_(hotbar);
                    if (hotbar.m_41613_() > max) {
                        slot.m_5852_(hotbar.m_41620_(max));
                        slot.m_142406_(player, inSlot);
                        if (!inventory.m_36054_(inSlot)) {
                            player.m_36176_(inSlot, true);
                        }
                    } else {
                        inventory.m_6836_(button, inSlot);
                        slot.m_5852_(hotbar);
                        slot.m_142406_(player, inSlot);
                    }
                }
            }
        } else if (clickType == ClickType.CLONE && player.m_150110_().f_35937_ && this.m_142621_().m_41619_() && slotId >= 0) {
            Slot slot = this.f_38839_.get(slotId);
            if (slot.m_6657_()) {
                ItemStack copy = slot.m_7993_().m_41777_();
                copy.m_41764_(copy.m_41741_());
                this.m_142503_(copy);
            }
        } else if (clickType == ClickType.THROW && this.m_142621_().m_41619_() && slotId >= 0) {
            Slot slot = this.f_38839_.get(slotId);
            int count = button == 0 ? 1 : slot.m_7993_().m_41613_();
            ItemStack thrown = slot.m_150647_(count, Integer.MAX_VALUE, player);
            player.m_36176_(thrown, true);
        } else if (clickType == ClickType.PICKUP_ALL && slotId >= 0) {
            Slot clicked = this.f_38839_.get(slotId);
            ItemStack carried = this.m_142621_();
            if (!carried.m_41619_() && (!clicked.m_6657_() || !clicked.m_8010_(player))) {
                int start = button == 0 ? 0 : this.f_38839_.size() - 1;
                int step = button == 0 ? 1 : -1;
                for (int pass = 0; pass < 2; ++pass) {
                    for (int i = start; i >= 0 && i < this.f_38839_.size() && carried.m_41613_() < carried.m_41741_(); i += step) {
                        Slot slot = this.f_38839_.get(i);
                        // Minecraft asks m_5882_ with the carried stack at this point; this stub
                        // asks m_5622_ instead, so an override of m_5882_ does not change which
                        // slots are collected.
                        if (slot.m_6657_() && m_38899_(slot, carried, true) && slot.m_8010_(player) && this.m_5622_(slot)) {
                            ItemStack inSlot = slot.m_7993_();
                            if (pass != 0 || inSlot.m_41613_() != inSlot.m_41741_()) {
                                ItemStack taken = slot.m_150647_(inSlot.m_41613_(), carried.m_41741_() - carried.m_41613_(), player);
                                carried.m_41769_(taken.m_41613_());
                            }
                        }
                    }
                }
            }
        }
    }

    private static boolean validQuickcraftType(int type, Player player) {
        return type == 0 || type == 1 || type == 2 && player.m_150110_().f_35937_;
    }

    private SlotAccessCarried m_150446_() {
        return new SlotAccessCarried(this);
    }

    public boolean m_5622_(Slot slot) {
        return true;
    }

    public boolean m_5882_(ItemStack stack, Slot slot) {
        return true;
    }

    public void m_6877_(Player player) {
        // Minecraft acts here only for a server player and also drops the stack once that player
        // has disconnected; this stub checks only whether the player is alive.
        if (!this.m_142621_().m_41619_()) {
            if (player.m_6084_()) {
                player.m_150109_().m_150079_(this.m_142621_());
            } else {
                player.m_36176_(this.m_142621_(), false);
            }
            this.m_142503_(ItemStack.f_41583_);
        }
    }

    protected void m_150411_(Player player, Container container) {
        // Minecraft also drops the items for a disconnected player, and for a living player it
        // returns them only when a server player owns the inventory; this stub ignores both cases.
        for (int i = 0; i < container.m_6643_(); ++i) {
            ItemStack stack = container.m_8016_(i);
            if (player.m_6084_()) {
                player.m_150109_().m_150079_(stack);
            } else {
                player.m_36176_(stack, false);
            }
        }
    }

    public void m_6199_(Container container) {
        this.m_38946_();
    }

    public void m_182406_(int slot, int stateId, ItemStack stack) {
        this.m_38853_(slot).m_5852_(stack);
        this.stateId = stateId;
    }

    public void m_182410_(int stateId, List<ItemStack> items, ItemStack carried) {
        for (int i = 0; i < items.size(); ++i) {
            this.m_38853_(i).m_5852_(items.get(i));
        }
        this.carried = carried;
        this.stateId = stateId;
    }

    public void m_7511_(int id, int value) {
        this.dataSlots.get(id).m_6422_(value);
    }

    public abstract boolean m_6875_(Player player);

    protected boolean m_38903_(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        int i = reverse ? end - 1 : start;
        if (stack.m_41753_()) {
            while (!stack.m_41619_() && (reverse ? i >= start : i < end)) {
                Slot slot = this.f_38839_.get(i);
                ItemStack inSlot = slot.m_7993_();
                if (!inSlot.m_41619_() && ItemStack.m_150942_(stack, inSlot)) {
                    int total = inSlot.m_41613_() + stack.m_41613_();
                    int max = Math.min(slot.m_5866_(inSlot), stack.m_41741_());
                    if (total <= max) {
                        stack.m_41764_(0);
                        inSlot.m_41764_(total);
                        slot.m_6654_();
                        moved = true;
                    } else if (inSlot.m_41613_() < max) {
                        stack.m_41774_(max - inSlot.m_41613_());
                        inSlot.m_41764_(max);
                        slot.m_6654_();
                        moved = true;
                    }
                }
                i += reverse ? -1 : 1;
            }
        }
        if (!stack.m_41619_()) {
            i = reverse ? end - 1 : start;
            while (reverse ? i >= start : i < end) {
                Slot slot = this.f_38839_.get(i);
                ItemStack inSlot = slot.m_7993_();
                if (inSlot.m_41619_() && slot.m_5857_(stack)) {
                    int max = slot.m_5866_(stack);
                    if (stack.m_41613_() > max) {
                        slot.m_5852_(stack.m_41620_(max));
                    } else {
                        slot.m_5852_(stack.m_41620_(stack.m_41613_()));
                    }
                    slot.m_6654_();
                    moved = true;
                    break;
                }
                i += reverse ? -1 : 1;
            }
        }
        return moved;
    }

    public static int m_38928_(int button) {
        return button >> 2 & 3;
    }

    public static int m_38947_(int button) {
        return button & 3;
    }

    public static int m_38930_(int status, int type) {
        return status & 3 | (type & 3) << 2;
    }

    protected void m_38951_() {
        this.quickcraftStatus = 0;
        this.quickcraftSlots.clear();
    }

    public static boolean m_38899_(@Nullable Slot slot, ItemStack stack, boolean ignoreCount) {
        boolean empty = slot == null || !slot.m_6657_();
        if (!empty && ItemStack.m_150942_(stack, slot.m_7993_())) {
            return slot.m_7993_().m_41613_() + (ignoreCount ? 0 : stack.m_41613_()) <= stack.m_41741_();
        }
        return empty;
    }

    public static void m_38922_(Set<Slot> slots, int type, ItemStack stack, int existing) {
        switch (type) {
            case 0:
                stack.m_41764_((int) Math.floor((float) stack.m_41613_() / (float) slots.size()));
                break;
            case 1:
                stack.m_41764_(1);
                break;
            case 2:
                stack.m_41764_(stack.m_41720_().m_41459_());
                break;
            default:
                break;
        }
        stack.m_41769_(existing);
    }

    public static int m_38918_(@Nullable net.minecraft.world.level.block.entity.BlockEntity blockEntity) {
        return blockEntity instanceof Container container ? m_38938_(container) : 0;
    }

    public static int m_38938_(@Nullable Container container) {
        if (container == null) {
            return 0;
        }
        int filled = 0;
        float fraction = 0.0F;
        for (int i = 0; i < container.m_6643_(); ++i) {
            ItemStack stack = container.m_8020_(i);
            if (!stack.m_41619_()) {
                fraction += (float) stack.m_41613_() / (float) Math.min(container.m_6893_(), stack.m_41741_());
                ++filled;
            }
        }
        fraction /= (float) container.m_6643_();
        return (int) Math.floor(fraction * 14.0F) + (filled > 0 ? 1 : 0);
    }

    public void m_142503_(ItemStack stack) {
        this.carried = stack;
    }

    public ItemStack m_142621_() {
        return this.carried;
    }

    public int m_182424_() {
        return this.stateId;
    }

    public int m_182425_() {
        this.stateId = this.stateId + 1 & 32767;
        return this.stateId;
    }

    private static final class SlotAccessCarried implements net.minecraft.world.entity.SlotAccess {
        private final AbstractContainerMenu menu;

        SlotAccessCarried(AbstractContainerMenu menu) {
            this.menu = menu;
        }

        @Override
        public ItemStack m_142196_() {
            return this.menu.m_142621_();
        }

        @Override
        public boolean m_142104_(ItemStack stack) {
            this.menu.m_142503_(stack);
            return true;
        }
    }
}
