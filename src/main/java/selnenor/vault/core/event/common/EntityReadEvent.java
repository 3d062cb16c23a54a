/*
 * Hands listeners an entity together with the compound tag it was read from, through a read-only
 * Data that invoke builds for the inherited invoke.
 */
package selnenor.vault.core.event.common;

import selnenor.vault.core.event.Event;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

/**
 * Fired when an entity has read its saved data, with the compound it was read from.
 */
public class EntityReadEvent extends Event<EntityReadEvent, EntityReadEvent.Data> {

    public EntityReadEvent() {
    }

    protected EntityReadEvent(EntityReadEvent parent) {
        super(parent);
    }

    @Override
    public EntityReadEvent createChild() {
        return new EntityReadEvent(this);
    }

    public Data invoke(Entity entity, CompoundTag nbt) {
        return this.invoke(new Data(entity, nbt));
    }

    public static class Data {
        private final Entity entity;
        /**
         * The tag is stored by reference, not copied, so writes to it through getNbt reach the
         * caller's compound.
         */
        private final CompoundTag nbt;

        public Data(Entity entity, CompoundTag nbt) {
            this.entity = entity;
            this.nbt = nbt;
        }

        public Entity getEntity() {
            return this.entity;
        }

        public CompoundTag getNbt() {
            return this.nbt;
        }
    }
}
