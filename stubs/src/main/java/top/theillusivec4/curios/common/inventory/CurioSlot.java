// Stand-in for Curios: top.theillusivec4.curios.common.inventory.CurioSlot (only what the mod uses).
package top.theillusivec4.curios.common.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.inventory.Slot;

/** A slot of the curios screen, showing one stack of one slot type. */
public class CurioSlot extends Slot {
    private final String identifier;

    public CurioSlot(Container container, int index, String identifier, int xPosition, int yPosition) {
        super(container, index, xPosition, yPosition);
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return this.identifier;
    }
}
