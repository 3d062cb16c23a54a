/*
 * Builds a crate menu with the crate container's slots first, then the 27 main-inventory slots,
 * then the 9 hotbar slots. The crate slots take indices 0 to crateSize-1 and the player slots
 * follow, and the shift-click routing relies on that split. When the menu is built from the block
 * entity alone, the crate container is the block entity's personal container for that player.
 * Whether the menu is still valid is left to the block entity.
 */
package selnenor.vault.container.inventory;

import selnenor.vault.block.entity.RoyaleLootBlockEntity;
import selnenor.vault.container.slot.TabSlot;
import selnenor.vault.container.spi.AbstractElementContainer;
import selnenor.vault.init.ModContainers;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

public class RoyaleLootCrateContainer extends AbstractElementContainer {

    private final RoyaleLootBlockEntity crateEntity;
    private final Container crateInventory;

    public RoyaleLootCrateContainer(int id, Inventory playerInventory, Container inventory, RoyaleLootBlockEntity crateEntity) {
        super(ModContainers.ROYALE_LOOT_CRATE, id, playerInventory.f_35978_);
        this.crateEntity = crateEntity;
        this.crateInventory = inventory;
        int startX = 8;

        // Crate slots form one row at y 18, and slot i sits at x = 8 + 18i, so slot 3 is at x 62.
        for (int i = 0; i < this.crateInventory.m_6643_(); i++)
            this.m_38897_(new TabSlot(this.crateInventory, i, startX + (i * 18), 18));

        // Player indices 9 to 35 are the main inventory. For example, row 1, column 2 maps to
        // index 20 at (44, 69).
        for (int row = 0; row < 3; ++row)
            for (int col = 0; col < 9; ++col)
                this.m_38897_(new TabSlot(playerInventory, col + (row * 9) + 9, 8 + (col * 18), 51 + (row * 18)));

        // Hotbar indices 0 to 8 sit on y 109, below the main inventory.
        for (int col = 0; col < 9; ++col)
            this.m_38897_(new TabSlot(playerInventory, col, 8 + (col * 18), 109));
    }

    public Container getCrateInventory() {
        return this.crateInventory;
    }

    public RoyaleLootBlockEntity getCrateEntity() {
        return this.crateEntity;
    }

    public RoyaleLootCrateContainer(int id, Inventory playerInventory, RoyaleLootBlockEntity crateEntity) {
        this(id, playerInventory, crateEntity.getPersonalContainer(playerInventory.f_35978_), crateEntity);
    }

    @Override
    @NotNull
    public ItemStack m_7648_(@NotNull Player playerEntity, int id) {
        ItemStack empty = ItemStack.f_41583_;
        Slot slot = this.f_38839_.get(id);

        if (slot.m_6657_()) {
            ItemStack stackInSlot = slot.m_7993_();
            empty = stackInSlot.m_41777_();
            int crateSize = this.crateInventory.m_6643_();

            // With crateSize 5, clicking slot 2 moves into the player range 5 up to the slot
            // count, searched with the last argument true. Clicking slot 10 moves into the crate
            // range 0 to 5, searched with the last argument false.
            if (id < crateSize) {
                if(!this.m_38903_(stackInSlot, crateSize, this.f_38839_.size(), true))
                    return ItemStack.f_41583_;
            } else if(!this.m_38903_(stackInSlot, 0, crateSize, false))
                return ItemStack.f_41583_;

            // The move shrinks stackInSlot in place. An emptied slot is cleared, and otherwise the
            // slot is marked changed.
            if (stackInSlot.m_41619_())
                slot.m_5852_(ItemStack.f_41583_);
            else
                slot.m_6654_();
        }
        return empty;
    }

    @Override
    public boolean m_6875_(Player player) {
        return crateEntity.m_6542_(player);
    }
}
