/*
 * Passes a template's placement settings, with its vault, chunk random and region position, to
 * listeners. The Data fields are final, so anything a listener changes has to go through the
 * objects it is handed, such as the settings. in(vault) narrows listening to one vault.
 */
package selnenor.vault.core.event.common;

import selnenor.vault.core.event.Event;
import selnenor.vault.core.random.ChunkRandom;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.world.template.PlacementSettings;

public class TemplateConfigurationEvent extends Event<TemplateConfigurationEvent, TemplateConfigurationEvent.Data> {

    public TemplateConfigurationEvent() {}
    protected TemplateConfigurationEvent(TemplateConfigurationEvent parent) { super(parent); }

    @Override
    public TemplateConfigurationEvent createChild() { return new TemplateConfigurationEvent(this); }

    public Data invoke(PlacementSettings templateSettings, Vault vault, ChunkRandom random, RegionPos pos) {
        return this.invoke(new Data(templateSettings, vault, random, pos));
    }

    public TemplateConfigurationEvent in(Vault vault) {
        // Matches by reference, so only Data built with this exact Vault object passes; an equal
        // but distinct Vault does not.
        return this.filter(data -> data.getVault() == vault);
    }

    public static class Data {
        private final PlacementSettings templateSettings;
        private final Vault vault;
        private final ChunkRandom random;
        private final RegionPos pos;

        public Data(PlacementSettings templateSettings, Vault vault, ChunkRandom random, RegionPos pos) {
            this.templateSettings = templateSettings;
            this.vault = vault;
            this.random = random;
            this.pos = pos;
        }

        public PlacementSettings getTemplateSettings() {
            return templateSettings;
        }

        public Vault getVault() {
            return vault;
        }

        public ChunkRandom getRandom() {
            return random;
        }

        public RegionPos getPos() {
            return pos;
        }
    }
}
