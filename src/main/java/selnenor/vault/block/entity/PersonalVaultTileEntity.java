/*
 * A personal vault builder block entity with two oversized input slots and one result slot. Only
 * vault crystals or echo gems may be inserted into the inputs. The inputs are offered through a
 * menu and through the item handler capability, except on sides where the Refined Storage
 * integration blocks importing. Both parts are saved in the block tag. They can also be copied
 * into and restored from an item tag under the "inventory" and "result" keys, which the tooltip
 * reads too.
 */
package selnenor.vault.block.entity;

import selnenor.vault.block.entity.base.FilteredInputInventoryTileEntity;
import selnenor.vault.block.entity.base.InventoryRetainerTileEntity;
import selnenor.vault.container.PersonalVaultContainer;
import selnenor.vault.container.oversized.OverSizedInventory;
import selnenor.vault.container.oversized.OverSizedItemStack;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModItems;
import selnenor.vault.integration.IntegrationRefinedStorage;
import selnenor.vault.item.crystal.VaultCrystalItem;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.CapabilityItemHandler;

public class PersonalVaultTileEntity extends BlockEntity implements MenuProvider, InventoryRetainerTileEntity, FilteredInputInventoryTileEntity {
    private final OverSizedInventory craftingInventory;
    /**
     * Changes to the result slot also mark the block entity changed, so it gets saved.
     */
    private final ResultContainer output = new ResultContainer() {
        @Override
        public void m_6596_() {
            super.m_6596_();
            PersonalVaultTileEntity.this.m_6596_();
        }
    };

    public PersonalVaultTileEntity(BlockPos pPos, BlockState pBlockState) {
        super(ModBlocks.PERSONAL_VAULT_ENTITY, pPos, pBlockState);
        // Two oversized slots whose inserts pass through canInsertRecipeInput.
        this.craftingInventory = new OverSizedInventory.FilteredInsert(2, this, this::canInsertRecipeInput);
    }

    public Component m_5446_() {
        return new TranslatableComponent("screen.the_vault.personal_vault_builder");
    }

    public AbstractContainerMenu m_7208_(int id, Inventory inv, Player player) {
        return new PersonalVaultContainer(id, player, this.m_58899_());
    }

    public OverSizedInventory getInventory() {
        return this.craftingInventory;
    }

    /**
     * Insert filter: empty stacks are refused, and only vault crystal items or echo gems are
     * accepted.
     */
    protected boolean canInsertRecipeInput(int slot, @Nonnull ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        return stack.m_41720_() instanceof VaultCrystalItem || stack.m_150930_(ModItems.ECHO_GEM);
    }

    @Override
    public @Nonnull <T> LazyOptional<T> getCapability(@Nonnull Capability<T> cap, @Nullable Direction side) {
        // The Refined Storage integration may block capability access from this side.
        if(IntegrationRefinedStorage.shouldPreventImportingCapability(this.m_58904_(), this.m_58899_(), side)) {
            // Falls back to the default lookup, so this block's own item handler is not offered on
            // a blocked side.
            return super.getCapability(cap, side);
        }

        if (cap == CapabilityItemHandler.ITEM_HANDLER_CAPABILITY) {
            // cast() adapts the filtered handler to the caller's capability type.
            return getFilteredInputCapability(side, this.craftingInventory).cast();
        }
        return super.getCapability(cap, side);
    }

    public ResultContainer getResultContainer() {
        return this.output;
    }

    @Override
    public boolean isInventorySideAccessible(@Nullable Direction direction) {
        return true;
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // The block tag keeps the inputs unkeyed, unlike the "inventory" key used by the item-tag
        // methods below; the result lives under "result" in both.
        this.getInventory().load(tag);
        this.getResultContainer().m_6836_(0, ItemStack.m_41712_(tag.m_128469_("result")));
    }

    @Override
    protected void m_183515_(final CompoundTag pTag) {
        super.m_183515_(pTag);
        // save and load must use the same layout, or the inputs are lost on reload.
        this.getInventory().save(pTag);
        pTag.m_128365_("result", this.getResultContainer().m_8020_(0).serializeNBT());
    }

    public static ContentDisplayInfo addInventoryTooltip(ItemStack stack, CompoundTag tag) {
        // The tooltip lists the result first, then the inputs, reading the same keys that
        // storeInventoryContents writes.
        return InventoryRetainerTileEntity.displayContentsOverSized(5, stacks -> {
            ItemStack result = ItemStack.m_41712_(tag.m_128469_("result"));
            if(!result.m_41619_()) {
                stacks.add(OverSizedItemStack.of(result));
            }
            stacks.addAll(OverSizedInventory.loadContents("inventory", tag));
        });
    }

    @Override
    public void storeInventoryContents(CompoundTag tag) {
        this.getInventory().save("inventory", tag);
        // A copy of the result stack is serialized into the item tag.
        tag.m_128365_("result", this.getResultContainer().m_8020_(0).m_41777_().serializeNBT());
    }

    @Override
    public void loadInventoryContents(CompoundTag tag) {
        this.getInventory().load("inventory", tag);
        this.getResultContainer().m_6836_(0, ItemStack.m_41712_(tag.m_128469_("result")));
    }

    @Override
    public void clearInventoryContents() {
        // Empties both the inputs and the result slot.
        this.getInventory().m_6211_();
        this.getResultContainer().m_6211_();
    }

    public boolean craftingInventoryStillValid(Player player) {
        // Valid only while the level still holds this exact entity at its position, and only if
        // the input inventory also accepts the player.
        if (this.m_58904_() != null && this.m_58904_().m_7702_(this.m_58899_()) == this) {
            return this.getInventory().m_6542_(player);
        }
        return false;
    }
}
