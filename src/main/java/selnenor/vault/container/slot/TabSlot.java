package selnenor.vault.container.slot;

import net.minecraft.world.Container;
import net.minecraft.world.inventory.Slot;

/**
 * A slot that a tabbed menu can hide: while inactive it is neither drawn nor clicked.
 */
public class TabSlot extends Slot {
    private boolean active = true;

    public TabSlot(Container container, int slot, int x, int y) {
        super(container, slot, x, y);
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public boolean m_6659_() {
        return this.active;
    }
}
