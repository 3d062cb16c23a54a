package selnenor.vault.util.damage;

import java.util.function.Consumer;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Hits that ignore the target's hurt cooldown, so several hits in the same tick (pellets of a
 * "shotgun") all land. The target's own cooldown is put back afterwards.
 */
public class DamageUtil {

    public static <T extends Entity> void shotgunAttack(T entity, Consumer<T> attack) {
        int invulnerableTime = entity.f_19802_;
        entity.f_19802_ = 0;

        try {
            attack.accept(entity);
        } finally {
            entity.f_19802_ = invulnerableTime;
        }
    }

    /**
     * Like {@link #shotgunAttack}, telling whether the hit went through (a living target lost
     * health or died; any other entity was removed).
     */
    public static <T extends Entity> boolean shotgunAttackApply(T entity, Consumer<T> attack) {
        if (entity instanceof LivingEntity living) {
            float before = living.m_21223_();
            shotgunAttack(entity, attack);
            return living.m_21223_() < before || living.m_21224_();
        }

        boolean alive = entity.m_6084_();
        shotgunAttack(entity, attack);
        return alive && !entity.m_6084_();
    }
}
