/*
 * Adapts a function that builds a complete OptionEntry for a given section into a ModuleSetting.
 * Label and tooltip are read back from an entry built for the empty section, and the menu entry
 * comes straight from the function.
 */
package selnenor.vault.client.render.hud.module.settings;

import selnenor.vault.client.gui.screen.options.entry.OptionEntry;

import java.util.function.Function;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;

/** Wraps a hand-built {@link OptionEntry} as a module setting. */
public class OptionEntrySetting implements ModuleSetting {

    private final String key;
    private final Function<String, OptionEntry> entryForSection;

    /** @param entryForSection Builds the entry grouped under the given menu section */
    public OptionEntrySetting(String key, Function<String, OptionEntry> entryForSection) {
        this.key = key;
        this.entryForSection = entryForSection;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public Component getDisplayName() {
        // Builds a throwaway entry on every call just to read its label; the tooltip below does
        // the same for the description.
        return new TextComponent(entryForSection.apply("").label());
    }

    @Override
    public Component getTooltip() {
        return new TextComponent(entryForSection.apply("").description());
    }

    @Override
    public OptionEntry toOptionEntry(String pieceId, String section) {
        // pieceId is unused, so the entry id is whatever the function sets rather than one from
        // entryId.
        return this.entryForSection.apply(section);
    }
}
