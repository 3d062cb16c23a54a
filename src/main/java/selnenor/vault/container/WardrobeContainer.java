/*
 * Menu for the wardrobe block that shows either its stored gear or its stored hotbar above the
 * player's inventory. The constructor looks up the wardrobe tile at the given position. It then
 * has the subclass add the wardrobe slots first and records how many there are. After that it adds
 * 27 inventory slots and 9 hotbar slots. The recorded count splits slot indices for shift-clicks.
 * Gear and Hotbar build Container views that read and write the tile directly; when no wardrobe
 * tile is found, they use a plain SimpleContainer of the same size so the layout still builds.
 */
package selnenor.vault.container;

import selnenor.vault.block.entity.WardrobeTileEntity;
import selnenor.vault.container.slot.TabSlot;
import selnenor.vault.container.spi.AbstractElementContainer;
import selnenor.vault.init.ModContainers;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The wardrobe's menu, on one of two tabs: Gear (the stored armor and off hand) and Hotbar (the
 * stored hotbar). Below the wardrobe's slots sit the player's inventory slots.
 */
public abstract class WardrobeContainer extends AbstractElementContainer {
    /**
     * Kept even when no tile was found, because the distance check uses it.
     */
    protected final BlockPos tilePos;
    /**
     * Null when the block entity at the position is missing or not a wardrobe; the menu then fails
     * its validity check.
     */
    @Nullable
    protected final WardrobeTileEntity tile;
    /**
     * Slots below this index belong to the wardrobe; slots from it upward belong to the player.
     */
    private int storedSlots;

    protected WardrobeContainer(MenuType<?> type, int id, Inventory inventory, BlockPos pos) {
        super(type, id, inventory.f_35978_);
        this.tilePos = pos;
        this.tile = inventory.f_35978_.f_19853_.m_7702_(pos) instanceof WardrobeTileEntity wardrobe ? wardrobe : null;
        // Runs after tile is set, because both subclasses read tile here.
        this.addStoredSlots();
        // Taken before any player slot is added, so it counts only the wardrobe's slots.
        this.storedSlots = this.f_38839_.size();
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Indices 9 to 35 in rows of 18 pixels; for example, row 2, column 8 gives index
                // 35 at x 152, y 120.
                this.m_38897_(new TabSlot(inventory, column + row * 9 + 9, 8 + column * 18, 84 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            this.m_38897_(new TabSlot(inventory, column, 8 + column * 18, 142));
        }
    }

    /**
     * Called from the base constructor, so an implementation can use tile but no field of its own
     * subclass would be set yet.
     */
    protected abstract void addStoredSlots();

    public BlockPos getTilePos() {
        return this.tilePos;
    }

    @Nullable
    public WardrobeTileEntity getTile() {
        return this.tile;
    }

    @Override
    public boolean m_6875_(Player player) {
        // Fails when the tile is null or its m_58901_ check is true, or when the squared distance
        // to the block centre exceeds 64, that is, 8 blocks.
        return this.tile != null && !this.tile.m_58901_()
                && player.m_20275_(this.tilePos.m_123341_() + 0.5D, this.tilePos.m_123342_() + 0.5D, this.tilePos.m_123343_() + 0.5D) <= 64.0D;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = this.f_38839_.get(index);
        if (!slot.m_6657_()) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = slot.m_7993_();
        // The copy is taken before the merge shrinks stack, so the caller gets what the slot held.
        ItemStack original = stack.m_41777_();
        // With s wardrobe slots, a wardrobe slot sends to indices s up to the end, searched from
        // the back; a player slot sends to indices 0 up to s.
        boolean moved = index < this.storedSlots
                ? this.m_38903_(stack, this.storedSlots, this.f_38839_.size(), true)
                : this.m_38903_(stack, 0, this.storedSlots, false);
        if (!moved) {
            return ItemStack.f_41583_;
        }
        // A fully moved stack is cleared through the slot, which the views pass to the tile; a
        // partial move only marks the slot changed.
        if (stack.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        return original;
    }

    /** The stored armor and off-hand slots. */
    public static class Gear extends WardrobeContainer {
        public Gear(int id, Inventory inventory, BlockPos pos) {
            super(ModContainers.WARDROBE_GEAR_CONTAINER, id, inventory, pos);
        }

        @Override
        protected void addStoredSlots() {
            EquipmentSlot[] slots = WardrobeTileEntity.GEAR_SLOTS;
            // Slot i maps to GEAR_SLOTS[i] through GearView.
            Container view = this.tile == null ? new SimpleContainer(slots.length) : new GearView(this.tile);
            for (int i = 0; i < slots.length; i++) {
                EquipmentSlot equipmentSlot = slots[i];
                this.m_38897_(new TabSlot(view, i, 8 + i * 18, 20) {
                    @Override
                    public boolean m_5857_(ItemStack stack) {
                        // The off hand takes any item; each other slot takes only items whose
                        // equipment slot, as Mob reports it, matches.
                        return equipmentSlot == EquipmentSlot.OFFHAND || net.minecraft.world.entity.Mob.m_147233_(stack) == equipmentSlot;
                    }

                    @Override
                    public int m_6641_() {
                        // Armor slots hold one item; the off hand holds up to 64.
                        return equipmentSlot == EquipmentSlot.OFFHAND ? 64 : 1;
                    }
                });
            }
        }
    }

    /** The stored hotbar. */
    public static class Hotbar extends WardrobeContainer {
        public Hotbar(int id, Inventory inventory, BlockPos pos) {
            super(ModContainers.WARDROBE_HOTBAR_CONTAINER, id, inventory, pos);
        }

        @Override
        protected void addStoredSlots() {
            // Plain storage, used unchanged only when the tile is null.
            Container view = new SimpleContainer(WardrobeTileEntity.HOTBAR_SLOTS);
            if (this.tile != null) {
                WardrobeTileEntity wardrobe = this.tile;
                // Only reading a slot, setting it and removing an amount go to the tile's hotbar
                // handler.
                view = new SimpleContainer(WardrobeTileEntity.HOTBAR_SLOTS) {
                    @Override
                    public ItemStack m_8020_(int slot) {
                        return wardrobe.getHotbarItems().getStackInSlot(slot);
                    }

                    @Override
                    public void m_6836_(int slot, ItemStack stack) {
                        wardrobe.getHotbarItems().setStackInSlot(slot, stack);
                    }

                    @Override
                    public ItemStack m_7407_(int slot, int amount) {
                        // The false flag makes this a real extraction from the handler, not a
                        // simulated one.
                        return wardrobe.getHotbarItems().extractItem(slot, amount, false);
                    }
                };
            }
            for (int i = 0; i < WardrobeTileEntity.HOTBAR_SLOTS; i++) {
                this.m_38897_(new TabSlot(view, i, 8 + i * 18, 20));
            }
        }
    }

    /** A container view of the wardrobe's stored gear, in GEAR_SLOTS order. */
    private static class GearView extends SimpleContainer {
        private final WardrobeTileEntity wardrobe;

        GearView(WardrobeTileEntity wardrobe) {
            // Sized to GEAR_SLOTS so every index has an equipment slot.
            super(WardrobeTileEntity.GEAR_SLOTS.length);
            this.wardrobe = wardrobe;
        }

        @Override
        public ItemStack m_8020_(int slot) {
            return this.wardrobe.getEquipment(WardrobeTileEntity.GEAR_SLOTS[slot]);
        }

        @Override
        public void m_6836_(int slot, ItemStack stack) {
            this.wardrobe.setEquipment(WardrobeTileEntity.GEAR_SLOTS[slot], stack);
        }

        @Override
        public ItemStack m_7407_(int slot, int amount) {
            ItemStack stored = this.m_8020_(slot);
            if (stored.m_41619_()) {
                return ItemStack.f_41583_;
            }
            // Splitting shrinks stored in place; for example, 16 in the off hand and amount 5
            // returns 5 and writes back the remaining 11.
            ItemStack taken = stored.m_41620_(amount);
            this.wardrobe.setEquipment(WardrobeTileEntity.GEAR_SLOTS[slot], stored);
            return taken;
        }

        @Override
        public ItemStack m_8016_(int slot) {
            ItemStack stored = this.m_8020_(slot);
            // Takes the whole stack out and leaves the equipment slot empty.
            this.wardrobe.setEquipment(WardrobeTileEntity.GEAR_SLOTS[slot], ItemStack.f_41583_);
            return stored;
        }
    }
}
