/*
 * Holds a menu bound to a companion item stack and remembers which player inventory slot held it.
 * Provider finds the first inventory slot whose companion matches the given stack and builds the
 * menu with that index, or with -1 when none matches. The buffer constructor rebuilds the same
 * pair from a stack and an int, read in that order. The menu stays valid while a matching
 * companion is either in that inventory slot or equipped through the Curios API, and
 * updateCompanionStack replaces the stack those checks compare against.
 */
package selnenor.vault.container;

import selnenor.vault.init.ModContainers;
import selnenor.vault.item.CompanionItem;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import top.theillusivec4.curios.api.CuriosApi;

public class CompanionContainer extends AbstractContainerMenu {
    private ItemStack companionStack;
    /**
     * Set to -1 when Provider found no matching stack in the inventory; m_6875_ then skips the
     * slot lookup.
     */
    private int companionSlotIndex;

    public CompanionContainer(int containerId, Inventory playerInventory, ItemStack companionStack, int slotIndex) {
        super(ModContainers.COMPANION_CONTAINER, containerId);
        this.companionStack = companionStack;
        this.companionSlotIndex = slotIndex;
    }

    public CompanionContainer(int containerId, Inventory playerInventory, FriendlyByteBuf data) {
        // Reads the stack first and the slot index second, so the sending side must write them in
        // that order.
        this(containerId, playerInventory, data.m_130267_(), data.readInt());
    }

    private void addPlayerInventorySlots(Inventory playerInventory, int topRow, int bottomRow) {
        for(int i = 0; i < 9; ++i) {
            this.m_38897_(new Slot(playerInventory, i, topRow + i * 18, bottomRow + 58));
        }

        for(int row = 0; row < 3; ++row) {
            for(int col = 0; col < 9; ++col) {
                this.m_38897_(new Slot(playerInventory, col + row * 9 + 9, topRow + col * 18, bottomRow + row * 18));
            }
        }

    }

    public boolean m_6875_(@NotNull Player player) {
        ItemStack currentStack = ItemStack.f_41583_;
        // The bounds check covers the -1 index and any index past the inventory size, leaving
        // currentStack empty so that only the curio search can succeed.
        if (this.companionSlotIndex >= 0 && this.companionSlotIndex < player.m_150109_().m_6643_()) {
            currentStack = player.m_150109_().m_8020_(this.companionSlotIndex);
        }

        if (currentStack.m_41720_() instanceof CompanionItem && ItemStack.m_41728_(currentStack, this.companionStack)) {
            return true;
        } else {
            // Falls back to any equipped curio that is a companion matching the stored stack,
            // which keeps the menu valid while the companion is worn rather than carried.
            return CuriosApi.getCuriosHelper()
                    .findEquippedCurio((stack) -> stack.m_41720_() instanceof CompanionItem && ItemStack.m_41728_(stack, this.companionStack), player)
                    .isPresent();
        }
    }

    @Override
    @NotNull
    public ItemStack m_7648_(@NotNull Player player, int index) {
        ItemStack itemstack = ItemStack.f_41583_;
        Slot slot = this.f_38839_.get(index);
        if (slot != null && slot.m_6657_()) {
            ItemStack itemstack1 = slot.m_7993_();
            itemstack = itemstack1.m_41777_();
            int inventoryStart = 0;
            int inventoryEnd = 36;
            // Slots 0 to 35 return empty at once and nothing moves; the stack in any higher slot
            // is merged into that range.
            if (index >= inventoryStart && index < inventoryEnd) {
                return ItemStack.f_41583_;
            }

            if (!this.m_38903_(itemstack1, inventoryStart, inventoryEnd, false)) {
                return ItemStack.f_41583_;
            }

            if (itemstack1.m_41619_()) {
                slot.m_5852_(ItemStack.f_41583_);
            } else {
                slot.m_6654_();
            }

            // An unchanged count means no items left the slot, and that is reported as empty.
            if (itemstack1.m_41613_() == itemstack.m_41613_()) {
                return ItemStack.f_41583_;
            }

            slot.m_142406_(player, itemstack1);
        }

        return itemstack;
    }

    public ItemStack getCompanionStack() {
        return this.companionStack;
    }

    public void updateCompanionStack(ItemStack newStack) {
        this.companionStack = newStack;
    }

    public static class Provider implements MenuProvider {
        private final ItemStack companionStack;

        public Provider(ItemStack companionStack) {
            this.companionStack = companionStack;
        }

        @NotNull
        public Component m_5446_() {
            return new TextComponent("Companion");
        }

        @Nullable
        public AbstractContainerMenu m_7208_(int containerId, @NotNull Inventory playerInventory, @NotNull Player player) {
            int slotIndex = -1;

            // Scans in inventory order and keeps the first slot whose companion matches the stack,
            // so among several equal stacks the lowest index wins.
            for (int i = 0; i < playerInventory.m_6643_(); ++i) {
                ItemStack stack = playerInventory.m_8020_(i);
                if (stack.m_41720_() instanceof CompanionItem && ItemStack.m_41728_(stack, this.companionStack)) {
                    slotIndex = i;
                    break;
                }
            }

            return new CompanionContainer(containerId, playerInventory, this.companionStack, slotIndex);
        }
    }
}
