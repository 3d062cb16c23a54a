// Stand-in for Curios: top.theillusivec4.curios.common.inventory.CosmeticCurioSlot (only the type is named by the mod).
package top.theillusivec4.curios.common.inventory;

import net.minecraft.world.Container;

/** A slot of the curios screen holding a cosmetic stack. */
public class CosmeticCurioSlot extends CurioSlot {
    public CosmeticCurioSlot(Container container, int index, String identifier, int xPosition, int yPosition) {
        super(container, index, identifier, xPosition, yPosition);
    }
}
