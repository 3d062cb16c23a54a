/*
 * Builds the crafting screen of a personal vault block from the tile entity at the given position.
 * The player's 36 slots come first, then every slot of the tile's inventory, then one recipe
 * output slot last. If no personal vault tile is found there, no slots are added and the menu
 * reports itself invalid. getRecipe gives the inputs for a greed tier, and quick moves shuttle
 * stacks between the player's slots and the tile.
 */
package selnenor.vault.container;

import selnenor.vault.block.entity.PersonalVaultTileEntity;
import selnenor.vault.container.oversized.OverSizedSlotContainer;
import selnenor.vault.container.oversized.OverSizedTabSlot;
import selnenor.vault.container.slot.RecipeOutputSlot;
import selnenor.vault.container.slot.TabSlot;
import selnenor.vault.container.spi.StashStationMenu;
import selnenor.vault.init.ModContainers;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModSlotIcons;
import selnenor.vault.item.crystal.VaultCrystalItem;
import selnenor.vault.world.data.PersonalVaultData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

public class PersonalVaultCraftingContainer extends OverSizedSlotContainer implements StashStationMenu {
    private final UUID playerId;
    private final PersonalVaultData.Entry dataEntry;

    private final PersonalVaultTileEntity tileEntity;

    protected final BlockPos pos;

    public PersonalVaultCraftingContainer(int windowId, Player player, BlockPos pos) {
        super(ModContainers.PERSONAL_VAULT_CRAFTING_CONTAINER, windowId, player);

        this.playerId = player.m_142081_();
        this.dataEntry = PersonalVaultData.getEntry(playerId);
        this.pos = pos;

        BlockEntity tile = player.f_19853_.m_7702_(pos);
        if (tile instanceof PersonalVaultTileEntity vaultTile) {
            this.tileEntity = vaultTile;
        } else {
            this.tileEntity = null;
            // Returning early leaves the menu with no slots, and m_6875_ then returns false
            // because tileEntity is null.
            return;
        }

        // Player slots are added before crafting slots, so indices 0 to 26 are the main inventory,
        // 27 to 35 the hotbar, and 36 onward the tile.
        this.addPlayerInventorySlots(player);
        this.addCraftingSlots();
    }

    private void addPlayerInventorySlots(Player player) {
        int invX = 8;
        int invY = 158;

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                this.m_38897_(
                        new TabSlot(player.m_150109_(), col + (row * 9) + 9, invX + col * 18, invY + row * 18));
            }
        }

        for (int h = 0; h < 9; h++) {
            this.m_38897_(new TabSlot(player.m_150109_(), h, invX + h * 18, invY + 58));
        }
    }

    private void addCraftingSlots() {
        Container invContainer = this.tileEntity.getInventory();
        for (int invSlot = 0; invSlot < invContainer.m_6643_(); ++invSlot) {
            // Slots fill columns of three: slot 0 sits at (20, 51), slot 2 at (20, 87), and slot 3
            // at (38, 51).
            int x = 20 + invSlot / 3 * 18;
            int y = 51 + invSlot % 3 * 18;

            OverSizedTabSlot slot = new OverSizedTabSlot(invContainer, invSlot, x, y);
            // Only the first two slots get an icon and a filter here: slot 0 accepts vault
            // crystals and slot 1 accepts echo gems. Later slots are added with no filter set.
            if (invSlot == 0) {
                slot.setBackground(InventoryMenu.f_39692_, ModSlotIcons.CRYSTAL_NO_ITEM);
                slot.setFilter((stack) -> stack.m_41720_() instanceof VaultCrystalItem);
            } else if (invSlot == 1) {
                slot.setBackground(InventoryMenu.f_39692_, ModSlotIcons.COINS_NO_ITEM);
                slot.setFilter((stack) -> stack.m_41720_() == ModItems.ECHO_GEM);
            }

            this.m_38897_(slot);
        }

        // The output slot sits 100 pixels past the last column. With 2 inventory slots, ceil(2/3)
        // is 1, so x is 20 + 18 + 100 = 138.
        int slotWidth = Mth.m_14167_((float) invContainer.m_6643_() / 3);
        this.m_38897_(new RecipeOutputSlot(this.tileEntity.getResultContainer(), 0, 20 + (slotWidth * 18) + 100, 60));
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {

        ItemStack itemstack = ItemStack.f_41583_;
        Slot slot = this.f_38839_.get(index);
        if (slot.m_6657_()) {

            ItemStack slotStack = slot.m_7993_();
            itemstack = slotStack.m_41777_();
            // A player stack first tries the tile and output slots. Any success returns the copy
            // at once, skipping the checks and hooks below.
            if (index >= 0 && index < 36 &&
                    moveOverSizedItemStackTo(slotStack, slot, 36, this.f_38839_.size(), false)) {
                return itemstack;
            }
            // Otherwise stacks move between the main inventory and the hotbar, and tile or output
            // stacks unload into all 36 player slots.
            if (index >= 0 && index < 27) {
                if (!moveOverSizedItemStackTo(slotStack, slot, 27, 36, false)) {
                    return ItemStack.f_41583_;
                }
            } else if (index >= 27 && index < 36) {
                if (!moveOverSizedItemStackTo(slotStack, slot, 0, 27, false)) {
                    return ItemStack.f_41583_;
                }
            } else if (!moveOverSizedItemStackTo(slotStack, slot, 0, 36, false)) {
                return ItemStack.f_41583_;
            }
            // An emptied source slot is set to the empty stack; otherwise its m_6654_ hook runs.
            if (slotStack.m_41613_() == 0) {
                slot.m_5852_(ItemStack.f_41583_);
            } else {
                slot.m_6654_();
            }
            // An unchanged count means nothing moved.
            if (slotStack.m_41613_() == itemstack.m_41613_()) {
                return ItemStack.f_41583_;
            }
            slot.m_142406_(player, slotStack);
        }
        return itemstack;
    }

    @Override
    public boolean m_6875_(Player player) {
        if (this.tileEntity == null) {
            return false;
        }

        return this.tileEntity.craftingInventoryStillValid(player);
    }

    public BlockPos getBlockPos() {
        return pos;
    }

    public PersonalVaultTileEntity getTileEntity() {
        return tileEntity;
    }

    public static List<ItemStack> getRecipe(Player player, int greedTier) {

        // The recipe takes four echo gems per tier plus one vault crystal: tier 3 needs 12 gems,
        // and tier 0 gives an echo gem stack of count 0.
        final int echoGemCount = 4 * greedTier;

        // This is an anonymous ArrayList subclass, filled in its instance initializer.
        return new ArrayList<ItemStack>() {{
            this.add(new ItemStack(ModItems.VAULT_CRYSTAL, 1));
            this.add(new ItemStack(ModItems.ECHO_GEM, echoGemCount));
        }};
    }

    public Slot getResultSlot() {
        // Prefers the first RecipeOutputSlot, and if none exists falls back to the last slot in
        // the list.
        return this.f_38839_.stream()
                .filter((slot) -> slot instanceof RecipeOutputSlot)
                .findFirst()
                .orElseGet(() -> this.m_38853_(this.f_38839_.size() - 1));
    }

    @Override
    public String getStashStationKey() {
        // Returns an empty string when no tile was found; otherwise the key is taken from the
        // tile's block.
        return this.tileEntity == null ? "" : this.tileEntity.m_58900_().m_60734_()
                .m_7705_();
    }
}
