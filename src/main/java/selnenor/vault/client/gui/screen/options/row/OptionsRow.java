package selnenor.vault.client.gui.screen.options.row;

import selnenor.vault.client.gui.screen.options.OptionsMenu;
import selnenor.vault.client.gui.screen.options.entry.OptionEntry;

import javax.annotation.Nullable;

/**
 * One visual row in the options list: an entry with a control, or one of the adapters
 * for arbitrary content.
 *
 * <p>The parameter is the owning {@link OptionsMenu}: draw code reaches the canvas,
 * the input system and the widgets through it.
 */
public interface OptionsRow {
    default int height(OptionsMenu menu) {
        return 22;
    }

    void draw(OptionsMenu menu, float x, float y, float width, int height);

    /** The backing option entry, when the row has one. */
    @Nullable
    default OptionEntry entry() {
        return null;
    }
}
