package selnenor.vault.core.event.common;

import selnenor.vault.core.event.Event;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.world.processor.tile.VaultLootTileProcessor;

/**
 * Fired when a loot placeholder of a room template is about to turn into its block: probability
 * is the chance it is placed, and listeners may change it. parent is the processor resolving the
 * placeholder, which tells its target type.
 */
public class PlaceholderGenerationEvent extends Event<PlaceholderGenerationEvent, PlaceholderGenerationEvent.Data> {

    public PlaceholderGenerationEvent() {
    }

    protected PlaceholderGenerationEvent(PlaceholderGenerationEvent parent) {
        super(parent);
    }

    @Override
    public PlaceholderGenerationEvent createChild() {
        return new PlaceholderGenerationEvent(this);
    }

    public Data invoke(Vault vault, VaultLootTileProcessor parent, double probability) {
        return this.invoke(new Data(vault, parent, probability));
    }

    public static class Data {
        private final Vault vault;
        private final VaultLootTileProcessor parent;
        private double probability;

        public Data(Vault vault, VaultLootTileProcessor parent, double probability) {
            this.vault = vault;
            this.parent = parent;
            this.probability = probability;
        }

        public Vault getVault() {
            return this.vault;
        }

        public VaultLootTileProcessor getParent() {
            return this.parent;
        }

        public double getProbability() {
            return this.probability;
        }

        public void setProbability(double probability) {
            this.probability = probability;
        }
    }
}
