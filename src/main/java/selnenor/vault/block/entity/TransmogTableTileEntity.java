package selnenor.vault.block.entity;

import selnenor.vault.container.TransmogTableContainer;
import selnenor.vault.container.inventory.TransmogTableInventory;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.util.nbt.NBTHelper;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Holds the transmog table's gear and result slots and opens its menu. Any change to the slots
 * marks the block entity changed, so the gear left on the table is saved.
 */
public class TransmogTableTileEntity extends BlockEntity implements MenuProvider {
    private static final String INVENTORY = "inventory";

    private final TransmogTableInventory internalInventory = new TransmogTableInventory() {
        @Override
        public void m_6596_() {
            super.m_6596_();
            TransmogTableTileEntity.this.m_6596_();
        }
    };

    public TransmogTableTileEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.TRANSMOG_TABLE_TILE_ENTITY, pos, state);
    }

    public TransmogTableInventory getInternalInventory() {
        return this.internalInventory;
    }

    /** Still usable by a player within 8 blocks while this entity is the one at its position. */
    public boolean stillValid(Player player) {
        if (this.f_58857_ == null || this.f_58857_.m_7702_(this.f_58858_) != this) {
            return false;
        }
        return player.m_20275_(this.f_58858_.m_123341_() + 0.5D, this.f_58858_.m_123342_() + 0.5D,
                this.f_58858_.m_123343_() + 0.5D) <= 64.0D;
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // 10 is the compound tag type id
        NBTHelper.deserializeSimpleContainer(this.internalInventory, tag.m_128437_(INVENTORY, 10));
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128365_(INVENTORY, NBTHelper.serializeSimpleContainer(this.internalInventory));
    }

    @Override
    public Component m_5446_() {
        return this.m_58900_().m_60734_().m_49954_();
    }

    @Nullable
    @Override
    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        if (this.f_58857_ == null) {
            return null;
        }
        return new TransmogTableContainer(id, this.f_58857_, this.f_58858_, inventory);
    }
}
