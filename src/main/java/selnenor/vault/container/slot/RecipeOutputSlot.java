package selnenor.vault.container.slot;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/**
 * The result slot of a crafting menu: the result can be taken but nothing can be put in.
 * Screens draw it themselves.
 */
public class RecipeOutputSlot extends TabSlot {
    public RecipeOutputSlot(Container container, int slot, int x, int y) {
        super(container, slot, x, y);
    }

    @Override
    public boolean m_5857_(ItemStack stack) {
        return false;
    }
}
