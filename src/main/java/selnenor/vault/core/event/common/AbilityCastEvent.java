/*
 * Event carrying the entity, ability and skill context of an ability cast. invoke bundles the
 * three into a Data with final fields and returns the parent Event's invoke result. createChild
 * builds a new instance linked to this one through the protected parent constructor.
 */
package selnenor.vault.core.event.common;

import selnenor.vault.core.event.Event;
import selnenor.vault.skill.ability.effect.spi.core.Ability;
import selnenor.vault.skill.base.SkillContext;

import net.minecraft.world.entity.Entity;

public class AbilityCastEvent extends Event<AbilityCastEvent, AbilityCastEvent.Data> {
    public AbilityCastEvent() {
    }

    protected AbilityCastEvent(AbilityCastEvent parent) {
        super(parent);
    }

    @Override
    public AbilityCastEvent createChild() {
        return new AbilityCastEvent(this);
    }

    public Data invoke(Entity entity, Ability ability, SkillContext skillContext) {
        return this.invoke(new Data(entity, ability, skillContext));
    }

    /**
     * Read-only holder: listeners can inspect the entity, ability and context but cannot replace
     * any of them.
     */
    public static class Data {
        private final Entity entity;
        private final Ability ability;
        private final SkillContext skillContext;

        public Data(Entity entity, Ability ability, SkillContext skillContext) {
            this.entity = entity;
            this.ability = ability;
            this.skillContext = skillContext;
        }

        public Ability getAbility() {
            return this.ability;
        }

        public SkillContext getSkillContext() {
            return this.skillContext;
        }

        public Entity getEntity() {
            return this.entity;
        }
    }
}
