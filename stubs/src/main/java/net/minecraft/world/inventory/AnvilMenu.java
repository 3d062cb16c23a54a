// Stand-in for Minecraft 1.18.2: net.minecraft.world.inventory.AnvilMenu (only what the mod uses).
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class AnvilMenu extends ItemCombinerMenu {
    private final DataSlot cost = DataSlot.m_39401_();

    public AnvilMenu(int containerId, Inventory playerInventory, ContainerLevelAccess access) {
        super(null, containerId, playerInventory, access);
        this.m_38895_(this.cost);
    }

    public int m_39028_() {
        return this.cost.m_6501_();
    }

    @Override
    public boolean m_6875_(Player player) {
        return true;
    }
}
