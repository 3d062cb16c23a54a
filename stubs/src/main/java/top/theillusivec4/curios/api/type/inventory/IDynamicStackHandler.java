// Stand-in for the Curios API: top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler (only what the mod uses).
package top.theillusivec4.curios.api.type.inventory;

import net.minecraftforge.items.IItemHandlerModifiable;

public interface IDynamicStackHandler extends IItemHandlerModifiable {
}
