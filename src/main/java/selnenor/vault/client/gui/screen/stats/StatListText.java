package selnenor.vault.client.gui.screen.stats;

/**
 * One run of text and the colour it is drawn in.
 *
 * @param text the glyphs verbatim
 * @param color the run's packed colour
 */
public record StatListText(String text, int color) {
}
