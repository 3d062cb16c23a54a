/*
 * Menu bound to the unboxing station block entity found at the given position. The constructor
 * looks that block entity up once and keeps it with its position; the menu adds no slots, answers
 * every transfer request with the same empty stack, and leaves its still-valid check to the block
 * entity.
 */
package selnenor.vault.container;

import selnenor.vault.block.entity.UnboxingStationTileEntity;
import selnenor.vault.container.spi.AbstractElementContainer;
import selnenor.vault.init.ModContainers;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class UnboxingStationContainer extends AbstractElementContainer {

    private final UnboxingStationTileEntity tileEntity;

    private final BlockPos tilePos;

    public UnboxingStationContainer(int windowId, Level world, BlockPos pos, Inventory playerInventory) {
        super(ModContainers.UNBOXING_STATION_CONTAINER, windowId, playerInventory.f_35978_);

        this.tilePos = pos;

        // Any other block entity, or none, leaves tileEntity null, so callers of getTileEntity
        // must handle null.
        BlockEntity tile = world.m_7702_(this.tilePos);
        if (tile instanceof UnboxingStationTileEntity) {
            this.tileEntity = (UnboxingStationTileEntity) tile;
        } else {
            this.tileEntity = null;
        }
    }

    public BlockPos getTilePos() {
        return this.tilePos;
    }

    public UnboxingStationTileEntity getTileEntity() {
        return this.tileEntity;
    }

    @Override
    public ItemStack m_7648_(Player playerIn, int index) {
        // Unboxing station has no inventory slots for player to interact with
        return ItemStack.f_41583_;
    }

    @Override
    public boolean m_6875_(Player player) {
        // A missing block entity makes the menu invalid at once and keeps the next call from
        // dereferencing null.
        if (this.tileEntity == null) return false;
        return this.tileEntity.stillValid(player);
    }
}
