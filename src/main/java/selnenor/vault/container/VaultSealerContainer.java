/*
 * Builds the menu for the vault sealer block. It looks up the block entity at the given position,
 * and only when that is a VaultSealerTileEntity does it add 36 player-inventory slots, then three
 * filtered material slots, a gear input slot and a recipe output slot, in that order. The slot
 * getters and the shift-click ranges depend on this fixed order: indices 0–35 are the player's,
 * 36–38 are the materials, the gear input comes next and the output is last. A crafting flag set
 * from outside the menu is read by the gear input slot, and the block entity decides whether the
 * menu is still valid.
 */
package selnenor.vault.container;

import selnenor.vault.block.entity.VaultSealerTileEntity;
import selnenor.vault.container.oversized.OverSizedSlotContainer;
import selnenor.vault.container.oversized.OverSizedTabSlot;
import selnenor.vault.container.slot.RecipeOutputSlot;
import selnenor.vault.container.slot.TabSlot;
import selnenor.vault.gear.VaultGearState;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.item.VaultGearItem;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModContainers;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModSlotIcons;

import lombok.Getter;
import lombok.Setter;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class VaultSealerContainer extends OverSizedSlotContainer {

    /**
     * Null when the block at the position was not a VaultSealerTileEntity; in that case no slots
     * are added and m_6875_ reports false.
     */
    @Getter
    private final VaultSealerTileEntity tileEntity;

    @Getter
    private final BlockPos tilePos;

    /**
     * Set from outside the menu; the gear input slot reads it on every m_8010_ call.
     */
    @Getter
    @Setter
    private boolean crafting;

    public VaultSealerContainer(int windowId, Level world, BlockPos pos, Inventory playerInventory) {
        super(ModContainers.VAULT_SEALER_CONTAINER, windowId, playerInventory.f_35978_);
        this.tilePos = pos;
        BlockEntity tile = world.m_7702_(this.tilePos);

        // Slots are built only after tileEntity is assigned, because initSlots reads the block
        // entity's containers.
        if (tile instanceof VaultSealerTileEntity craftingStationTileEntity) {
            this.tileEntity = craftingStationTileEntity;
            this.initSlots(playerInventory);
        } else {
            this.tileEntity = null;
        }
    }

    /**
     * Index 36 is the first slot added after the 36 player slots. These index getters assume
     * initSlots ran, which only happens when a VaultSealerTileEntity was found.
     */
    public Slot getGoldSlot(){
        return this.f_38839_.get(36);
    }

    /**
     * Painite is the third material slot added, so it sits at 38, while focus sits at 37.
     */
    public Slot getPainiteSlot(){
        return this.f_38839_.get(38);
    }

    public Slot getFocusSlot(){
        return this.f_38839_.get(37);
    }

    /**
     * Counted from the end because the gear input is added second to last: with 41 slots it is
     * index 39, and the output is index 40.
     */
    public Slot getGearInputSlot(){
        return this.f_38839_.get(this.f_38839_.size()-2);
    }
    public Slot getOutputSlot(){
        return this.f_38839_.get(this.f_38839_.size()-1);
    }

    private void initSlots(Inventory playerInventory) {
        // Main inventory rows start at player inventory index 9, with slots 18 pixels apart; for
        // example y = 1, x = 2 gives index 20, drawn at (44, 101).
        for(int y = 0; y < 3; ++y) {
            for(int x = 0; x < 9; ++x) {
                this.m_38897_(new TabSlot(playerInventory, x + y * 9 + 9, 8 + x * 18, 83 + y * 18));
            }
        }

        // Hotbar indices 0–8 go in one row at y 141 and become menu slots 27–35.
        for(int x = 0; x < 9; ++x) {
            this.m_38897_(new TabSlot(playerInventory, x, 8 + x * 18, 141));
        }

        // Each material slot accepts only its one item and shows its own icon while empty.
        Container invContainer = this.tileEntity.getInventory();
        this.m_38897_(new OverSizedTabSlot(invContainer,0, 13, 26)
                .setFilter(stack -> stack.m_150930_(ModBlocks.VAULT_GOLD))
                .setBackground(InventoryMenu.f_39692_, ModSlotIcons.COINS_NO_ITEM)
            );
        this.m_38897_(new OverSizedTabSlot(invContainer,1, 31, 35)
                .setFilter(stack -> stack.m_150930_(ModItems.VORPAL_FOCUS))
                .setBackground(InventoryMenu.f_39692_, ModSlotIcons.VORPAL_NO_ITEM)
            );
        this.m_38897_(new OverSizedTabSlot(invContainer,2, 13, 44)
                .setFilter(stack -> stack.m_150930_(ModItems.PAINITE_GEM))
                .setBackground(InventoryMenu.f_39692_, ModSlotIcons.PAINITE_NO_ITEM)
            );

        Container inputContainer = this.tileEntity.getGearInput();
        // Accepts a stack only when it is a VaultGearItem carrying gear data whose state is
        // IDENTIFIED and which is modifiable. hasData is checked first, so read is only called on
        // stacks that have data.
        this.m_38897_(new TabSlot(inputContainer, 0, 82, 35) {
            @Override
            public boolean m_5857_(ItemStack stack) {
                // Check if the item is a VaultGearItem
                if (!(stack.m_41720_() instanceof VaultGearItem)) {
                    return false;
                }

                // Check if the item has VaultGearData
                if (!VaultGearData.hasData(stack)) {
                    return false;
                }

                VaultGearData data = VaultGearData.read(stack);
                // Only accept identified items that are modifiable
                return data.getState() == VaultGearState.IDENTIFIED && data.isModifiable();
            }

            // Answers false for as long as the menu's crafting flag is true.
            @Override
            public boolean m_8010_(Player pPlayer) {
                return !crafting;
            }
        });

        // Added last so that getOutputSlot's size()-1 finds it.
        this.m_38897_(new RecipeOutputSlot(this.tileEntity.getOutput(), 0, 142, 35));
    }

    /**
     * Moves the stack in slot split to another range and returns a copy of what was there. It
     * returns the empty stack when nothing could be moved.
     */
    @Override
    public ItemStack m_7648_(Player player, int split) {
        ItemStack itemstack = ItemStack.f_41583_;
        Slot slot = this.f_38839_.get(split);
        if (slot.m_6657_()) {
            ItemStack slotStack = slot.m_7993_();
            itemstack = slotStack.m_41777_();
            // From a player slot, the machine slots (36 to the end) are tried first. When that
            // move succeeds, the copy is returned at once, skipping the cleanup and the m_142406_
            // call below.
            if (split >= 0 && split < 36
                    && this.moveOverSizedItemStackTo(slotStack, slot, 36, this.f_38839_.size(), false)) {
                return itemstack;
            }

            // Otherwise items move between the main inventory (0–26) and the hotbar (27–35), and
            // items in machine slots go back to any player slot from 0 to 35.
            if (split >= 0 && split < 27) {
                if (!this.moveOverSizedItemStackTo(slotStack, slot, 27, 36, false)) {
                    return ItemStack.f_41583_;
                }
            } else if (split >= 27 && split < 36) {
                if (!this.moveOverSizedItemStackTo(slotStack, slot, 0, 27, false)) {
                    return ItemStack.f_41583_;
                }
            } else if (!this.moveOverSizedItemStackTo(slotStack, slot, 0, 36, false)) {
                return ItemStack.f_41583_;
            }

            // An emptied slot is set to the empty stack; a slot that was only partly moved is
            // marked as changed.
            if (slotStack.m_41613_() == 0) {
                slot.m_5852_(ItemStack.f_41583_);
            } else {
                slot.m_6654_();
            }

            // An unchanged count means nothing moved, so the empty stack is returned and m_142406_
            // is not called.
            if (slotStack.m_41613_() == itemstack.m_41613_()) {
                return ItemStack.f_41583_;
            }

            slot.m_142406_(player, slotStack);
        }

        return itemstack;
    }

    /**
     * Without a block entity the menu is never valid; otherwise the block entity decides for the
     * menu's player.
     */
    @Override
    public boolean m_6875_(Player player) {
        if (this.tileEntity == null) {
            return false;
        }
        return this.tileEntity.stillValid(this.player);
    }

}
