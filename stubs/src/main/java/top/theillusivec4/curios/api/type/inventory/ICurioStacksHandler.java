// Stand-in for the Curios API: top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler (only what the mod uses).
package top.theillusivec4.curios.api.type.inventory;

import net.minecraft.core.NonNullList;

public interface ICurioStacksHandler {
    IDynamicStackHandler getStacks();

    int getSlots();

    NonNullList<Boolean> getRenders();

    boolean isVisible();
}
