/*
 * Chases its target and, one attack at a time, chooses between attack 1 (slash) and attack 2
 * (kick) by distance. waitingForAttack records that an attack was started so the cooldown restarts
 * on the tick it finishes. The cooldown counts down only while no attack is running.
 */
package selnenor.vault.entity.ai.greed;

import selnenor.vault.entity.ai.GoalTask;
import selnenor.vault.entity.entity.greed.death.DeathGuardEntity;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

public class DeathGuardAttackGoal extends GoalTask<DeathGuardEntity> {
    /**
     * Integer division gives 4; the reset and the first decrement happen in the same tick, so the
     * next attack can start 3 ticks after one ends.
     */
    private static final int COOLDOWN_TICKS = 40 / 10;
    private static final double SLASH_RANGE_SQR = 3.0 * 3.0;
    private static final double KICK_RANGE_SQR = 4.0 * 4.0;
    /**
     * Unlike its neighbours this is not a squared radius: it is about 2.24 blocks.
     */
    private static final double KICK_PREFERRED_RANGE_SQR = 5.0;
    private static final double FAR_CHASE_SPEED = 1.35;
    private static final double CLOSE_CHASE_SPEED = 1.2;

    private int cooldown;
    private boolean waitingForAttack;

    public DeathGuardAttackGoal(DeathGuardEntity entity) {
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
        DeathGuardEntity mob = this.getEntity();
        LivingEntity target = mob.m_5448_();

        if (target == null) {
            return;
        }

        double distanceSqr = mob.m_20280_(target);
        mob.m_21563_().m_24960_(target, 40.0F, 40.0F);

        if (mob.isAttacking()) {
            mob.m_21573_().m_26573_();
        } else if (distanceSqr > SLASH_RANGE_SQR) {
            // Chases only outside slash range, and faster beyond kick range.
            mob.m_21573_().m_5624_(target, distanceSqr > KICK_RANGE_SQR ? FAR_CHASE_SPEED : CLOSE_CHASE_SPEED);
        } else {
            mob.m_21573_().m_26573_();
        }

        if (this.waitingForAttack && !mob.isAttacking()) {
            this.waitingForAttack = false;
            this.cooldown = COOLDOWN_TICKS;
        }

        if (!mob.isAttacking() && this.cooldown > 0) {
            --this.cooldown;
        }

        if (!mob.isAttacking() && this.cooldown <= 0) {
            // Kicks whenever the target is between about 2.24 and 4 blocks away. Closer, it kicks
            // with 35% chance and otherwise slashes, e.g. at 2 blocks (4.0 squared). Beyond 4
            // blocks nothing starts.
            if (distanceSqr <= KICK_RANGE_SQR && (distanceSqr >= KICK_PREFERRED_RANGE_SQR || this.getRandom().nextFloat() < 0.35F)) {
                mob.startAttack((byte) 2);
                this.waitingForAttack = true;
            } else if (distanceSqr <= SLASH_RANGE_SQR) {
                mob.startAttack((byte) 1);
                this.waitingForAttack = true;
            }
        }
    }

    @Override
    public void m_8041_() {
        this.getEntity().m_21573_().m_26573_();
        this.waitingForAttack = false;
    }
}
