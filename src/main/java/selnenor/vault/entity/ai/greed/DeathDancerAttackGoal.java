/*
 * Drives melee for a DeathDancerEntity while m_5448_() returns a non-null entity. Each m_8037_
 * call aims m_21563_() at that entity and repaths toward it at most every 4 calls, unless an
 * attack is running. It starts attack 2 at 4 to 10 blocks or attack 1 within about 2.83 blocks. An
 * attack counts as finished when isAttacking() turns false while waitingForAttack is set, and that
 * starts the cooldown that gates the next attack.
 */
package selnenor.vault.entity.ai.greed;

import selnenor.vault.entity.ai.GoalTask;
import selnenor.vault.entity.entity.greed.death.DeathDancerEntity;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

public class DeathDancerAttackGoal extends GoalTask<DeathDancerEntity> {
    private static final int COOLDOWN_TICKS = 14;
    /**
     * Distances are squared: 8 is about 2.83 blocks, and 16 and 100 are 4 and 10 blocks. Between
     * roughly 2.83 and 4 blocks no attack starts and the mob keeps closing in.
     */
    private static final double SLASH_RANGE_SQR = 8.0;
    private static final double FORWARD_STRIKE_MIN_RANGE_SQR = 16.0;
    private static final double FORWARD_STRIKE_MAX_RANGE_SQR = 100.0;
    private static final int PATH_RECALC_TICKS = 4;

    private int cooldown;
    private boolean waitingForAttack;
    private int pathRecalcTimer;

    public DeathDancerAttackGoal(DeathDancerEntity entity) {
        super(entity);
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        return getEntity().m_5448_() != null;
    }

    @Override
    public boolean m_8045_() {
        return getEntity().m_5448_() != null && getEntity().m_6084_();
    }

    @Override
    public void m_8056_() {
        // Zero makes the first m_8037_ call repath at once, because the pre-decrement gives -1.
        this.pathRecalcTimer = 0;
    }

    @Override
    public void m_8037_() {
        DeathDancerEntity mob = getEntity();
        LivingEntity target = mob.m_5448_();
        if (target == null) {
            return;
        }

        double distanceSqr = mob.m_20280_(target);
        mob.m_21563_().m_24960_(target, 30.0F, 30.0F);

        if (mob.isAttacking()) {
            mob.m_21573_().m_26573_();
        } else if (--pathRecalcTimer <= 0) {
            pathRecalcTimer = PATH_RECALC_TICKS;
            updateMovement(mob, target, distanceSqr);
        }

        if (waitingForAttack && !mob.isAttacking()) {
            waitingForAttack = false;
            // Set to 14 and decremented in the same call, so the next attack can start 13 calls
            // after the previous one ends.
            cooldown = COOLDOWN_TICKS;
        }

        if (!mob.isAttacking() && cooldown > 0) {
            cooldown--;
        }

        if (!mob.isAttacking() && cooldown <= 0) {
            if (distanceSqr >= FORWARD_STRIKE_MIN_RANGE_SQR && distanceSqr <= FORWARD_STRIKE_MAX_RANGE_SQR) {
                mob.startAttack((byte) 2);
                waitingForAttack = true;
            } else if (distanceSqr <= SLASH_RANGE_SQR) {
                mob.startAttack((byte) 1);
                waitingForAttack = true;
            }
        }
    }

    @Override
    public void m_8041_() {
        getEntity().m_21573_().m_26573_();
        waitingForAttack = false;
    }

    private void updateMovement(DeathDancerEntity mob, LivingEntity target, double distanceSqr) {
        if (distanceSqr > SLASH_RANGE_SQR) {
            // Speed is 1.20 at 4 blocks or more, and 1.35 when closer but still beyond slash
            // range.
            mob.m_21573_().m_5624_(target, distanceSqr >= FORWARD_STRIKE_MIN_RANGE_SQR ? 1.20D : 1.35D);
        } else {
            mob.m_21573_().m_26573_();
        }
    }
}
