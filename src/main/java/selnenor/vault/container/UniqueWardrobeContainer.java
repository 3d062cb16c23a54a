/*
 * Menu for the unique wardrobe block entity that holds only the player's 27 main-inventory and 9
 * hotbar slots, placed below a grid area whose height can follow the client screen. Slots are
 * added only when the block entity at the position has the expected type; otherwise the menu has
 * no slots and reports itself invalid.
 */
package selnenor.vault.container;

import selnenor.vault.block.entity.UniqueWardrobeTileEntity;
import selnenor.vault.container.slot.TabSlot;
import selnenor.vault.container.spi.AbstractElementContainer;
import selnenor.vault.init.ModContainers;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.fml.loading.FMLEnvironment;

public class UniqueWardrobeContainer extends AbstractElementContainer {
    private final UniqueWardrobeTileEntity tileEntity;
    private final BlockPos tilePos;
    /**
     * Supplied by the caller and only stored and exposed through isOwner; the menu itself does not
     * act on it.
     */
    private final boolean isOwner;

    /**
     * Layout sizes in GUI pixels: header, one grid cell, spare margin, and the space kept for the
     * player inventory and hotbar.
     */
    private static final int HEADER_HEIGHT = 18;
    private static final int CELL_SIZE = 48;
    private static final int PADDING = 40;
    private static final int INVENTORY_SECTION_HEIGHT = 116;

    public UniqueWardrobeContainer(int windowId, Level world, BlockPos pos, Inventory playerInventory, boolean isOwner) {
        super(ModContainers.UNIQUE_WARDROBE_CONTAINER, windowId, playerInventory.f_35978_);

        this.tilePos = pos;
        this.isOwner = isOwner;
        BlockEntity tile = world.m_7702_(this.tilePos);
        if (tile instanceof UniqueWardrobeTileEntity) {
            this.tileEntity = (UniqueWardrobeTileEntity) tile;
            initSlots(playerInventory);
        } else {
            this.tileEntity = null;
        }
    }

    /**
     * Fallback: a three-cell grid of 144 gives 18 + 144 + 24 = 186. With a client screen height of
     * 300, available = 300 - 18 - 116 - 40 = 126, so the start is 168; at 200 the available 26 is
     * raised to one cell, 48, giving 90.
     */
    private static int computeInventoryStartY() {
        int gridHeight = CELL_SIZE * 3; // 144 fallback
        // try to query actual GUI height from client; guard for server
        if (FMLEnvironment.dist.isClient()) {
            try {
                int scaledScreenHeight = Minecraft.m_91087_().m_91268_().m_85446_();
                int availableSpace = scaledScreenHeight - HEADER_HEIGHT - INVENTORY_SECTION_HEIGHT - PADDING;
                gridHeight = Math.max(CELL_SIZE * 1, availableSpace);
            } catch (Throwable ignored) {
                // keep fallback on server or if Minecraft not initialized
            }
        }

        return HEADER_HEIGHT + gridHeight + 24;
    }

    private void initSlots(Inventory playerInventory) {
        // Add player inventory slots (based on rendered GUI coordinates)
        int inventoryStartY = computeInventoryStartY();
        // The three rows start at +0, +18 and +36, so the hotbar sits 28 pixels below the last
        // row.
        int hotbarY = inventoryStartY + 64; // hotbar under main inventory

        // Player inventory: matches screen rendering at computed inventoryStartY
        for(int i = 0; i < 3; ++i) {
            for(int j = 0; j < 9; ++j) {
                // Inventory indices 9 to 35 fill the rows left to right, top to bottom, 18 pixels
                // apart from x = 8.
                this.m_38897_(new TabSlot(playerInventory, j + i * 9 + 9, 8 + j * 18, inventoryStartY + i * 18));
            }
        }

        for(int k = 0; k < 9; ++k) {
            this.m_38897_(new TabSlot(playerInventory, k, 8 + k * 18, hotbarY));
        }
    }

    public boolean isOwner() {
        return this.isOwner;
    }

    public BlockPos getTilePos() {
        return this.tilePos;
    }

    public UniqueWardrobeTileEntity getTileEntity() {
        return this.tileEntity;
    }

    @Override
    public ItemStack m_7648_(Player playerIn, int index) {
        return ItemStack.f_41583_;
    }

    @Override
    public boolean m_6875_(Player player) {
        // Without a block entity the menu is invalid, which also keeps the next call from
        // dereferencing null.
        if (this.tileEntity == null) return false;
        return this.tileEntity.stillValid(player);
    }
}
