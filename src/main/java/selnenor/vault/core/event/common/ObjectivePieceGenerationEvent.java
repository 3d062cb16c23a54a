package selnenor.vault.core.event.common;

import selnenor.vault.core.event.Event;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.vault.Vault;

import java.util.Optional;

/**
 * Fired when a vault room is about to place an objective piece at an objective placeholder:
 * probability is the chance the piece is placed, and listeners may change it. region is the room's
 * grid cell when known.
 */
public class ObjectivePieceGenerationEvent extends Event<ObjectivePieceGenerationEvent, ObjectivePieceGenerationEvent.Data> {

    public ObjectivePieceGenerationEvent() {
    }

    protected ObjectivePieceGenerationEvent(ObjectivePieceGenerationEvent parent) {
        super(parent);
    }

    @Override
    public ObjectivePieceGenerationEvent createChild() {
        return new ObjectivePieceGenerationEvent(this);
    }

    public Data invoke(Vault vault, Optional<RegionPos> region, double probability) {
        return this.invoke(new Data(vault, region, probability));
    }

    public static class Data {
        private final Vault vault;
        private final Optional<RegionPos> region;
        private double probability;

        public Data(Vault vault, Optional<RegionPos> region, double probability) {
            this.vault = vault;
            this.region = region;
            this.probability = probability;
        }

        public Vault getVault() {
            return this.vault;
        }

        public Optional<RegionPos> getRegion() {
            return this.region;
        }

        public double getProbability() {
            return this.probability;
        }

        public void setProbability(double probability) {
            this.probability = probability;
        }

        /** The same, for probabilities kept as floats. */
        public void setProbability(float probability) {
            this.probability = probability;
        }
    }
}
