package selnenor.vault.client.gui.screen.options.row;

import selnenor.vault.client.gui.screen.options.OptionsMenu;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;

/**
 * An orange section title followed by a two-line grey rule running to the row's end —
 * the settings-section divider.
 */
public record SectionRow(String title) implements OptionsRow {
    @Override
    public int height(OptionsMenu menu) {
        return 18;
    }

    @Override
    public void draw(OptionsMenu menu, float x, float y, float width, int height) {
        OptionsCanvas canvas = menu.canvas();
        canvas.text(this.title, x + 3.0F, y + 6.0F, 0xFFAA00, true);
        float lineX = x + 3.0F + canvas.textWidth(this.title) + 5.0F;
        float lineWidth = x + width - 3.0F - lineX;
        canvas.fill(lineX, y + 10.0F, lineWidth, 1F, 0x555555);
        canvas.fill(lineX, y + 11.0F, lineWidth, 1F, 0xC6C6C6);
    }
}
