/*
 * Base for forge crafting stations. A subclass supplies the slot count, the recipe types and the
 * menu. Inputs live in an OverSizedInventory that filters inserts through canInsertRecipeInput;
 * the result container forwards its change marks to the tile. The inputs, not the result, are
 * exposed to pipes through the insertion-only capability. World saves use the inventory's unkeyed
 * save and load, while the item copy uses INVENTORY_KEY. Both write the result under RESULT_KEY.
 */
package selnenor.vault.block.entity.base;

import selnenor.vault.config.recipe.ForgeRecipeType;
import selnenor.vault.container.oversized.OverSizedInventory;
import selnenor.vault.container.oversized.OverSizedItemStack;

import java.util.ArrayList;
import java.util.List;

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
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.CapabilityItemHandler;

/**
 * A crafting station for forge recipes of the given types: an oversized input inventory, a result
 * slot, and a menu each station builds. The inputs travel with the block item.
 */
public abstract class ForgeRecipeTileEntity extends BlockEntity implements MenuProvider, InventoryRetainerTileEntity, FilteredInputInventoryTileEntity {
    /**
     * Used only for the item copy and its tooltip; world saves call the inventory's unkeyed save
     * and load.
     */
    private static final String INVENTORY_KEY = "inventory";
    private static final String RESULT_KEY = "result";

    private final OverSizedInventory inventory;
    /**
     * Chaining to the tile's m_6596_ means a change in the result slot also marks the tile for
     * saving.
     */
    private final ResultContainer resultContainer = new ResultContainer() {
        @Override
        public void m_6596_() {
            super.m_6596_();
            ForgeRecipeTileEntity.this.m_6596_();
        }
    };
    private final List<ForgeRecipeType> supportedRecipeTypes;

    protected ForgeRecipeTileEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int inputSlots, ForgeRecipeType... supportedRecipeTypes) {
        super(type, pos, state);
        // The insert filter is this tile's canInsertRecipeInput, so subclasses restrict inputs by
        // overriding that one method.
        this.inventory = new OverSizedInventory.FilteredInsert(inputSlots, this, this::canInsertRecipeInput);
        // List.of keeps an unmodifiable list and throws on a null type.
        this.supportedRecipeTypes = List.of(supportedRecipeTypes);
    }

    protected abstract AbstractContainerMenu createMenu(int windowId, Inventory playerInventory);

    /** Whether pipes or the menu may put the stack into the input slot. */
    protected boolean canInsertRecipeInput(int slot, @Nonnull ItemStack input) {
        return true;
    }

    public OverSizedInventory getInventory() {
        return this.inventory;
    }

    public ResultContainer getResultContainer() {
        return this.resultContainer;
    }

    public List<ForgeRecipeType> getSupportedRecipeTypes() {
        return this.supportedRecipeTypes;
    }

    /** The inventories whose contents move to the player's stash when the menu opens. */
    public List<OverSizedInventory> getStoredInputInventories() {
        return List.of(this.inventory);
    }

    public boolean stillValid(Player player) {
        return OverSizedInventory.stillValidTile().test(this, player);
    }

    /** Empties the inputs and the result and hands back every stack they held. */
    public List<ItemStack> takeAllContents() {
        List<ItemStack> contents = new ArrayList<>();
        // Oversized stacks are split into normal-sized stacks. The result is copied so the
        // returned list is not affected when the container is cleared below.
        for (OverSizedItemStack stack : this.inventory.getOverSizedContents()) {
            contents.addAll(stack.splitByStackSize());
        }
        ItemStack result = this.resultContainer.m_8020_(0);
        if (!result.m_41619_()) {
            contents.add(result.m_41777_());
        }
        // Clearing happens only after every stack has been collected; marking the tile changed
        // makes the empty state get saved.
        this.inventory.m_6211_();
        this.resultContainer.m_6211_();
        this.m_6596_();
        return contents;
    }

    @Override
    public Component m_5446_() {
        // The title is the block's own translated name.
        return new TranslatableComponent(this.m_58900_().m_60734_().m_7705_());
    }

    @Nullable
    @Override
    public AbstractContainerMenu m_7208_(int windowId, Inventory playerInventory, Player player) {
        // The menu is built from the window id and the player's inventory.
        return this.createMenu(windowId, playerInventory);
    }

    @Override
    public boolean isInventorySideAccessible(@Nullable Direction side) {
        // Every side, including null, may insert.
        return true;
    }

    @Override
    @Nonnull
    public <T> LazyOptional<T> getCapability(@Nonnull Capability<T> cap, @Nullable Direction side) {
        if (cap == CapabilityItemHandler.ITEM_HANDLER_CAPABILITY) {
            // Only the input inventory is offered, so pipes never reach the result slot.
            return this.getFilteredInputCapability(side, this.inventory);
        }
        return super.getCapability(cap, side);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        this.inventory.load(tag);
        // A missing result tag reads as an empty compound and gives an empty result slot.
        this.resultContainer.m_6836_(0, ItemStack.m_41712_(tag.m_128469_(RESULT_KEY)));
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        this.inventory.save(tag);
        tag.m_128365_(RESULT_KEY, this.resultContainer.m_8020_(0).m_41739_(new CompoundTag()));
    }

    @Override
    public void storeInventoryContents(CompoundTag tag) {
        // Written under INVENTORY_KEY, separate from the unkeyed world save, so
        // loadInventoryContents must read the same key.
        this.inventory.save(INVENTORY_KEY, tag);
        tag.m_128365_(RESULT_KEY, this.resultContainer.m_8020_(0).m_41739_(new CompoundTag()));
    }

    @Override
    public void loadInventoryContents(CompoundTag tag) {
        this.inventory.load(INVENTORY_KEY, tag);
        this.resultContainer.m_6836_(0, ItemStack.m_41712_(tag.m_128469_(RESULT_KEY)));
    }

    @Override
    public void clearInventoryContents() {
        this.inventory.m_6211_();
        this.resultContainer.m_6211_();
    }

    /**
     * Builds tooltip lines from the item's stored tag alone: the result first, then the inputs,
     * with at most five lines shown.
     */
    public static InventoryRetainerTileEntity.ContentDisplayInfo addInventoryTooltip(ItemStack stack, CompoundTag tag) {
        return InventoryRetainerTileEntity.displayContentsOverSized(5, stacks -> {
            ItemStack result = ItemStack.m_41712_(tag.m_128469_(RESULT_KEY));
            if (!result.m_41619_()) {
                stacks.add(OverSizedItemStack.of(result));
            }
            stacks.addAll(OverSizedInventory.loadContents(INVENTORY_KEY, tag));
        });
    }
}
