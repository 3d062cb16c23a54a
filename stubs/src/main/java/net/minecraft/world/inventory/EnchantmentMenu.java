// Stand-in for Minecraft 1.18.2: net.minecraft.world.inventory.EnchantmentMenu (only what the mod uses).
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class EnchantmentMenu extends AbstractContainerMenu {
    public final int[] f_39446_ = new int[3];

    public EnchantmentMenu(int containerId, Inventory playerInventory) {
        // Unlike vanilla, it adds no slots and passes a null menu type.
        super(null, containerId);
    }

    @Override
    public boolean m_6875_(Player player) {
        return true;
    }
}
