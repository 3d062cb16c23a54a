/*
 * Serves the reclamation altar screen; the constructor looks up the block entity at the given
 * position and builds slots only when it is a ReclamationAltarTileEntity, so with no altar the
 * container holds no slots and tileEntity is null. The state and progress getters read through to
 * that tile and fall back to IDLE, 0 and 1 when it is absent. m_7648_ routes shift-clicks by slot
 * index between main inventory, hotbar and output. m_6877_ cancels running work, calls
 * returnDeckToPlayer, hands the output stack back and then clears the altar state.
 */
package selnenor.vault.container;

import selnenor.vault.block.entity.ReclamationAltarTileEntity;
import selnenor.vault.container.slot.TabSlot;
import selnenor.vault.container.spi.AbstractElementContainer;
import selnenor.vault.init.ModContainers;

import java.util.UUID;

import lombok.Getter;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Container for the Reclamation Altar GUI.
 *
 * <p>Layout:</p>
 * <ul>
 *   <li>Slots 0-26: Player inventory</li>
 *   <li>Slots 27-35: Player hotbar</li>
 *   <li>Slot 36: Output - output only (only present when the altar exists)</li>
 * </ul>
 *
 * <p>Shift-clicking moves items between player inventory and hotbar; the output goes to the player.</p>
 */
@Getter
public class ReclamationAltarContainer extends AbstractElementContainer {

    /**
     * Null when no altar stood at tilePos during construction; every method below checks for that
     * before touching the tile.
     */
    private final ReclamationAltarTileEntity tileEntity;
    private final BlockPos tilePos;
    private final UUID playerId;

    private TabSlot outputSlot;

    public ReclamationAltarContainer(int windowId, Level world, BlockPos pos, Inventory playerInventory) {
        super(ModContainers.RECLAMATION_ALTAR_CONTAINER, windowId, playerInventory.f_35978_);

        this.tilePos = pos;
        // UUID of the same player object handed to the superclass.
        this.playerId = playerInventory.f_35978_.m_142081_();

        BlockEntity tile = world.m_7702_(tilePos);
        if (tile instanceof ReclamationAltarTileEntity altarTileEntity) {
            this.tileEntity = altarTileEntity;
            this.initSlots(playerInventory);
        } else {
            // No slots at all are added in this branch.
            this.tileEntity = null;
        }
    }

    /**
     * Slots step 18 pixels from x 8; e.g. row 1, column 2 uses inventory index 2 + 9 + 9 = 20 at x
     * 44, y 121. Main rows start at inventory index 9 because indices 0-8 are the hotbar, which is
     * added second.
     */
    private void initSlots(Inventory playerInventory) {
        // Player Inventory (27 slots)
        int inventoryY = 103;
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                this.m_38897_(new TabSlot(playerInventory, column + row * 9 + 9,
                        8 + column * 18, inventoryY + row * 18));
            }
        }

        // Player Hotbar (9 slots)
        for (int hotbarSlot = 0; hotbarSlot < 9; hotbarSlot++) {
            // The hotbar sits 58 pixels below the first main row (y 161): three 18-pixel rows plus
            // a 4-pixel gap.
            this.m_38897_(new TabSlot(playerInventory, hotbarSlot,
                    8 + hotbarSlot * 18, inventoryY + 58));
        }

        // Guards the output slot, which needs the tile's output inventory to exist.
        if (this.tileEntity == null) return;

        // Single output slot
        Container outputContainer = this.tileEntity.getOutputInventory();
        // Added last, after the 27 main and 9 hotbar slots, so it takes index 36, the index
        // m_7648_ treats as the output.
        this.m_38897_(this.outputSlot = new TabSlot(outputContainer, 0, 79, 48) {
            @Override
            public boolean m_5857_(ItemStack stack) {
                return false; // Output-only
            }
        });
    }

    /**
     * Gets the current processing state of the altar.
     */
    public ReclamationAltarTileEntity.ReclamationState getState() {
        if (this.tileEntity == null) {
            return ReclamationAltarTileEntity.ReclamationState.IDLE;
        }
        return this.tileEntity.getState();
    }

    /**
     * Checks if the altar is currently processing.
     */
    public boolean isProcessing() {
        return this.tileEntity != null && this.tileEntity.isProcessing();
    }

    /**
     * Gets the processing progress (0 to max).
     */
    public int getProcessingProgress() {
        if (this.tileEntity == null) return 0;
        return this.tileEntity.getProcessingTicks();
    }

    /**
     * Gets the maximum processing time in ticks.
     */
    public int getMaxProcessingTicks() {
        // With no tile, progress 0 over max 1 gives a ratio of 0 rather than a division by zero.
        if (this.tileEntity == null) return 1;
        return this.tileEntity.getMaxProcessingTicks();
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // Returns a copy of the original stack when something moved and the empty stack when
        // nothing did or the move failed.
        ItemStack itemstack = ItemStack.f_41583_;
        Slot slot = this.f_38839_.get(index);

        if (slot.m_6657_()) {
            ItemStack slotStack = slot.m_7993_();
            itemstack = slotStack.m_41777_();

            // The end index of each range is exclusive, matching the layout: 0-36 covers main
            // inventory and hotbar, 27-36 is exactly the nine hotbar slots, 0-27 the main
            // inventory.
            if (index == 36) {
                // Output slot -> player inventory
                if (!this.m_38903_(slotStack, 0, 36, true)) {
                    return ItemStack.f_41583_;
                }
            } else if (index < 27) {
                // Player inventory -> hotbar
                if (!this.m_38903_(slotStack, 27, 36, false)) {
                    return ItemStack.f_41583_;
                }
            } else if (index < 36) {
                // Hotbar -> player inventory
                if (!this.m_38903_(slotStack, 0, 27, false)) {
                    return ItemStack.f_41583_;
                }
            }

            if (slotStack.m_41619_()) {
                slot.m_5852_(ItemStack.f_41583_);
            } else {
                slot.m_6654_();
            }

            // An unchanged count means nothing moved, so empty is returned and the take handling
            // below is skipped.
            if (slotStack.m_41613_() == itemstack.m_41613_()) {
                return ItemStack.f_41583_;
            }

            slot.m_142406_(player, slotStack);
        }

        return itemstack;
    }

    @Override
    public boolean m_6875_(Player player) {
        if (this.tileEntity == null) return false;
        // Valid only while the tile still has a level and the block entity at tilePos is this same
        // instance, so a broken or replaced altar ends the menu.
        return this.tileEntity.m_58904_() != null &&
               this.tileEntity.m_58904_().m_7702_(this.tilePos) == this.tileEntity;
    }

    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);

        // Runs only when m_5776_ is false for the player's level and an altar exists; clearState
        // comes last, after deck and output have been handed back.
        if (!player.f_19853_.m_5776_() && this.tileEntity != null) {
            if (this.tileEntity.isProcessing()) {
                // Cancel processing and return everything
                this.tileEntity.cancelProcessing();
            }

            // Return any items still in the altar
            this.tileEntity.returnDeckToPlayer(player);

            // Return output if any
            ItemStack output = this.tileEntity.getOutputInventory().m_8020_(0);
            if (!output.m_41619_()) {
                // If m_36356_ reports false, m_36176_ is called with the same stack; slot 0 is
                // emptied afterwards in both cases.
                if (!player.m_36356_(output)) {
                    player.m_36176_(output, false);
                }
                this.tileEntity.getOutputInventory().m_6836_(0, ItemStack.f_41583_);
            }

            // Clear state so player can re-insert deck when reopening
            this.tileEntity.clearState();
        }
    }
}
