package selnenor.vault.gear.tooltip;

/**
 * How much of a gear tooltip to show: the plain item tooltip, or the one with each modifier's
 * details (tier and range), shown while shift is held.
 */
public class GearTooltip {
    private final boolean displayModifierDetail;

    private GearTooltip(boolean displayModifierDetail) {
        this.displayModifierDetail = displayModifierDetail;
    }

    /**
     * The tooltip of an item in an inventory; details show while shift is held.
     */
    public static GearTooltip itemTooltip() {
        return new GearTooltip(net.minecraft.client.gui.screens.Screen.m_96638_());
    }

    public boolean displayModifierDetail() {
        return this.displayModifierDetail;
    }
}
