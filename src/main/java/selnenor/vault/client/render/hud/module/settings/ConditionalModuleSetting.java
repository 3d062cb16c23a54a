/*
 * Wraps another setting and forwards its key, label and tooltip unchanged, changing only the menu
 * entry, which is tagged so it is shown only while the condition holds.
 */
package selnenor.vault.client.render.hud.module.settings;

import selnenor.vault.client.gui.framework.element.spi.IElement;
import selnenor.vault.client.gui.screen.options.entry.OptionEntry;

import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;

/** Hides another setting while a condition is false. */
public class ConditionalModuleSetting implements ModuleSetting {

    private final ModuleSetting setting;
    private final BooleanSupplier condition;

    public ConditionalModuleSetting(ModuleSetting setting, BooleanSupplier condition) {
        this.setting = setting;
        this.condition = condition;
    }

    /** True only when the condition currently holds. */
    public boolean shouldDisplay() {
        // Evaluated on every call, so the answer follows the current state instead of being
        // cached.
        return condition.getAsBoolean();
    }

    @Override
    public String getKey() {
        return setting.getKey();
    }

    @Override
    public Component getDisplayName() {
        return setting.getDisplayName();
    }

    @Override
    public Component getTooltip() {
        return setting.getTooltip();
    }

    @Override
    @Nullable
    public OptionEntry toOptionEntry(String pieceId, String section) {
        OptionEntry entry = setting.toOptionEntry(pieceId, section);
        // A wrapped setting with no menu entry stays without one; otherwise the same condition is
        // attached through shownWhen.
        return entry == null ? null : entry.shownWhen(condition);
    }

    @Override
    public int getHeight() {
        return setting.getHeight();
    }

    @Override
    public IElement createElement(int x, int y, int width, Runnable onChanged) {
        return setting.createElement(x, y, width, onChanged);
    }
}
