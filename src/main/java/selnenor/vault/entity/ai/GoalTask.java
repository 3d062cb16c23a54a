package selnenor.vault.entity.ai;

import java.util.Random;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;

/**
 * A goal bound to one entity, with shortcuts to that entity, its level and the level's random.
 */
public abstract class GoalTask<T extends LivingEntity> extends Goal {

    private final T entity;

    public GoalTask(T entity) {
        this.entity = entity;
    }

    public T getEntity() {
        return this.entity;
    }

    public Level getWorld() {
        return this.entity.f_19853_;
    }

    public Random getRandom() {
        return this.entity.f_19853_.m_5822_();
    }
}
