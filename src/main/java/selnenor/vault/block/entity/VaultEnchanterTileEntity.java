/*
 * Backs the vault enchanter block with two one-slot stores, a SimpleContainer for items and an
 * OverSizedInventory for emeralds. It writes both to the block's compound tag and reads both back
 * from it. It also builds a VaultEnchanterContainer menu for the player who opens it.
 */
package selnenor.vault.block.entity;

import selnenor.vault.block.entity.base.BookAnimatingTileEntity;
import selnenor.vault.container.VaultEnchanterContainer;
import selnenor.vault.container.oversized.OverSizedInventory;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.util.nbt.NBTHelper;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.state.BlockState;

public class VaultEnchanterTileEntity extends BookAnimatingTileEntity implements MenuProvider {

    /**
     * Each change to the single slot also calls the block entity's own m_6596_, so edits made
     * through this container reach the owner.
     */
    private final SimpleContainer inventory = new SimpleContainer(1) {
        @Override
        public void m_6596_() {
            super.m_6596_();
            VaultEnchanterTileEntity.this.m_6596_();
        }
    };
    private final OverSizedInventory emeraldInventory = new OverSizedInventory(1, this);

    public VaultEnchanterTileEntity(BlockPos blockPos, BlockState blockState) {
        super(ModBlocks.VAULT_ENCHANTER_TILE_ENTITY, blockPos, blockState);
    }

    public SimpleContainer getInventory() {
        return inventory;
    }

    public OverSizedInventory getEmeraldInventory() {
        return emeraldInventory;
    }

    /**
     * True only while a level exists and the block entity at this position is still this exact
     * instance, so a removed or replaced block fails the identity check.
     */
    public boolean stillValid(Player player) {
        return this.f_58857_ != null && this.f_58857_.m_7702_(this.f_58858_) == this;
    }

    public Component m_5446_() {
        return this.m_58900_().m_60734_().m_49954_();
    }

    @Override
    public void m_142466_(CompoundTag compound) {
        super.m_142466_(compound);
        // 10 = compound tag type
        NBTHelper.deserializeSimpleContainer(this.inventory, compound.m_128437_("inventory", 10));
        this.emeraldInventory.load(compound);
    }

    @Override
    protected void m_183515_(CompoundTag compound) {
        super.m_183515_(compound);
        // Both inventories write into one compound: the item slot under "inventory", the emerald
        // store under keys it picks itself, which its load must read back.
        compound.m_128365_("inventory", NBTHelper.serializeSimpleContainer(this.inventory));
        this.emeraldInventory.save(compound);
    }

    @Nullable
    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        // Without a level no menu is built, and the caller gets null.
        if (this.m_58904_() == null) return null;
        return new VaultEnchanterContainer(id, this.m_58904_(), this.m_58899_(), inventory);
    }
}
