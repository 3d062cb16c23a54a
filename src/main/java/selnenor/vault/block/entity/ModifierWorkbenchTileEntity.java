package selnenor.vault.block.entity;

import selnenor.vault.block.entity.base.FilteredInputInventoryTileEntity;
import selnenor.vault.config.gear.VaultGearWorkbenchConfig;
import selnenor.vault.container.ModifierWorkbenchContainer;
import selnenor.vault.gear.VaultGearState;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.util.nbt.NBTHelper;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.CapabilityItemHandler;

/**
 * One-slot workbench that only accepts identified vault gear that has a workbench config.
 */
public class ModifierWorkbenchTileEntity extends BlockEntity implements MenuProvider, FilteredInputInventoryTileEntity {
    /**
     * Slot changes are passed on to the block entity, so the block entity is notified as well as
     * the container.
     */
    private final SimpleContainer inventory = new SimpleContainer(1) {
        @Override
        public void m_6596_() {
            super.m_6596_();
            ModifierWorkbenchTileEntity.this.m_6596_();
        }

        @Override
        public boolean m_7013_(int slot, ItemStack stack) {
            // Empty stacks are rejected before the config lookup and gear read.
            if (stack.m_41619_()) {
                return false;
            }

            if (VaultGearWorkbenchConfig.getConfig(stack.m_41720_()).isEmpty()) {
                return false;
            }

            VaultGearData data = VaultGearData.read(stack);

            // Gear in any state other than IDENTIFIED is refused.
            return (data.getState() == VaultGearState.IDENTIFIED);
        }
    };

    public ModifierWorkbenchTileEntity(BlockPos pPos, BlockState pBlockState) {
        super(ModBlocks.MODIFIER_WORKBENCH_ENTITY, pPos, pBlockState);
    }

    @Override
    public boolean isInventorySideAccessible(@Nullable Direction direction) {
        // Every side, including a null side, is open to the filtered input.
        return true;
    }

    @Override
    public @Nonnull <T> LazyOptional<T> getCapability(@Nonnull Capability<T> cap, @Nullable Direction side) {
        if (cap == CapabilityItemHandler.ITEM_HANDLER_CAPABILITY) {
            // External item handlers go through the filtered input wrapper rather than the raw
            // container.
            return this.getFilteredInputCapability(side, this.inventory);
        }

        return super.getCapability(cap, side);
    }

    public SimpleContainer getInventory() {
        return this.inventory;
    }

    public boolean stillValid(Player pPlayer) {
        // Valid only while the level still holds this exact block entity at its position. Breaking
        // or replacing the block closes the menu.
        return this.f_58857_ != null && this.f_58857_.m_7702_(this.f_58858_) == this;
    }

    public Component m_5446_() {
        return this.m_58900_().m_60734_().m_49954_();
    }

    @Override
    public void m_142466_(CompoundTag pTag) {
        super.m_142466_(pTag);
        // 10 is the NBT compound tag type, so the list is read as compound entries.
        NBTHelper.deserializeSimpleContainer(this.inventory, pTag.m_128437_("inventory", 10));
    }

    @Override
    protected void m_183515_(CompoundTag pTag) {
        super.m_183515_(pTag);
        pTag.m_128365_("inventory", NBTHelper.serializeSimpleContainer(this.inventory));
    }

    @Nullable
    @Override
    public AbstractContainerMenu m_7208_(int pContainerId, Inventory pInventory, Player pPlayer) {
        // No menu can be opened before the block entity has a level.
        if (this.m_58904_() == null) {
            return null;
        }

        return new ModifierWorkbenchContainer(pContainerId, this.m_58904_(), this.m_58899_(), pInventory);
    }
}
