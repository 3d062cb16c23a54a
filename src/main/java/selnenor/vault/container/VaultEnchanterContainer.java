/*
 * Binds the block entity found at a position to a menu of 36 player slots (indices 0–35), an input
 * slot (36) over the tile's inventory and an oversized, filtered slot (37) over the tile's emerald
 * inventory. m_7648_ moves shift-clicked stacks between these index ranges. enchant reads slot 36,
 * checks and charges the cost from slot 37's container first and then the player inventory, and
 * applies the entry in place. When the position holds no VaultEnchanterTileEntity, no slots are
 * added and tileEntity stays null, which enchant, m_6875_ and getStashStationKey check before use.
 * For server players, the synchronizer is wrapped in OverSizedContainerSynchronizer.
 */
package selnenor.vault.container;

import selnenor.vault.block.entity.VaultEnchanterTileEntity;
import selnenor.vault.container.oversized.OverSizedContainerSynchronizer;
import selnenor.vault.container.oversized.OverSizedSlotContainer;
import selnenor.vault.container.oversized.OverSizedTabSlot;
import selnenor.vault.container.slot.TabSlot;
import selnenor.vault.container.spi.StashStationMenu;
import selnenor.vault.gear.VaultGearState;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.item.VaultGearItem;
import selnenor.vault.init.ModContainers;
import selnenor.vault.init.ModSlotIcons;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class VaultEnchanterContainer extends OverSizedSlotContainer implements StashStationMenu {
    /**
     * Null when the looked-up block entity is not a VaultEnchanterTileEntity; every method that
     * reaches into the tile checks for this first.
     */
    private final VaultEnchanterTileEntity tileEntity;
    private final BlockPos tilePos;

    public VaultEnchanterContainer(int windowId, Level world, BlockPos pos, Inventory playerInventory) {
        super(ModContainers.VAULT_ENCHANTER_CONTAINER, windowId, playerInventory.f_35978_);
        this.tilePos = pos;
        BlockEntity tile = world.m_7702_(this.tilePos);

        if (tile instanceof VaultEnchanterTileEntity) {
            this.tileEntity = (VaultEnchanterTileEntity)tile;
            // Slots are added only when the tile is found, so a menu for a missing or different
            // block entity has no slots at all.
            this.initSlots(playerInventory);
        }
        else {
            this.tileEntity = null;
        }
    }

    /**
     * The order of the m_38897_ calls fixes the menu indices that m_7648_ and getInput rely on:
     * 0–26 main grid, 27–35 hotbar, 36 input, 37 emerald slot. Example: row 1, column 2 wraps
     * inventory index 2 + 9 + 9 = 20 and is drawn at x = 8 + 36 = 44, y = 130 + 18 = 148.
     */
    private void initSlots(Inventory playerInventory) {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                this.m_38897_(new TabSlot(playerInventory, column + row * 9 + 9, 8 + column * 18, 130 + row * 18));
            }
        }

        // Hotbar slots wrap inventory indices 0–8 and become menu indices 27–35, in one row at y
        // 188.
        for (int hotbarSlot = 0; hotbarSlot < 9; hotbarSlot++) {
            this.m_38897_(new TabSlot(playerInventory, hotbarSlot, 8 + hotbarSlot * 18, 188));
        }

        SimpleContainer tileInventory = this.tileEntity.getInventory();

        // Menu index 36 over tile inventory slot 0. m_5857_ rejects a stack when m_41619_ is true,
        // the f_42616_ item that belongs in slot 37, and any VaultGearItem whose VaultGearData
        // state is not IDENTIFIED; every other item is accepted.
        this.m_38897_(new Slot(tileInventory, 0, 146, 78) {
            @Override
            public boolean m_5857_(ItemStack stack) {
                if (stack.m_41619_()) {
                    return false;
                }
                else if (stack.m_41720_() == Items.f_42616_) {
                    return false;
                }
                else {
                    return !(stack.m_41720_() instanceof VaultGearItem)
                            || VaultGearData.read(stack).getState() == VaultGearState.IDENTIFIED;
                }
            }
        });

        // Menu index 37; the filter admits only f_42616_, the item the enchant cost draws from
        // this container first.
        this.m_38897_(new OverSizedTabSlot(this.tileEntity.getEmeraldInventory(), 0, 146, 57)
                .setFilter(stack -> stack.m_41720_() == Items.f_42616_)
                .setBackground(InventoryMenu.f_39692_, ModSlotIcons.EMERALD_NO_ITEM));
    }

    @Override
    public ItemStack m_7648_(Player playerIn, int index) {
        ItemStack itemstack = ItemStack.f_41583_;
        Slot slot = this.f_38839_.get(index);

        if (slot.m_6657_()) {
            ItemStack slotStack = slot.m_7993_();
            itemstack = slotStack.m_41777_();
            if (index == 37) {
                // Slot 37 is an OverSizedTabSlot, so it is emptied through the oversized helper
                // instead of m_38903_.
                if (!this.moveOverSizedItemStackTo(slotStack, slot, 0, 36, true)) {
                    return ItemStack.f_41583_;
                }
            }
            else if (index == 36) {
                if (!this.m_38903_(slotStack, 0, 36, true)) {
                    return ItemStack.f_41583_;
                }
            }
            else if (index < 36) {
                if (slotStack.m_41720_() == Items.f_42616_) {
                    // The f_42616_ item is only swapped between main grid and hotbar when neither
                    // tile slot takes it.
                    if (!this.moveOverSizedItemStackTo(slotStack, slot, 37, 38, false) && !this.m_38903_(slotStack, 36, 37, false)) {
                        if (index < 27) {
                            if (!this.m_38903_(slotStack, 27, 36, false)) {
                                return ItemStack.f_41583_;
                            }
                        }
                        else if (!this.m_38903_(slotStack, 0, 27, false)) {
                            return ItemStack.f_41583_;
                        }
                    }
                }
                else if (!this.m_38903_(slotStack, 36, 37, false)) {
                    if (index < 27) {
                        if (!this.m_38903_(slotStack, 27, 36, false)) {
                            return ItemStack.f_41583_;
                        }
                    }
                    else if (!this.m_38903_(slotStack, 0, 27, false)) {
                        return ItemStack.f_41583_;
                    }
                }
            }

            // A fully moved source is set to f_41583_; a partial move only marks the slot changed
            // through m_6654_.
            if (slotStack.m_41613_() == 0) {
                slot.m_5852_(ItemStack.f_41583_);
            }
            else {
                slot.m_6654_();
            }

            // An unchanged count means no transfer happened, so f_41583_ is returned and m_142406_
            // is not called.
            if (slotStack.m_41613_() == itemstack.m_41613_()) {
                return ItemStack.f_41583_;
            }

            slot.m_142406_(playerIn, slotStack);
        }

        return itemstack;
    }

    public BlockPos getTilePos() {
        return this.tilePos;
    }

    public VaultEnchanterTileEntity getTileEntity() {
        return this.tileEntity;
    }

    public ItemStack getInput() {
        // Index 36 is the input slot, placed after the 36 player slots in initSlots.
        return this.m_38853_(36).m_7993_();
    }

    /**
     * Puts the enchantment at the level on the input, paying its configured cost: the experience
     * levels, and the items from the emerald slot first (for emeralds) and then the player's
     * inventory. Nothing happens when the entry is invalid, the input does not take it, or the
     * player cannot pay; creative players pay nothing.
     */
    public void enchant(ServerPlayer player, net.minecraft.resources.ResourceLocation enchantmentId, int level) {
        if (this.tileEntity == null) {
            return;
        }
        ItemStack input = this.getInput();
        selnenor.vault.util.EnchantmentEntry entry = new selnenor.vault.util.EnchantmentEntry(
                net.minecraftforge.registries.ForgeRegistries.ENCHANTMENTS.getValue(enchantmentId), level);
        // Order matters: an empty input or invalid entry returns before getEnchantment is asked
        // whether it fits the input through m_6081_.
        if (input.m_41619_() || !entry.isValid() || !entry.getEnchantment().m_6081_(input)) {
            return;
        }
        // Players for whom m_7500_ is true skip the whole cost block and the enchantment is
        // applied for free.
        if (!player.m_7500_()) {
            selnenor.vault.util.EnchantmentCost cost = entry.getCost();
            if (player.f_36078_ < cost.levels()) {
                return;
            }
            net.minecraft.world.Container emeralds = this.tileEntity.getEmeraldInventory();
            net.minecraft.world.Container inventory = player.m_150109_();
            // Every cost item is checked before any is removed, so a player short on one item
            // loses nothing. Example: 10 needed, 4 in the emerald container and 7 in the inventory
            // gives 11 ≥ 10, so take removes 4, returns 6, then takes 6 from the inventory; with
            // only 5 in the inventory, 9 < 10 returns here.
            for (ItemStack needed : cost.items()) {
                if (count(emeralds, needed) + count(inventory, needed) < needed.m_41613_()) {
                    return;
                }
            }
            for (ItemStack needed : cost.items()) {
                int left = take(emeralds, needed, needed.m_41613_());
                take(inventory, needed, left);
            }
            // Levels are deducted last, with a negative argument to m_6756_, after the level check
            // earlier.
            player.m_6756_(-cost.levels());
        }
        entry.apply(input);
        // The tile's inventory is marked changed and the menu rebroadcast so clients see the
        // enchanted input.
        this.tileEntity.getInventory().m_6596_();
        this.m_38946_();
    }

    /**
     * Sums counts of every slot whose stack ItemStack.m_150942_ matches like; an empty container
     * gives 0.
     */
    private static int count(net.minecraft.world.Container container, ItemStack like) {
        int total = 0;
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            ItemStack stack = container.m_8020_(slot);
            if (ItemStack.m_150942_(stack, like)) {
                total += stack.m_41613_();
            }
        }
        return total;
    }

    /** Removes up to amount items like the given one and returns how many are still owed. */
    private static int take(net.minecraft.world.Container container, ItemStack like, int amount) {
        // The loop stops as soon as nothing is owed. Example: amount 6 with matching stacks of 4
        // and 5 takes 4, then 2, and returns 0; m_6596_ runs even when amount starts at 0.
        for (int slot = 0; slot < container.m_6643_() && amount > 0; slot++) {
            ItemStack stack = container.m_8020_(slot);
            if (ItemStack.m_150942_(stack, like)) {
                int taken = Math.min(amount, stack.m_41613_());
                container.m_7407_(slot, taken);
                amount -= taken;
            }
        }
        container.m_6596_();
        return amount;
    }

    /**
     * A menu without a tile is never valid; otherwise the tile decides.
     */
    public boolean m_6875_(Player player) {
        if (this.tileEntity == null) {
            return false;
        }
        else {
            return this.tileEntity.stillValid(player);
        }
    }

    @Override
    public void m_150416_(ContainerSynchronizer sync) {
        if (this.getPlayer() instanceof ServerPlayer sPlayer) {
            // Only a ServerPlayer gets the oversized synchronizer wrapper; any other player keeps
            // the given synchronizer unchanged.
            super.m_150416_(new OverSizedContainerSynchronizer(sync, sPlayer));
        }
        else {
            super.m_150416_(sync);
        }
    }

    @Override
    public String getStashStationKey() {
        // Empty string without a tile; otherwise the key comes from the tile's block state's block
        // through m_7705_.
        return this.tileEntity == null ? "" : this.tileEntity.m_58900_().m_60734_().m_7705_();
    }
}
