/*
 * Approaches until the target is visible within 7 blocks, and casts spell 1 or 2 whenever the
 * target is visible within 12 blocks. Navigation stops while casting. waitingForCast restarts the
 * 20-tick cooldown on the tick a cast ends.
 */
package selnenor.vault.entity.ai.greed;

import selnenor.vault.entity.ai.GoalTask;
import selnenor.vault.entity.entity.greed.death.DeathInquisitorEntity;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

public class DeathInquisitorCastGoal extends GoalTask<DeathInquisitorEntity> {
    private static final int COOLDOWN_TICKS = 20;
    private static final double CAST_RANGE_SQR = 12.0 * 12.0;
    private static final double IDEAL_RANGE_SQR = 7.0 * 7.0;

    private int cooldown;
    private boolean waitingForCast;

    public DeathInquisitorCastGoal(DeathInquisitorEntity entity) {
        super(entity);
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        return this.getEntity().m_5448_() != null;
    }

    @Override
    public boolean m_8045_() {
        return this.getEntity().m_5448_() != null && this.getEntity().m_6084_();
    }

    @Override
    public void m_8037_() {
        DeathInquisitorEntity mob = this.getEntity();
        LivingEntity target = mob.m_5448_();

        if (target == null) {
            return;
        }

        double distanceSqr = mob.m_20280_(target);
        boolean canSeeTarget = mob.m_21574_().m_148306_(target);
        mob.m_21563_().m_24960_(target, 30.0F, 30.0F);

        if (mob.isCasting()) {
            mob.m_21573_().m_26573_();
        } else if (distanceSqr > IDEAL_RANGE_SQR || !canSeeTarget) {
            mob.m_21573_().m_5624_(target, 1.05);
        } else {
            mob.m_21573_().m_26573_();
        }

        // Reset and first decrement share a tick, so the next cast can begin 19 ticks after one
        // ends.
        if (this.waitingForCast && !mob.isCasting()) {
            this.waitingForCast = false;
            this.cooldown = COOLDOWN_TICKS;
        }

        if (!mob.isCasting() && this.cooldown > 0) {
            --this.cooldown;
        }

        if (!mob.isCasting() && this.cooldown <= 0 && distanceSqr <= CAST_RANGE_SQR && canSeeTarget) {
            // Spell 1 or 2 with equal odds.
            mob.startCast(this.getRandom().nextBoolean() ? (byte) 1 : (byte) 2);
            this.waitingForCast = true;
        }
    }

    @Override
    public void m_8041_() {
        this.getEntity().m_21573_().m_26573_();
        this.waitingForCast = false;
    }
}
