package selnenor.vault.gear.identify;

/**
 * Tells the client how to read a reveal's slot index. Only MENU_SLOT carries a real container id;
 * the others send -1.
 */
public enum IdentifyRevealPlace {
    /**
     * a slot of an open menu (see {@link GearIdentify#handleSlotClick}), addressed together with
     * the menu's container id.
     */
    MENU_SLOT,
    /**
     * slots of the player's main inventory.
     */
    INVENTORY_SLOT,
    /**
     * the right click path, with the slot index as an inventory index (40 for the off hand).
     */
    HAND
}
