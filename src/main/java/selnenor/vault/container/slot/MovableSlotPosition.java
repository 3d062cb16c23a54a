/*
 * Keeps a slot's screen position as an origin plus an offset and writes their sum into the slot
 * through AccessorSlot whenever either one changes. Example: origin (8, 18) with offset (0, -20)
 * places the slot at (8, -2).
 */
package selnenor.vault.container.slot;

import selnenor.vault.container.slot.spi.IMovableSlot;
import selnenor.vault.mixin.AccessorSlot;

import net.minecraft.world.inventory.Slot;

public final class MovableSlotPosition {
    private final Slot slot;
    private int originX;
    private int originY;
    private int offsetX;
    private int offsetY;

    public MovableSlotPosition(Slot slot, int originX, int originY) {
        this.slot = slot;
        this.originX = originX;
        // The offset starts at zero and nothing is written here, so the slot keeps its own
        // coordinates until setOffset or moveOrigin is called.
        this.originY = originY;
    }

    public void setOffset(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
        this.apply();
    }

    public void moveOrigin(int originX, int originY) {
        this.originX = originX;
        this.originY = originY;
        this.apply();
    }

    public static void placeSlot(Slot slot, int x, int y) {
        // Movable slots get a new origin and keep their offset; other slots are positioned
        // directly, with no offset.
        if (slot instanceof IMovableSlot movableSlot) {
            movableSlot.moveOrigin(x, y);
        } else {
            AccessorSlot slotAccess = (AccessorSlot) slot;
            slotAccess.setX(x);
            slotAccess.setY(y);
        }
    }

    private void apply() {
        AccessorSlot slotAccess = (AccessorSlot) this.slot;
        slotAccess.setX(this.originX + this.offsetX);
        slotAccess.setY(this.originY + this.offsetY);
    }
}
