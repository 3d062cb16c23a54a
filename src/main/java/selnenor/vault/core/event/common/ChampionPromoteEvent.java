/*
 * Carries a mob and its promotion probability through listeners. invoke wraps both in a Data and
 * returns it, so the caller reads the probability after listeners had the chance to call
 * setProbability.
 */
package selnenor.vault.core.event.common;

import selnenor.vault.core.event.Event;

import net.minecraft.world.entity.LivingEntity;

/**
 * Fired when a vault mob may be promoted to a champion: probability is the chance, and listeners
 * may change it.
 */
public class ChampionPromoteEvent extends Event<ChampionPromoteEvent, ChampionPromoteEvent.Data> {

    public ChampionPromoteEvent() {
    }

    protected ChampionPromoteEvent(ChampionPromoteEvent parent) {
        super(parent);
    }

    @Override
    public ChampionPromoteEvent createChild() {
        return new ChampionPromoteEvent(this);
    }

    public Data invoke(LivingEntity entity, double probability) {
        return this.invoke(new Data(entity, probability));
    }

    public static class Data {
        private final LivingEntity entity;
        /**
         * Mutable so listeners can scale or replace it; nothing here clamps it, so a value outside
         * 0 to 1 passes through unchanged.
         */
        private double probability;

        public Data(LivingEntity entity, double probability) {
            this.entity = entity;
            this.probability = probability;
        }

        public LivingEntity getEntity() {
            return this.entity;
        }

        public double getProbability() {
            return this.probability;
        }

        public void setProbability(double probability) {
            this.probability = probability;
        }
    }
}
