/*
 * Runs a station with three separate stores: a four-slot filtered OverSizedInventory for
 * materials, a one-slot gear input and a one-slot output. Nothing can be inserted into the output
 * through m_7013_. Both small containers pass m_6596_ on to this block entity, so changes inside
 * them mark it for saving. The same keys ("gearInput", "output" and the inventory's) are used by
 * world save and load, by the InventoryRetainerTileEntity store and load methods, and by
 * addInventoryTooltip. moveStoredItemsTo sends the materials and the output to a player's stash.
 */
package selnenor.vault.block.entity;

import selnenor.vault.block.entity.base.InventoryRetainerTileEntity;
import selnenor.vault.container.oversized.OverSizedInventory;
import selnenor.vault.container.oversized.OverSizedItemStack;
import selnenor.vault.gear.VaultGearState;
import selnenor.vault.gear.data.GearDataCache;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.item.VaultGearItem;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModItems;
import selnenor.vault.stash.VaultStash;

import java.util.List;

import javax.annotation.Nonnull;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class VaultSealerTileEntity extends BlockEntity implements InventoryRetainerTileEntity, ArtisanGearHolder {
    /**
     * Slot filtering is delegated to canInsertInput.
     */
    private final OverSizedInventory inventory = new OverSizedInventory.FilteredInsert(4, this, this::canInsertInput);
    private final SimpleContainer gearInput = new SimpleContainer(1) {
        public void m_6596_() {
            super.m_6596_();
            VaultSealerTileEntity.this.m_6596_();
        }

        // Accepts a stack only if it is a VaultGearItem other than JEWEL, carries VaultGearData,
        // and its GearDataCache reports IDENTIFIED and modifiable.
        public boolean m_7013_(int index, ItemStack stack) {
            if (!(stack.m_41720_() instanceof VaultGearItem)) {
                return false;
            } else if (stack.m_41720_() == ModItems.JEWEL) {
                return false;
            } else {
                if (VaultGearData.hasData(stack)) {
                    GearDataCache cache = GearDataCache.of(stack);
                    return cache.getState() == VaultGearState.IDENTIFIED && cache.isModifiable();
                } else {
                    return false;
                }
            }
        }
    };
    private final SimpleContainer output = new SimpleContainer(1) {
        public void m_6596_() {
            super.m_6596_();
            VaultSealerTileEntity.this.m_6596_();
        }

        public boolean m_7013_(int index, ItemStack stack) {
            return false;
        }
    };

    public VaultSealerTileEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.SEALER_TILE_ENTITY, pos, state);
    }

    /** The block's name, shown as the sealer window's title. */
    public Component m_5446_() {
        return this.m_58900_().m_60734_().m_49954_();
    }

    public OverSizedInventory getInventory() {
        return this.inventory;
    }

    public SimpleContainer getOutput() {
        return this.output;
    }

    public SimpleContainer getGearInput() {
        return this.gearInput;
    }

    public boolean stillValid(Player player) {
        // Valid only while the level still holds this exact object at this position. The player
        // check is then left to the inventory.
        return this.f_58857_ != null && this.f_58857_.m_7702_(this.f_58858_) == this ? this.inventory.m_6542_(player)
                : false;
    }

    /**
     * Slots 0, 1 and 2 each take one material. Slot 3, any other index and empty stacks are always
     * refused.
     */
    public boolean canInsertInput(int slot, @Nonnull ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        } else if (slot == 0) {
            return stack.m_150930_(ModBlocks.VAULT_GOLD);
        } else if (slot == 1) {
            return stack.m_150930_(ModItems.VORPAL_FOCUS);
        } else if (slot == 2) {
            return stack.m_150930_(ModItems.PAINITE_GEM);
        } else {
            return false;
        }
    }

    /**
     * The gear input is not moved. The returned flag reflects only the materials moved, not the
     * output.
     */
    public boolean moveStoredItemsTo(ServerPlayer player) {
        boolean moved = VaultStash.moveStationContents(player, List.of(this.inventory));
        // Takes the stack out of output slot 0 with m_8016_.
        ItemStack finished = this.output.m_8016_(0);
        if (!finished.m_41619_()) {
            VaultStash.moveStationItems(player, List.of(finished));
        }

        if (moved || !finished.m_41619_()) {
            this.m_6596_();
        }

        return moved;
    }

    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        this.inventory.load(tag);
        // Single-slot stacks are read from the "gearInput" and "output" tags, while the materials
        // use the inventory's own load(tag).
        this.gearInput.m_6836_(0, ItemStack.m_41712_(tag.m_128469_("gearInput")));
        this.output.m_6836_(0, ItemStack.m_41712_(tag.m_128469_("output")));
    }

    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        this.inventory.save(tag);
        // Writes copies of the stacks. An empty slot still writes its serialized form under the
        // key.
        tag.m_128365_("gearInput", this.gearInput.m_8020_(0).m_41777_().serializeNBT());
        tag.m_128365_("output", this.output.m_8020_(0).m_41777_().serializeNBT());
    }

    public static InventoryRetainerTileEntity.ContentDisplayInfo addInventoryTooltip(ItemStack stack, CompoundTag tag) {
        // The preview lists the gear input first, if it is not empty, followed by the inventory
        // saved under "inventory". The output is not shown.
        return InventoryRetainerTileEntity.displayContentsOverSized(5, stacks -> {
            ItemStack gear = ItemStack.m_41712_(tag.m_128469_("gearInput"));
            if (!gear.m_41619_()) {
                stacks.add(OverSizedItemStack.of(gear));
            }

            stacks.addAll(OverSizedInventory.loadContents("inventory", tag));
        });
    }

    public void storeInventoryContents(CompoundTag tag) {
        // Uses the "inventory" key. addInventoryTooltip and loadInventoryContents read that same
        // key.
        this.inventory.save("inventory", tag);
        tag.m_128365_("gearInput", this.gearInput.m_8020_(0).m_41777_().serializeNBT());
        tag.m_128365_("output", this.output.m_8020_(0).m_41777_().serializeNBT());
    }

    public void loadInventoryContents(CompoundTag tag) {
        this.inventory.load("inventory", tag);
        this.gearInput.m_6836_(0, ItemStack.m_41712_(tag.m_128469_("gearInput")));
        this.output.m_6836_(0, ItemStack.m_41712_(tag.m_128469_("output")));
    }

    public void clearInventoryContents() {
        this.inventory.m_6211_();
        this.gearInput.m_6211_();
        this.output.m_6211_();
    }
}
