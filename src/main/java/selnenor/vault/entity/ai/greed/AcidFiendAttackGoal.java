/*
 * Runs a melee mob against its current target. Each tick it faces the target, chases at speed 1.2
 * until within 2.5 blocks and otherwise holds still, and starts an attack when in range and off
 * cooldown. The mob reports whether an attack is running. On the first tick after an attack it
 * started ends, the goal arms a 12-tick cooldown that counts down only while the mob is idle.
 */
package selnenor.vault.entity.ai.greed;

import selnenor.vault.entity.ai.GoalTask;
import selnenor.vault.entity.entity.greed.acid.AcidFiendEntity;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

public class AcidFiendAttackGoal extends GoalTask<AcidFiendEntity> {

    private static final int COOLDOWN_TICKS = 12;
    /**
     * Squared 2.5 blocks (6.25); the same limit decides both where chasing stops and when an
     * attack may start.
     */
    private static final double ATTACK_RANGE_SQR = 2.5 * 2.5;

    private int cooldown;
    private boolean waitingForAttack;

    public AcidFiendAttackGoal(AcidFiendEntity entity) {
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
        AcidFiendEntity mob = this.getEntity();
        LivingEntity target = mob.m_5448_();
        if (target == null) {
            return;
        }

        double distanceSqr = mob.m_20280_(target);
        mob.m_21563_().m_24960_(target, 30.0F, 30.0F);

        // Navigation is halted during an attack so the mob does not keep walking while it strikes.
        if (mob.isAttacking()) {
            mob.m_21573_().m_26573_();
        } else if (distanceSqr > ATTACK_RANGE_SQR) {
            mob.m_21573_().m_5624_(target, 1.2D);
        } else {
            mob.m_21573_().m_26573_();
        }

        // Attack finished, start cooldown
        if (this.waitingForAttack && !mob.isAttacking()) {
            this.waitingForAttack = false;
            this.cooldown = COOLDOWN_TICKS;
        }

        if (!mob.isAttacking() && this.cooldown > 0) {
            this.cooldown--;
        }

        // Initiate attack when in range
        if (!mob.isAttacking() && this.cooldown <= 0 && distanceSqr <= ATTACK_RANGE_SQR) {
            mob.startAttack();
            this.waitingForAttack = true;
        }
    }

    @Override
    public void m_8041_() {
        this.getEntity().m_21573_().m_26573_();
        // Clearing the flag keeps a later activation from arming a cooldown for an attack started
        // before this stop.
        this.waitingForAttack = false;
    }
}
