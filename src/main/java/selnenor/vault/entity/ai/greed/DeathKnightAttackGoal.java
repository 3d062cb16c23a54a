/*
 * Walks toward its target at 1.1 until within 3 blocks, then stands and attacks. waitingForAttack
 * records a started attack so the 10-tick cooldown begins on the tick it ends. The cooldown counts
 * down only between attacks.
 */
package selnenor.vault.entity.ai.greed;

import selnenor.vault.entity.ai.GoalTask;
import selnenor.vault.entity.entity.greed.death.DeathKnightEntity;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

public class DeathKnightAttackGoal extends GoalTask<DeathKnightEntity> {
    private static final int COOLDOWN_TICKS = 10;
    private static final double ATTACK_RANGE_SQR = 3.0 * 3.0;

    private int cooldown;
    private boolean waitingForAttack;

    public DeathKnightAttackGoal(DeathKnightEntity entity) {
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
        DeathKnightEntity mob = this.getEntity();
        LivingEntity target = mob.m_5448_();

        if (target == null) {
            return;
        }

        double distanceSqr = mob.m_20280_(target);
        mob.m_21563_().m_24960_(target, 30.0F, 30.0F);

        // Navigation stops during an attack and within range; walking resumes only when the target
        // is beyond 3 blocks.
        if (mob.isAttacking()) {
            mob.m_21573_().m_26573_();
        } else if (distanceSqr > ATTACK_RANGE_SQR) {
            mob.m_21573_().m_5624_(target, 1.1);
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

        // If the target is out of range when the cooldown reaches 0, it stays at 0 and the attack
        // starts on the first tick the target is back in range. Because the reset tick also
        // decrements, the earliest next attack is 9 ticks after one ends.
        if (!mob.isAttacking() && this.cooldown <= 0 && distanceSqr <= ATTACK_RANGE_SQR) {
            mob.startAttack();
            this.waitingForAttack = true;
        }
    }

    @Override
    public void m_8041_() {
        this.getEntity().m_21573_().m_26573_();
        this.waitingForAttack = false;
    }
}
