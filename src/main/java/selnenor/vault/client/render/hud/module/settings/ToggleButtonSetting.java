/*
 * Turns a state string supplier and a toggle action into a HUD-tab button whose text shows the
 * current state and whose click runs the action.
 */
package selnenor.vault.client.render.hud.module.settings;

import selnenor.vault.client.gui.framework.element.ToggleButtonElement;
import selnenor.vault.client.gui.framework.element.spi.IElement;
import selnenor.vault.client.gui.framework.render.Tooltips;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.screen.options.OptionsMenuTab;
import selnenor.vault.client.gui.screen.options.entry.ButtonEntry;
import selnenor.vault.client.gui.screen.options.entry.OptionEntry;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/** A button that flips a value on click, displaying its current state. */
public class ToggleButtonSetting extends AbstractModuleSetting {

    private final Supplier<String> displayValueGetter;
    private final Runnable onToggle;

    public ToggleButtonSetting(String key, Component displayName, Component tooltip,
                               Supplier<String> displayValueGetter, Runnable onToggle) {
        super(key, displayName, tooltip);
        this.displayValueGetter = displayValueGetter;
        this.onToggle = onToggle;
    }

    @Override
    public OptionEntry toOptionEntry(String pieceId, String section) {
        // The display supplier is passed as the button label as it is, so the text is read again
        // whenever the entry asks for it; the last argument always supplies null.
        return new ButtonEntry(ModuleSetting.entryId(pieceId, key), OptionsMenuTab.HUD, section,
                displayName.getString(), tooltip.getString(), displayValueGetter, onToggle, () -> null);
    }

    @Override
    public IElement createElement(int x, int y, int width, Runnable onChanged) {
        return new ToggleButtonElement(Spatials.positionXY(x, y).size(width, this.getHeight()), displayName, displayValueGetter, () -> {
            onToggle.run();
            onChanged.run();
        }).tooltip(Tooltips.single(() -> tooltip));
    }
}
