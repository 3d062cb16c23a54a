/*
 * Reports an entity's attempt to block damage. invoke builds a read-only Data holding the attacked
 * entity, the damage source, the amount and whether the block succeeded, and passes it to the
 * inherited invoke. blockSucceeded and blockFailed split subscribers on the succeeded flag through
 * the inherited filter.
 */
package selnenor.vault.core.event.common;

import selnenor.vault.core.event.Event;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Fired when an entity tries to block incoming damage, telling whether the block succeeded.
 */
public class EntityDamageBlockEvent extends Event<EntityDamageBlockEvent, EntityDamageBlockEvent.Data> {

    public EntityDamageBlockEvent() {
    }

    protected EntityDamageBlockEvent(EntityDamageBlockEvent parent) {
        super(parent);
    }

    @Override
    public EntityDamageBlockEvent createChild() {
        return new EntityDamageBlockEvent(this);
    }

    public Data invoke(LivingEntity attacked, DamageSource source, float amount, boolean succeeded) {
        return this.invoke(new Data(attacked, source, amount, succeeded));
    }

    /**
     * Only blocks that succeeded.
     */
    public EntityDamageBlockEvent blockSucceeded() {
        // The two filters are complements: each Data passes exactly one of their predicates, true
        // for this one and false for blockFailed.
        return this.filter(data -> data.getSucceeded());
    }

    /**
     * Only blocks that failed.
     */
    public EntityDamageBlockEvent blockFailed() {
        return this.filter(data -> !data.getSucceeded());
    }

    public static class Data {
        private final LivingEntity attacked;
        private final DamageSource source;
        /**
         * The damage amount as passed in; with no setter, listeners cannot change it through this
         * Data.
         */
        private final float amount;
        private final boolean succeeded;

        public Data(LivingEntity attacked, DamageSource source, float amount, boolean succeeded) {
            this.attacked = attacked;
            this.source = source;
            this.amount = amount;
            this.succeeded = succeeded;
        }

        public LivingEntity getAttacked() {
            return this.attacked;
        }

        public DamageSource getSource() {
            return this.source;
        }

        public float getAmount() {
            return this.amount;
        }

        public boolean getSucceeded() {
            return this.succeeded;
        }
    }
}
