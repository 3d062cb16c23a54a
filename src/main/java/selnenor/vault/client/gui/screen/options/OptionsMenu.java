package selnenor.vault.client.gui.screen.options;

import selnenor.vault.client.gui.screen.options.entry.ColourEntry;
import selnenor.vault.client.gui.screen.options.entry.OptionEntry;
import selnenor.vault.client.gui.screen.options.page.OptionsPage;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.client.gui.screen.options.ui.OptionsTextField;
import selnenor.vault.client.gui.screen.options.ui.OptionsWidgets;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;

/** The state surface a built page draws against. */
public interface OptionsMenu {
    /** Height reserved for a section label. */
    public static final int SECTION_HEIGHT = 18;

    /** Height of one option row. */
    public static final int ROW_HEIGHT = 22;

    OptionsCanvas canvas();

    OptionsInput input();

    OptionsWidgets widgets();

    /** Width one option row spans. */
    int rowWidth();

    /**
     * Control column width for option rows: 42% of the row, clamped between 84px and 120px.
     */
    default int controlWidth(float rowWidth) {
        // For example, a 150px row gives 63, raised to 84; a 250px row gives 105; a 400px row
        // gives 168, capped at 120.
        return Math.max(84, Math.min(120, Math.round(rowWidth * 0.42F)));
    }

    /** Called after an entry's value changed; {@code wasChanged} is the entry's changed state before the change. */
    void onEntryChanged(OptionEntry entry, boolean wasChanged);

    /** Whether this entry owns keyboard focus. */
    boolean isKeyboardFocused(OptionEntry entry);

    /** Tooltip lines for an entry's row. */
    List<Component> entryTooltip(OptionEntry entry, boolean labelHovered);

    /** Opens the colour picker anchored at the clicked chip. */
    void openColourPicker(ColourEntry entry, float anchorX, float anchorY);

    /** Opens a sub-page. */
    void openSubview(OptionsPage page);

    /** Leaves the current sub-page. */
    void closeSubview();

    /** Switches to the given tab. */
    void selectTab(OptionsMenuTab tab);

    /** Shows a toast. {@code onClose}, if given, runs once it's dismissed. */
    void showToast(String message, @Nullable Runnable onClose);

    /** Whether the menu was opened from inside a world. */
    boolean isWorldOpen();

    /**
     * Gives a text field keyboard focus. Takes {@code null} to release focus.
     */
    void focusTextField(@Nullable OptionsTextField field);
}
