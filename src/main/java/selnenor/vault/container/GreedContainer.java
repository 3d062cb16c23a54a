/*
 * Defines a menu whose quick-move always returns the empty stack and whose validity check passes
 * for every player.
 */
package selnenor.vault.container;

import selnenor.vault.container.spi.AbstractElementContainer;
import selnenor.vault.init.ModContainers;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class GreedContainer extends AbstractElementContainer {
    public GreedContainer(int windowId) {
        // Passes a null player to the base menu.
        super(ModContainers.GREED_CONTAINER, windowId, null);
    }

    public GreedContainer(int windowId, Player player) {
        super(ModContainers.GREED_CONTAINER, windowId, player);
    }

    public ItemStack m_7648_(Player player, int slot) {
        return ItemStack.f_41583_;
    }

    public boolean m_6875_(Player player) {
        return true;
    }
}
