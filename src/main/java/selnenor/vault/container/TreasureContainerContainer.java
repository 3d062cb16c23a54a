package selnenor.vault.container;

import selnenor.vault.block.entity.TreasureContainerTileEntity;
import selnenor.vault.init.ModContainers;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Container for the Treasure Container block.
 * Has a 3x3 grid of slots - only revealed slots can be picked up.
 * Occupied slots are revealed one at a time, every 18 ticks, after opening.
 */
public class TreasureContainerContainer extends AbstractContainerMenu {

    private final Container treasureInventory;
    
    // Track which slots should be visible
    private final DataSlot revealedSlotsMask = DataSlot.m_39401_();
    
    // Store rarities for all 9 slots packed into one integer, 2 bits per slot
    private final DataSlot packedRarities = DataSlot.m_39401_();
    
    private final BlockPos pos;
    
    // Animation state
    private int revealTickCounter = 0;
    /**
     * Kept per menu instance and never persisted. Closing before the reveal ends and reopening
     * starts the counter and mask from zero, unless the tile already reports the treasure as
     * revealed.
     */
    private boolean revealComplete = false;

    /**
     * Slot order follows the add order below: 0-8 treasure grid, 9-35 main player rows, 36-44
     * hotbar. Quick-move relies on treasure slots sitting below index 9.
     */
    public TreasureContainerContainer(int windowId, Inventory playerInventory, Container treasureInventory, BlockPos pos) {
        super(ModContainers.TREASURE_CONTAINER_CONTAINER, windowId);
        this.treasureInventory = treasureInventory;
        this.pos = pos;

        // Add the DataSlots to track revealed slots and rarities
        this.m_38895_(this.revealedSlotsMask);
        this.m_38895_(this.packedRarities);

        // Open the container and load state
        if (treasureInventory instanceof TreasureContainerTileEntity tile) {
            // Paired with closeContainer when the menu is removed, so each construction is
            // balanced by one close.
            tile.openContainer();
            
            // Load packed rarities from tile entity into the DataSlot
            int packed = 0;
            // Example: slot 4 with rarity 2 contributes 2 << 8 = 0x200. Nine slots use bits 0-17,
            // which fits in an int.
            for (int i = 0; i < 9; i++) {
                // Mask to 2 bits to ensure sync safety
                int rarity = tile.getSlotRarity(i) & 0b11;
                // Shift to slot position: slot 0 = bits 0-1, slot 1 = bits 2-3, etc.
                packed |= (rarity << (i * 2));
            }
            this.packedRarities.m_6422_(packed);
            
            // If already revealed, sync the mask
            if (tile.isTreasureRevealed()) {
                // 0x1FF sets bits 0-8, marking all nine slots visible whether or not they hold an
                // item.
                this.revealedSlotsMask.m_6422_(0x1FF);
                this.revealComplete = true;
            }
        }

        // Add the 3x3 treasure grid slots
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                // Grid indices run 0-8 in row-major order. x takes 62, 80, 98 and y takes 17, 35,
                // 53.
                int slotIndex = row * 3 + col;
                int x = 62 + col * 18;
                int y = 17 + row * 18;
                this.m_38897_(new TreasureSlot(treasureInventory, slotIndex, x, y));
            }
        }

        // Add player inventory slots
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Main rows use inventory indices 9-35 because 0-8 are the hotbar. The rows sit at
                // y 84, 102 and 120.
                this.m_38897_(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
            }
        }

        // Add player hotbar
        for (int col = 0; col < 9; col++) {
            this.m_38897_(new Slot(playerInventory, col, 8 + col * 18, 142));
        }
    }

    public TreasureContainerContainer(int windowId, Inventory playerInventory, Level level, BlockPos pos) {
        // Throws IllegalStateException when the position holds no TreasureContainerTileEntity, so
        // this path never builds on a plain container.
        this(windowId, playerInventory, getTreasureInventory(level, pos), pos);
    }

    private static Container getTreasureInventory(Level level, BlockPos pos) {
        BlockEntity blockEntity = level.m_7702_(pos);
        if (blockEntity instanceof TreasureContainerTileEntity treasureContainer) {
            return treasureContainer;
        }
        throw new IllegalStateException("No TreasureContainerTileEntity at " + pos);
    }

    /**
     * Get the bitmask of which slots are currently visible.
     */
    public int getRevealedMask() {
        return this.revealedSlotsMask.m_6501_();
    }

    /**
     * Get the rarity of a specific slot (for client-side rendering).
     * Unpacks from 2 bits per slot.
     */
    public int getSlotRarity(int index) {
        // Extract 2 bits for this slot: (packed >> (index * 2)) & 3
        return (this.packedRarities.m_6501_() >> (index * 2)) & 0b11;
    }

    /**
     * Check if a slot is currently visible.
     */
    public boolean isSlotRevealed(int index) {
        // Only indices 0-8 map to grid slots. The mask never sets higher bits.
        return (this.revealedSlotsMask.m_6501_() & (1 << index)) != 0;
    }

    @Override
    public void m_38946_() { // broadcastChanges / detectAndSendChanges
        super.m_38946_();
        
        // Runs once per broadcast call, so the 18-tick interval assumes one call per server tick
        // while the menu is open.
        if (!this.revealComplete) {
            // The first reveal comes on call 18 and the next on call 36. Five occupied slots
            // finish on call 90.
            this.revealTickCounter++;
            // Reveal one slot every 18 ticks
            if (this.revealTickCounter % 18 == 0) {
                int currentMask = this.revealedSlotsMask.m_6501_();
                boolean foundSlot = false;
                
                // Find the next hidden slot that HAS an item
                for (int i = 0; i < 9; i++) {
                    // Scans from the lowest index, so slots reveal in row-major order. Empty slots
                    // are skipped without using up an interval.
                    if (((1 << i) & currentMask) == 0) {
                        // Check if slot has item
                        if (!treasureInventory.m_8020_(i).m_41619_()) {
                            currentMask |= (1 << i);
                            this.revealedSlotsMask.m_6422_(currentMask);
                            foundSlot = true;
                            break; // Reveal one per interval
                        }
                    }
                }
                
                // Finish when nothing is left to reveal or all occupied slots are now revealed
                if (!foundSlot || areAllOccupiedSlotsRevealed(currentMask)) {
                    // The extra occupancy check ends the reveal on the same call as the last slot,
                    // not one interval later. An empty container completes on call 18 with nothing
                    // revealed.
                    this.revealComplete = true;
                    
                    // Tell the TileEntity that reveal is complete
                    if (treasureInventory instanceof TreasureContainerTileEntity tileEntity) {
                        // Persists the finished state in the tile, so later menus start fully
                        // revealed.
                        tileEntity.markRevealed();
                    }
                }
            }
        }
    }
    
    /**
     * Check if all slots that have items are now revealed.
     */
    private boolean areAllOccupiedSlotsRevealed(int mask) {
        for (int i = 0; i < 9; i++) {
            if (!treasureInventory.m_8020_(i).m_41619_()) {
                // Slot has an item, check if it's revealed
                if (((1 << i) & mask) == 0) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        ItemStack result = ItemStack.f_41583_;
        Slot slot = this.f_38839_.get(index);

        if (slot != null && slot.m_6657_()) {
            ItemStack stackInSlot = slot.m_7993_();
            // The copy is returned to show what moved. The stack in the slot itself is shrunk in
            // place by the move.
            result = stackInSlot.m_41777_();

            // Indices 9 and above are player slots. Shift-clicking them does nothing, and no item
            // is ever routed into the grid.
            if (index >= 9) {
                // Items can't be moved from the player inventory into treasure slots
                return ItemStack.f_41583_;
            }
            // From treasure container - move to player inventory
            if (!this.m_38903_(stackInSlot, 9, this.f_38839_.size(), true)) {
                // With reverse set, filling starts from the last slot, so the hotbar is tried
                // before the main rows. Returning empty when nothing fit stops the shift-click
                // from repeating.
                return ItemStack.f_41583_;
            }

            if (stackInSlot.m_41619_()) {
                slot.m_5852_(ItemStack.f_41583_);
            } else {
                slot.m_6654_();
            }
        }

        return result;
    }

    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        // Close the container and update state
        if (this.treasureInventory instanceof TreasureContainerTileEntity tile) {
            tile.closeContainer();
        }
    }

    @Override
    public boolean m_6875_(Player player) {
        // Squared distance to the block centre, so 64 means within 8 blocks.
        return player.m_20275_(this.pos.m_123341_() + 0.5, this.pos.m_123342_() + 0.5, this.pos.m_123343_() + 0.5) <= 64.0;
    }

    /**
     * Custom slot that only allows pickup when revealed.
     */
    private class TreasureSlot extends Slot {
        public TreasureSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean m_8010_(Player player) {
            // Check reveal mask
            boolean mayPickupByMask = TreasureContainerContainer.this.isSlotRevealed(this.m_150661_());
            
            // Hidden slots cannot be taken from, even though their item is present in the
            // container.
            return mayPickupByMask;
        }

        /**
         * Rejecting every stack also keeps quick-move from putting anything into the grid.
         */
        @Override
        public boolean m_5857_(ItemStack stack) {
            // Don't allow placing items in treasure slots
            return false;
        }
    }
}
