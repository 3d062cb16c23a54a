/*
 * Runs a leap-and-slam attack for a mob. The start check waits out a cooldown and needs a target
 * within RADIUS while the mob stands on the ground. Start adds an upward kick, the goal lasts
 * while the mob is airborne, and stop deals the slam and rearms the cooldown. The leaped flag
 * carries state from start to stop, so only a stop that follows a leap hurts anything.
 */
package selnenor.vault.entity.ai;

import java.util.EnumSet;
import java.util.function.Predicate;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * An area slam: a mob with a target close by leaps, and on landing hurts and throws back every
 * living entity within RADIUS that the filter accepts (never itself), with its attack damage.
 */
public class AOEGoal<T extends Mob> extends GoalTask<T> {

    public static final double RADIUS = 4.0D;
    private static final int COOLDOWN = 100;

    private final Predicate<LivingEntity> filter;
    /**
     * Counts down by one per start check, not per tick, so COOLDOWN is a number of checks; it is
     * reset to COOLDOWN on every stop.
     */
    private int cooldown;
    private boolean leaped;

    public AOEGoal(T entity, Predicate<LivingEntity> filter) {
        super(entity);
        this.filter = filter;
        // Claiming MOVE and JUMP keeps other movement goals from steering the mob during the leap.
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.JUMP));
    }

    @Override
    public boolean m_8036_() {
        if (this.cooldown > 0) {
            this.cooldown--;
            return false;
        }
        LivingEntity target = this.getEntity().m_5448_();
        // Squared distances avoid a square root: a 4 block radius gives a limit of 16.
        return target != null && this.getEntity().m_20096_() && this.getEntity().m_20280_(target) <= RADIUS * RADIUS;
    }

    @Override
    public boolean m_8045_() {
        return this.leaped && !this.getEntity().m_20096_();
    }

    @Override
    public void m_8056_() {
        this.getEntity().m_20256_(this.getEntity().m_20184_().m_82520_(0.0D, 0.6D, 0.0D));
        this.leaped = true;
    }

    @Override
    public void m_8041_() {
        if (this.leaped) {
            this.slam();
        }
        this.leaped = false;
        this.cooldown = COOLDOWN;
    }

    private void slam() {
        T mob = this.getEntity();
        Vec3 center = mob.m_20182_();
        float damage = (float) mob.m_21133_(Attributes.f_22281_);
        // The box is a prefilter 8 blocks across, from 1 below to 2 above the mob; the squared
        // check below trims its corners to a 4 block sphere.
        AABB box = new AABB(center.f_82479_ - RADIUS, center.f_82480_ - 1.0D, center.f_82481_ - RADIUS,
                center.f_82479_ + RADIUS, center.f_82480_ + 2.0D, center.f_82481_ + RADIUS);
        for (LivingEntity victim : this.getWorld().m_6443_(LivingEntity.class, box, e -> e != mob && this.filter.test(e))) {
            if (victim.m_20238_(center) > RADIUS * RADIUS) {
                continue;
            }
            // Knockback only follows damage that landed. For a victim 3 blocks due east at the
            // same height, the push is (1.2, 0.5, 0): 1.2 away from the centre and 0.5 up.
            if (victim.m_6469_(DamageSource.m_19370_(mob), damage)) {
                Vec3 push = victim.m_20182_().m_82546_(center).m_82541_().m_82490_(1.2D);
                victim.m_5997_(push.f_82479_, 0.5D, push.f_82481_);
            }
        }
    }
}
