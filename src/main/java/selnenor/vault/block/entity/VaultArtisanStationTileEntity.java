/*
 * Keeps a station's one gear slot and its seventeen legacy material slots, and saves them with the
 * block and with the dropped item. The gear slot accepts only identified, modifiable vault gear
 * that carries gear data, and any change in that slot marks the station changed so it is saved.
 * The legacy slots refuse every insert, so they can only empty: moveStoredItemsTo sends their
 * contents to the stash and transferVorpalFocusToPlayer hands out vorpal foci. The menu the
 * station opens starts on the modify tab.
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

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.items.ItemHandlerHelper;
import selnenor.vault.container.ArtisanTab;
import selnenor.vault.container.VaultArtisanStationContainer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Station with a four-slot material inventory, one gear input slot and one output slot.
 */
/**
 * The artisan station. Gear modification runs in its menu, on the gear put in its one gear slot.
 * Its 17 legacy material slots (plating, bronze and foci) only drain: opening the station moves
 * them to the player's stash, and vorpal foci go back to the player.
 */
public class VaultArtisanStationTileEntity extends BlockEntity implements MenuProvider, InventoryRetainerTileEntity, ArtisanGearHolder {
    private static final int LEGACY_SLOTS = 17;

    /**
     * The insert filter returns false for every slot and stack, so nothing can be put into these
     * slots; they hold only what a load put into them.
     */
    private final OverSizedInventory inventory = new OverSizedInventory.FilteredInsert(LEGACY_SLOTS, this, (slot, stack) -> false);
    private final SimpleContainer gearInput = new SimpleContainer(1) {
        @Override
        public void m_6596_() {
            super.m_6596_();
            // Passes the slot's change on to the block entity, so a gear put in or taken out is
            // written on the next save.
            VaultArtisanStationTileEntity.this.m_6596_();
        }

        @Override
        public boolean m_7013_(int index, ItemStack stack) {
            // Jewels are vault gear items too but are turned away here, as is any gear without
            // gear data, before its cache is read.
            if (!(stack.m_41720_() instanceof VaultGearItem) || stack.m_41720_() == ModItems.JEWEL || !VaultGearData.hasData(stack)) {
                return false;
            }
            GearDataCache cache = GearDataCache.of(stack);
            // Only gear that its cache reports as identified and modifiable may go in, so
            // unidentified gear is refused.
            return cache.getState() == VaultGearState.IDENTIFIED && cache.isModifiable();
        }
    };

    public VaultArtisanStationTileEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.VAULT_ARTISAN_STATION_ENTITY, pos, state);
    }

    @Override
    public SimpleContainer getGearInput() {
        return this.gearInput;
    }

    public OverSizedInventory getInventory() {
        return this.inventory;
    }

    @Override
    public boolean stillValid(Player player) {
        // Valid only while a level is set, this same entity still sits at its position, and the
        // legacy inventory's own check for the player passes.
        return this.f_58857_ != null && this.f_58857_.m_7702_(this.f_58858_) == this && this.inventory.m_6542_(player);
    }

    /** Moves the legacy materials into the player's stash; true when anything moved. */
    public boolean moveStoredItemsTo(ServerPlayer player) {
        // The station is marked changed only when the stash took something, so an empty station is
        // not saved again for nothing.
        boolean moved = VaultStash.moveStationContents(player, List.of(this.inventory));
        if (moved) {
            this.m_6596_();
        }
        return moved;
    }

    /** Hands any vorpal foci still in the legacy slots to the player. */
    public void transferVorpalFocusToPlayer(ServerPlayer player) {
        boolean changed = false;
        for (int slot = 0; slot < this.inventory.m_6643_(); slot++) {
            OverSizedItemStack stored = this.inventory.getOverSizedStack(slot);
            if (!stored.isEmpty() && stored.stack().m_150930_(ModItems.VORPAL_FOCUS)) {
                // An oversized count is handed out as ordinary stacks, each given through the
                // Forge helper, which drops at the player whatever the inventory cannot hold.
                for (ItemStack split : stored.splitByStackSize()) {
                    ItemHandlerHelper.giveItemToPlayer(player, split);
                }
                // The whole slot is emptied after the handout, since every split stack has been
                // given.
                this.inventory.setOverSizedStack(slot, OverSizedItemStack.EMPTY);
                changed = true;
            }
        }
        if (changed) {
            this.m_6596_();
        }
    }

    @Override
    public Component m_5446_() {
        return this.m_58900_().m_60734_().m_49954_();
    }

    @Override
    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return new VaultArtisanStationContainer(id, this.f_58857_, this.f_58858_, inventory, false, ArtisanTab.MODIFY);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        this.inventory.load(tag);
        // Reads the gear from "gearInput"; a missing compound yields an empty stack, which clears
        // the slot.
        this.gearInput.m_6836_(0, ItemStack.m_41712_(tag.m_128469_("gearInput")));
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        this.inventory.save(tag);
        // A copy of the slot's stack is what gets serialized under "gearInput".
        tag.m_128365_("gearInput", this.gearInput.m_8020_(0).m_41777_().serializeNBT());
    }

    public static InventoryRetainerTileEntity.ContentDisplayInfo addInventoryTooltip(ItemStack stack, CompoundTag tag) {
        return InventoryRetainerTileEntity.displayContentsOverSized(5, stacks -> {
            ItemStack gear = ItemStack.m_41712_(tag.m_128469_("gearInput"));
            if (!gear.m_41619_()) {
                // The gear, when present, is listed before the legacy contents read from the
                // "inventory" key.
                stacks.add(OverSizedItemStack.of(gear));
            }
            stacks.addAll(OverSizedInventory.loadContents("inventory", tag));
        });
    }

    @Override
    public void storeInventoryContents(CompoundTag tag) {
        // Uses the same "inventory" and "gearInput" keys that addInventoryTooltip reads, so a
        // dropped station's tooltip shows what it carries.
        this.inventory.save("inventory", tag);
        tag.m_128365_("gearInput", this.gearInput.m_8020_(0).m_41777_().serializeNBT());
    }

    @Override
    public void loadInventoryContents(CompoundTag tag) {
        this.inventory.load("inventory", tag);
        this.gearInput.m_6836_(0, ItemStack.m_41712_(tag.m_128469_("gearInput")));
    }

    @Override
    public void clearInventoryContents() {
        this.inventory.m_6211_();
        this.gearInput.m_6211_();
    }
}
