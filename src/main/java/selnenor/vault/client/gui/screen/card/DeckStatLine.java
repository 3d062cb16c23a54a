package selnenor.vault.client.gui.screen.card;

/**
 * One stat row with the value before and after a change.
 *
 * @param row    what the row is about
 * @param before the value before the change
 * @param after  the value after the change
 * @param gone   whether the row is gone
 */
public record DeckStatLine(DeckStatRow row, double before, double after, boolean gone) {

    /** The difference between {@code after} and {@code before}. */
    public double change() {
        // Positive when the value grew, negative when it fell.
        return this.after - this.before;
    }
}
