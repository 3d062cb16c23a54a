package selnenor.vault.container;

import selnenor.vault.block.entity.ImbuementAltarTileEntity;
import selnenor.vault.container.slot.TabSlot;
import selnenor.vault.container.spi.AbstractElementContainer;
import selnenor.vault.init.ModContainers;

import java.util.UUID;

import lombok.Generated;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class ImbuementAltarContainer extends AbstractElementContainer {
    private final ImbuementAltarTileEntity tileEntity;
    private final BlockPos tilePos;
    private final UUID playerId;
    private TabSlot gearSlot;

    public ImbuementAltarContainer(int id, Level world, BlockPos pos, Inventory playerInventory) {
        super(ModContainers.IMBUEMENT_ALTAR_CONTAINER, id, playerInventory.f_35978_);
        this.tilePos = pos;
        this.playerId = playerInventory.f_35978_.m_142081_();
        BlockEntity tile = world.m_7702_(this.tilePos);
        if (tile instanceof ImbuementAltarTileEntity) {
            this.tileEntity = (ImbuementAltarTileEntity) tile;
            this.initSlots(playerInventory);
        } else {
            this.tileEntity = null;
        }
    }

    private void initSlots(Inventory playerInventory) {
        int startX = 8;
        int startY = 103;

        for (int row = 0; row < 3; ++row) {
            for (int column = 0; column < 9; ++column) {
                this.m_38897_(new TabSlot(playerInventory, column + row * 9 + 9, startX + column * 18, startY + row * 18));
            }
        }

        for (int slot = 0; slot < 9; ++slot) {
            this.m_38897_(new TabSlot(playerInventory, slot, startX + slot * 18, startY + 58));
        }

        if (this.tileEntity == null) {
            return;
        }

        Container tileInventory = this.tileEntity.getInventory(this.playerId);

        this.m_38897_(this.gearSlot = new TabSlot(tileInventory, 0, 79, 40) {
            public boolean m_5857_(ItemStack stack) {
                return ImbuementAltarContainer.this.tileEntity.canAccept(ImbuementAltarContainer.this.playerId, stack);
            }
        });
        this.gearSlot.setActive(true);
    }

    public void refreshGearSlotState() {
        if (this.tileEntity == null) {
            return;
        }

        boolean shouldHide = this.tileEntity.getOutcome(this.playerId) != ImbuementAltarTileEntity.ImbuementOutcome.NONE
            || this.tileEntity.getState(this.playerId) != ImbuementAltarTileEntity.ImbuementState.READY;

        this.gearSlot.setActive(!shouldHide);
    }

    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        if (this.tileEntity != null) {
            this.tileEntity.onContainerClosed(player.m_142081_());
        }
    }

    public ItemStack m_7648_(Player player, int idx) {
        ItemStack itemstack = ItemStack.f_41583_;
        Slot slot = this.f_38839_.get(idx);
        if (slot.m_6657_()) {
            ItemStack slotStackSnapshot = slot.m_7993_();
            itemstack = slotStackSnapshot.m_41777_();
            // from inventory to altar input
            if (idx >= 0 && idx < 36 && this.m_38903_(slotStackSnapshot, 36, 36 + 1, false)) {
                return itemstack;
            }

            if (idx >= 0 && idx < 27) {
                // main inventory to hotbar
                if (!this.m_38903_(slotStackSnapshot, 27, 36, false)) {
                    return ItemStack.f_41583_;
                }
            } else if (idx >= 27 && idx < 36) {
                // hotbar to main inventory
                if (!this.m_38903_(slotStackSnapshot, 0, 27, false)) {
                    return ItemStack.f_41583_;
                }
            } else if (!this.m_38903_(slotStackSnapshot, 0, 36, false)) {
                return ItemStack.f_41583_;
            }

            if (slotStackSnapshot.m_41613_() == 0) {
                slot.m_5852_(ItemStack.f_41583_);
            } else {
                slot.m_6654_();
            }

            if (slotStackSnapshot.m_41613_() == itemstack.m_41613_()) {
                return ItemStack.f_41583_;
            }

            slot.m_142406_(player, slotStackSnapshot);
        }

        return itemstack;
    }

    public boolean m_6875_(Player player) {
        if (this.tileEntity == null) {
            return false;
        }
        // Ensure the block still exists and this container corresponds to it
        return this.tileEntity.m_58904_() != null
                && this.tileEntity.m_58904_().m_7702_(this.tilePos) == this.tileEntity;
    }

    public ItemStack getGearSlot() {
        return this.gearSlot.m_7993_();
    }

    public TabSlot getGearSlotSlot() {
        return this.gearSlot;
    }

    @Generated
    public ImbuementAltarTileEntity getTileEntity() {
        return this.tileEntity;
    }

    @Generated
    public BlockPos getTilePos() {
        return this.tilePos;
    }

    @Generated
    public UUID getPlayerId() {
        return this.playerId;
    }
}
