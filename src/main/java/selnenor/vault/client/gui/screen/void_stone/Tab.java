/*
 * Plain tab identifiers; the screen maps each of its tabs to one of these and sends that value to
 * the server.
 */
package selnenor.vault.client.gui.screen.void_stone;

public enum Tab {
    BLACKLIST,
    THEME
}
