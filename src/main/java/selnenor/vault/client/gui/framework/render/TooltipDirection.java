package selnenor.vault.client.gui.framework.render;

/**
 * Which side of the mouse a tooltip opens on.
 */
public enum TooltipDirection {
    LEFT,
    RIGHT
}
