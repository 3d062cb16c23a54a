// Stand-in for Minecraft 1.18.2: net.minecraft.world.inventory.AnvilMenu (only what the mod uses). Its update step
// posts Forge's AnvilUpdateEvent, as Forge's hook does, and taking the result posts AnvilRepairEvent and uses up the left
// input and the event's material cost of the right one (all of it when none is set); the host has no vanilla repair or
// enchantment combining, so inputs no listener takes give no result.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AnvilUpdateEvent;
import net.minecraftforge.event.entity.player.AnvilRepairEvent;

public class AnvilMenu extends ItemCombinerMenu {
    private final DataSlot cost = DataSlot.m_39401_();
    private int materialCost;

    public AnvilMenu(int containerId, Inventory playerInventory) {
        this(containerId, playerInventory, ContainerLevelAccess.f_39287_);
    }

    public AnvilMenu(int containerId, Inventory playerInventory, ContainerLevelAccess access) {
        super(MenuType.f_39964_, containerId, playerInventory, access);
        this.m_38895_(this.cost);
    }

    public int m_39028_() {
        return this.cost.m_6501_();
    }

    @Override
    protected boolean mayPickup(Player player, boolean hasStack) {
        return (player.m_150110_().f_35937_ || player.f_36078_ >= this.cost.m_6501_()) && this.cost.m_6501_() > 0;
    }

    @Override
    protected void onTake(Player player, ItemStack stack) {
        if (!player.m_150110_().f_35937_) {
            player.m_6756_(-this.cost.m_6501_());
        }
        MinecraftForge.EVENT_BUS.post(new AnvilRepairEvent(player, this.inputSlots.m_8020_(0), this.inputSlots.m_8020_(1), stack));
        int materialCost = this.materialCost;
        ItemStack right = this.inputSlots.m_8020_(1);
        this.inputSlots.m_6836_(0, ItemStack.f_41583_);
        if (materialCost > 0 && right.m_41613_() > materialCost) {
            right.m_41774_(materialCost);
            this.inputSlots.m_6836_(1, right);
        } else {
            this.inputSlots.m_6836_(1, ItemStack.f_41583_);
        }
        this.cost.m_6422_(0);
    }

    @Override
    public void createResult() {
        AnvilUpdateEvent event = new AnvilUpdateEvent(this.inputSlots.m_8020_(0), this.inputSlots.m_8020_(1), this.f_39771_);
        boolean posted = !this.inputSlots.m_8020_(0).m_41619_() && !MinecraftForge.EVENT_BUS.post(event);
        this.resultSlots.m_6836_(0, posted ? event.getOutput() : ItemStack.f_41583_);
        this.cost.m_6422_(posted ? event.getCost() : 0);
        this.materialCost = posted ? event.getMaterialCost() : 0;
        this.m_38946_();
    }

    @Override
    public boolean m_6875_(Player player) {
        return true;
    }
}
