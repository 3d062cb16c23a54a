/*
 * Holds the key, label and tooltip that concrete settings share, and answers the three
 * ModuleSetting getters from them; subclasses supply only the menu entry.
 */
package selnenor.vault.client.render.hud.module.settings;

import net.minecraft.network.chat.Component;

/** Shared key + label + tooltip wiring for module settings. */
public abstract class AbstractModuleSetting implements ModuleSetting {

    /**
     * Final and set once in the constructor, so a setting's identity never changes after creation.
     */
    protected final String key;
    protected final Component displayName;
    protected final Component tooltip;

    protected AbstractModuleSetting(String key, Component displayName, Component tooltip) {
        this.key = key;
        this.displayName = displayName;
        this.tooltip = tooltip;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public Component getDisplayName() {
        return displayName;
    }

    @Override
    public Component getTooltip() {
        return tooltip;
    }
}
