package selnenor.vault.container.inventory;

import net.minecraft.world.SimpleContainer;

/**
 * The transmog table's two slots: the gear to restyle and the restyled result. The result is only
 * ever a copy made from the gear, so it is emptied rather than dropped when the table goes.
 */
public class TransmogTableInventory extends SimpleContainer {
    public static final int GEAR_SLOT = 0;
    public static final int OUTPUT_SLOT = 1;

    public TransmogTableInventory() {
        super(2);
    }

    public int gearSlotIndex() {
        return GEAR_SLOT;
    }

    public int outputSlotIndex() {
        return OUTPUT_SLOT;
    }
}
