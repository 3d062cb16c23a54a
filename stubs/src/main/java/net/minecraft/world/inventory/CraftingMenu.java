// Stand-in for Minecraft 1.18.2: net.minecraft.world.inventory.CraftingMenu (only what the mod uses).
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

public class CraftingMenu extends AbstractContainerMenu {
    private final CraftingContainer craftSlots = new CraftingContainer(this, 3, 3);
    private final ResultContainer resultSlots = new ResultContainer();
    private final ContainerLevelAccess access;
    private final Player player;

    public CraftingMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, ContainerLevelAccess.f_39287_);
    }

    public CraftingMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(MenuType.f_39968_, containerId);
        this.access = access;
        this.player = inventory.f_35978_;
        this.m_38897_(new ResultSlot(inventory.f_35978_, this.craftSlots, this.resultSlots, 0, 124, 35));
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 3; ++j) {
                this.m_38897_(new Slot(this.craftSlots, j + i * 3, 30 + j * 18, 17 + i * 18));
            }
        }
        for (int k = 0; k < 3; ++k) {
            for (int i1 = 0; i1 < 9; ++i1) {
                this.m_38897_(new Slot(inventory, i1 + k * 9 + 9, 8 + i1 * 18, 84 + k * 18));
            }
        }
        for (int l = 0; l < 9; ++l) {
            this.m_38897_(new Slot(inventory, l, 8 + l * 18, 142));
        }
    }

    protected static void slotChangedCraftingGrid(AbstractContainerMenu menu, Level level, Player player, CraftingContainer craftSlots, ResultContainer resultSlots) {
        if (!level.f_46443_) {
            // Unlike vanilla, there is no setRecipeUsed check that can empty the result, and no
            // slot packet is sent to a server player.
            ItemStack result = level.m_7465_().m_44015_(RecipeType.f_44107_, craftSlots, level).map(recipe -> recipe.m_5874_(craftSlots)).orElse(ItemStack.f_41583_);
            resultSlots.m_6836_(0, result);
            menu.m_182406_(0, menu.m_182425_(), result);
        }
    }

    @Override
    public void m_6199_(net.minecraft.world.Container container) {
        this.access.m_39292_((level, pos) -> slotChangedCraftingGrid(this, level, this.player, this.craftSlots, this.resultSlots));
    }

    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        this.access.m_39292_((level, pos) -> this.m_150411_(player, this.craftSlots));
    }

    /**
     * Always true here, whereas vanilla checks for a crafting table block within reach.
     */
    @Override
    public boolean m_6875_(Player player) {
        return true;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        ItemStack moved = ItemStack.f_41583_;
        Slot slot = this.f_38839_.get(index);
        if (slot.m_6657_()) {
            ItemStack stack = slot.m_7993_();
            moved = stack.m_41777_();
            // Vanilla first calls the item's onCraftedBy here, and this stub skips that call.
            if (index == 0) {
                if (!this.m_38903_(stack, 10, 46, true)) {
                    return ItemStack.f_41583_;
                }
                slot.m_40234_(stack, moved);
            } else if (index >= 10 && index < 46) {
                if (!this.m_38903_(stack, 1, 10, false)) {
                    if (index < 37) {
                        if (!this.m_38903_(stack, 37, 46, false)) {
                            return ItemStack.f_41583_;
                        }
                    } else if (!this.m_38903_(stack, 10, 37, false)) {
                        return ItemStack.f_41583_;
                    }
                }
            } else if (!this.m_38903_(stack, 10, 46, false)) {
                return ItemStack.f_41583_;
            }
            if (stack.m_41619_()) {
                slot.m_5852_(ItemStack.f_41583_);
            } else {
                slot.m_6654_();
            }
            if (stack.m_41613_() == moved.m_41613_()) {
                return ItemStack.f_41583_;
            }
            // Unlike vanilla, leftovers from a shift-clicked result are not dropped at the player.
            slot.m_142406_(player, stack);
        }
        return moved;
    }
}
