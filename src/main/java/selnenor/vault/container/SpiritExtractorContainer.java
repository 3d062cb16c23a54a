/*
 * Gives the spirit extractor its menu without slots. The menu keeps only the block position and
 * looks up the block entity in the player's level each time it is asked, so a removed block yields
 * null. The menu stays open while that lookup succeeds and the player is within 8 blocks of the
 * block's centre.
 */
package selnenor.vault.container;

import selnenor.vault.block.entity.SpiritExtractorTileEntity;
import selnenor.vault.container.spi.AbstractElementContainer;
import selnenor.vault.init.ModContainers;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The spirit extractor's menu: it shows what the stored spirit carries; the screen asks the server
 * to recover the items (SpiritExtractorMessage). It holds no slots.
 */
public class SpiritExtractorContainer extends AbstractElementContainer {
    private final BlockPos tilePos;

    public SpiritExtractorContainer(int windowId, Inventory inventory, BlockPos pos) {
        super(ModContainers.SPIRIT_EXTRACTOR_CONTAINER, windowId, inventory.f_35978_);
        this.tilePos = pos;
    }

    public BlockPos getTilePos() {
        return this.tilePos;
    }

    @Nullable
    public SpiritExtractorTileEntity getTile() {
        // Null when the menu has no player or when the block entity at the position is missing or
        // of another type.
        return this.player != null && this.player.f_19853_.m_7702_(this.tilePos) instanceof SpiritExtractorTileEntity tile ? tile : null;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        return ItemStack.f_41583_;
    }

    @Override
    public boolean m_6875_(Player player) {
        // 64 is the square of 8, so the check is a reach of 8 blocks measured to the block's
        // centre.
        return this.getTile() != null && player.m_20275_(this.tilePos.m_123341_() + 0.5D, this.tilePos.m_123342_() + 0.5D, this.tilePos.m_123343_() + 0.5D) <= 64.0D;
    }
}
