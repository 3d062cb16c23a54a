/*
 * Describes one module option by key, label and tooltip, and how it becomes a menu entry; entryId
 * gives every entry an id scoped by module and key.
 */
package selnenor.vault.client.render.hud.module.settings;

import selnenor.vault.client.gui.framework.element.LabelElement;
import selnenor.vault.client.gui.framework.element.spi.IElement;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.text.LabelTextStyle;
import selnenor.vault.client.gui.screen.options.entry.OptionEntry;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;

/** One editable option belonging to an inventory HUD module, surfaced in the Options menu's HUD tab. */
public interface ModuleSetting {

    String getKey();

    Component getDisplayName();

    Component getTooltip();

    /**
     * The {@link OptionEntry} this setting becomes in the menu, or {@code null} if it can't be expressed as an entry.
     *
     * @param pieceId The id of the owning module, used in the entry id
     * @param section The menu section the entry is grouped under
     */
    @Nullable
    default OptionEntry toOptionEntry(String pieceId, String section) {
        // Without an override, a setting has no menu entry.
        return null;
    }

    /** Height of the setting's control in the HUD editor's settings panel. */
    default int getHeight() {
        return 20;
    }

    /**
     * The setting's control for the HUD editor's settings panel, at x, y in the panel and the
     * given width. onChanged is run after the control changes the setting, so the panel can be
     * rebuilt. Without an override, the control is the setting's name.
     */
    default IElement createElement(int x, int y, int width, Runnable onChanged) {
        return new LabelElement<>(Spatials.positionXY(x, y + 6).size(width, this.getHeight() - 6), this.getDisplayName(), LabelTextStyle.shadow());
    }

    static String entryId(String pieceId, String key) {
        // For module "vault_potion" and key "render_in_slot", the id is
        // "hud:vault_potion:render_in_slot".
        return "hud:" + pieceId + ":" + key;
    }
}
