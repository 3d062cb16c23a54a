/*
 * Turns a click action and a dynamic label into a HUD-tab button entry, with its id built from the
 * owning module id and this setting's key.
 */
package selnenor.vault.client.render.hud.module.settings;

import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.NineSliceButtonElement;
import selnenor.vault.client.gui.framework.element.spi.IElement;
import selnenor.vault.client.gui.framework.render.Tooltips;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.screen.options.OptionsMenuTab;
import selnenor.vault.client.gui.screen.options.entry.ButtonEntry;
import selnenor.vault.client.gui.screen.options.entry.OptionEntry;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/** A push button in the option menu; {@link #labelSupplier} is evaluated each time the entry reads its label. */
public class ButtonSetting extends AbstractModuleSetting {

    private final Supplier<Component> labelSupplier;
    private final Runnable onClick;

    public ButtonSetting(String key, Component displayName, Component tooltip, Supplier<Component> labelSupplier, Runnable onClick) {
        super(key, displayName, tooltip);
        this.labelSupplier = labelSupplier;
        this.onClick = onClick;
    }

    @Override
    public OptionEntry toOptionEntry(String pieceId, String section) {
		// The label lambda calls the supplier on every read, so the button text follows the
		// current state; the last argument always supplies null.
		return new ButtonEntry(
				ModuleSetting.entryId(pieceId, key),
				OptionsMenuTab.HUD,
				section, 
				displayName.getString(), 
				tooltip.getString(),
				() -> labelSupplier.get().getString(), 
				onClick, 
				() -> null
		);
	}

    @Override
    public IElement createElement(int x, int y, int width, Runnable onChanged) {
        NineSliceButtonElement<?> button = new NineSliceButtonElement<>(Spatials.positionXY(x, y).size(width, this.getHeight()), ScreenTextures.BUTTON_EMPTY_TEXTURES, () -> {
            onClick.run();
            onChanged.run();
        });
        button.label(labelSupplier);
        button.tooltip(Tooltips.single(() -> tooltip));
        return button;
    }
}
