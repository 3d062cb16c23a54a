package selnenor.vault.client.gui.screen.options.row;

import selnenor.vault.client.gui.screen.options.OptionsMenu;

import java.util.List;

/**
 * A wrapped block of grey explanatory text spanning the content column. The row wraps
 * its own text through the menu's canvas.
 */
public record HintRow(String text) implements OptionsRow {
    /** Height of one hint line. */
    private static final int LINE_HEIGHT = 10;

    private List<String> lines(OptionsMenu menu) {
        return menu.canvas().wrap(this.text, menu.rowWidth() - 10);
    }

    @Override
    public int height(OptionsMenu menu) {
        return this.lines(menu).size() * LINE_HEIGHT + 4;
    }

    @Override
    public void draw(OptionsMenu menu, float x, float y, float width, int height) {
        List<String> lines = this.lines(menu);
        for (int i = 0; i < lines.size(); i++) {
            menu.canvas().text(lines.get(i), x + 5.0F, y + 2.0F + i * LINE_HEIGHT,
                    0x3F3F3F, false);
        }
    }
}
