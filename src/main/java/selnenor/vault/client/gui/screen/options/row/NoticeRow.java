package selnenor.vault.client.gui.screen.options.row;

import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.screen.options.OptionsMenu;

/**
 * A dark inset block with a single line of orange text, for warnings and heads-up copy.
 */
public record NoticeRow(String text) implements OptionsRow {
    private static final int HEIGHT = 26;

    @Override
    public int height(OptionsMenu menu) {
        return HEIGHT;
    }

    @Override
    public void draw(OptionsMenu menu, float x, float y, float width, int height) {
        menu.canvas().nineSlice(ScreenTextures.INSET_BLACK_BACKGROUND,
                x + 2.0F, y + 2.0F, width - 4.0F, height - 6);
        menu.canvas().text(menu.canvas().fitText(this.text, Math.round(width) - 16),
                x + 8.0F, y + 9.0F, 0xFFAA00, true);
    }
}
