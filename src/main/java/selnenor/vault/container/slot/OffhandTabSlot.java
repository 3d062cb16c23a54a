package selnenor.vault.container.slot;

import com.mojang.datafixers.util.Pair;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.InventoryMenu;

/**
 * The player's off-hand slot inside a tabbed menu, shown with the empty shield icon.
 */
public class OffhandTabSlot extends TabSlot {
    public OffhandTabSlot(Container container, int slot, int x, int y) {
        super(container, slot, x, y);
    }

    @Override
    public Pair<ResourceLocation, ResourceLocation> m_7543_() {
        return Pair.of(InventoryMenu.f_39692_, InventoryMenu.f_39697_);
    }
}
