package selnenor.vault.client.hud.piece;

/** How low gear is warned about on the HUD. */
public enum GearWarningStyle {
    /** One icon for the worst of the low items. */
    ONE_WARNING,

    /** One icon per item that is low. */
    EVERY_ITEM
}
