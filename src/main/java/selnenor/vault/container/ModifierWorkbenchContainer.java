/*
 * Builds the menu for the modifier workbench block entity at the given position. It holds one slot
 * per stored stack, nine to a row, then the 27 main-inventory slots and the 9 hotbar slots.
 * Workbench slots refuse every placement, and shift-clicking only moves stacks from the workbench
 * to the player, so items can leave but never enter. The menu stays open while the block entity
 * exists and the player is within reach.
 */
package selnenor.vault.container;

import selnenor.vault.block.entity.ModifierWorkbenchTileEntity;
import selnenor.vault.container.oversized.OverSizedSlotContainer;
import selnenor.vault.container.slot.TabSlot;
import selnenor.vault.init.ModContainers;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The retired modifier workbench's menu: the gear it still holds can only be taken out.
 */
public class ModifierWorkbenchContainer extends OverSizedSlotContainer {
    private final BlockPos tilePos;
    @Nullable
    private final ModifierWorkbenchTileEntity tile;
    /**
     * Number of workbench slots at the front of the slot list. Menu indices below it are workbench
     * slots and the rest are the player's. It is 0 when no workbench was found at the position.
     */
    private final int tileSlots;

    public ModifierWorkbenchContainer(int id, Level level, BlockPos pos, Inventory inventory) {
        super(ModContainers.MODIFIER_WORKBENCH_CONTAINER, id, inventory.f_35978_);
        this.tilePos = pos;
        this.tile = level.m_7702_(pos) instanceof ModifierWorkbenchTileEntity found ? found : null;
        int added = 0;
        if (this.tile != null) {
            Container stored = this.tile.getInventory();
            for (int slot = 0; slot < stored.m_6643_(); slot++) {
                // Slot n goes to column n mod 9 and row n div 9, 18 pixels apart, so slot 10 sits
                // at x 26, y 36.
                this.m_38897_(new TabSlot(stored, slot, 8 + (slot % 9) * 18, 18 + (slot / 9) * 18)
                {
                    @Override
                    public boolean m_5857_(ItemStack stack) {
                        return false;
                    }
                });
                added++;
            }
        }
        this.tileSlots = added;
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Player indices 9 to 35 are the main inventory, so row 1, column 2 is index 20,
                // drawn at x 44, y 102.
                this.m_38897_(new TabSlot(inventory, column + row * 9 + 9, 8 + column * 18, 84 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            this.m_38897_(new TabSlot(inventory, column, 8 + column * 18, 142));
        }
    }

    public BlockPos getTilePos() {
        return this.tilePos;
    }

    @Nullable
    public ModifierWorkbenchTileEntity getTileEntity() {
        return this.tile;
    }

    @Override
    public boolean m_6875_(Player player) {
        // The squared distance to the block's centre must be at most 64, which is a reach of 8
        // blocks.
        return this.tile != null && player.m_20275_(this.tilePos.m_123341_() + 0.5D, this.tilePos.m_123342_() + 0.5D, this.tilePos.m_123343_() + 0.5D) <= 64.0D;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = this.f_38839_.get(index);
        if (!slot.m_6657_()) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = slot.m_7993_();
        ItemStack original = stack.m_41777_();
        // Only workbench slots move, into the player's slots starting from the end of the list so
        // the hotbar fills first. A stack in a player slot has nowhere to go and stays put.
        boolean moved = index < this.tileSlots
                ? this.m_38903_(stack, this.tileSlots, this.f_38839_.size(), true)
                : false;
        if (!moved) {
            return ItemStack.f_41583_;
        }
        if (stack.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            // A partial move leaves the shrunken stack in the slot, and marking the slot changed
            // lets its container see the smaller count.
            slot.m_6654_();
        }
        return original;
    }
}
