package selnenor.vault.client.gui.style;

/**
 * Marker for what keeps its own text colours.
 */
public interface KeepsOwnTextColours {
}
