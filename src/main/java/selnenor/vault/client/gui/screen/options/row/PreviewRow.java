package selnenor.vault.client.gui.screen.options.row;

import selnenor.vault.client.gui.screen.options.OptionsMenu;

/**
 * A custom-draw block for live previews and illustrations, {@code rowHeight} pixels
 * tall. The preview receives the row area inset by 2px on every side.
 */
public record PreviewRow(int rowHeight, PreviewRow.Preview preview) implements OptionsRow {
    @Override
    public int height(OptionsMenu menu) {
        return this.rowHeight;
    }

    @Override
    public void draw(OptionsMenu menu, float x, float y, float width, int height) {
        this.preview.draw(menu, x + 2.0F, y + 2.0F, width - 4.0F, height - 4);
    }

    @FunctionalInterface
    public interface Preview {
        /** Draws the preview into the row's inner rect. */
        void draw(OptionsMenu menu, float x, float y, float width, float height);
    }
}
