/*
 * Describes a stun as a read-only Data pairing the attacker with the stunned target. No invoke
 * overload is declared, so callers build the Data and call the inherited invoke directly.
 */
package selnenor.vault.core.event.common;

import selnenor.vault.core.event.Event;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Fired when an ability stuns an entity.
 */
public class EntityStunnedEvent extends Event<EntityStunnedEvent, EntityStunnedEvent.Data> {

    public EntityStunnedEvent() {
    }

    protected EntityStunnedEvent(EntityStunnedEvent parent) {
        super(parent);
    }

    @Override
    public EntityStunnedEvent createChild() {
        return new EntityStunnedEvent(this);
    }

    public static class Data {
        /**
         * The attacker may be any Entity, while the target must be a LivingEntity.
         */
        private final Entity attacker;
        private final LivingEntity target;

        public Data(Entity attacker, LivingEntity target) {
            this.attacker = attacker;
            this.target = target;
        }

        public Entity getAttacker() {
            return this.attacker;
        }

        public LivingEntity getTarget() {
            return this.target;
        }
    }
}
