package selnenor.vault.core.event.common;

import selnenor.vault.core.event.Event;
import selnenor.vault.util.calc.PlayerStat;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.world.entity.LivingEntity;

/**
 * Asks for the value of a player stat of an entity: value starts at the base value, and listeners
 * (gear, talents, curses, powers) change it. The entity may be null, and enemy is the entity on
 * the other side of the hit when there is one.
 */
public class PlayerStatEvent extends Event<PlayerStatEvent, PlayerStatEvent.Data> {

    public PlayerStatEvent() {
    }

    protected PlayerStatEvent(PlayerStatEvent parent) {
        super(parent);
    }

    @Override
    public PlayerStatEvent createChild() {
        return new PlayerStatEvent(this);
    }

    public Data invoke(PlayerStat stat, LivingEntity entity, float value) {
        return this.invoke(new Data(stat, entity, value));
    }

    /**
     * Only asks for the given stat.
     */
    public PlayerStatEvent of(PlayerStat stat) {
        return this.filter(data -> data.getStat() == stat);
    }

    /**
     * Like invoke, with setup run on the data before the listeners (for example to set the enemy).
     */
    public Data invoke(PlayerStat stat, LivingEntity entity, float value, Consumer<Data> setup) {
        Data data = new Data(stat, entity, value);
        setup.accept(data);
        return this.invoke(data);
    }

    public static class Data {
        private final PlayerStat stat;
        private final LivingEntity entity;
        private float value;

        public Data(PlayerStat stat, LivingEntity entity, float value) {
            this.stat = stat;
            this.entity = entity;
            this.value = value;
        }

        public PlayerStat getStat() {
            return this.stat;
        }

        public LivingEntity getEntity() {
            return this.entity;
        }

        public float getValue() {
            return this.value;
        }

        public void setValue(float value) {
            this.value = value;
        }

        private LivingEntity enemy;

        public Optional<LivingEntity> getEnemy() {
            return Optional.ofNullable(this.enemy);
        }

        public void setEnemy(LivingEntity enemy) {
            this.enemy = enemy;
        }
    }
}
