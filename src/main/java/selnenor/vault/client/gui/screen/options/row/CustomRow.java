package selnenor.vault.client.gui.screen.options.row;

import selnenor.vault.client.gui.screen.options.OptionsMenu;

/**
 * A piece of arbitrary screen content with a fixed height (default 22 pixels), drawn at
 * the row's top-left corner in screen coordinates. This is the fallback for content the
 * option entries can't express.
 *
 * <p>The drawer receives the menu so it can reach the {@link
 * selnenor.vault.client.gui.screen.options.ui.OptionsCanvas canvas} or the {@link
 * selnenor.vault.client.gui.screen.options.ui.OptionsInput input} system directly.
 */
public final class CustomRow implements OptionsRow {
    private final int height;
    private final Drawer drawer;

    public CustomRow(int height, Drawer drawer) {
        this.height = height;
        this.drawer = drawer;
    }

    public CustomRow(Drawer drawer) {
        this(22, drawer);
    }

    @Override
    public int height(OptionsMenu menu) {
        return height;
    }

    @Override
    public void draw(OptionsMenu menu, float x, float y, float width, int height) {
        this.drawer.draw(menu, x, y, width, height);
    }

    @FunctionalInterface
    public interface Drawer {
        /**
         * Draws the row. The top-left is the row origin in screen coordinates;
         * {@code width} is the row's full width.
         */
        void draw(OptionsMenu menu, float x, float y, float width, int height);
    }
}
