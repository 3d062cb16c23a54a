/*
 * Controls a melee mob with two attacks chosen by squared distance to its target: type 2 from 5 to
 * 10 blocks, and type 1 within about 2.83 blocks, with no attack in the gap between. Each tick it
 * approaches while out of strike range and stops while attacking. It arms an 18-tick cooldown when
 * an attack it started ends, and the cooldown counts down only while the mob is idle.
 */
package selnenor.vault.entity.ai.greed;

import selnenor.vault.entity.ai.GoalTask;
import selnenor.vault.entity.entity.greed.acid.AcidPriestEntity;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

public class AcidPriestAttackGoal extends GoalTask<AcidPriestEntity> {

    private static final int COOLDOWN_TICKS = 18;
    /**
     * This is a squared value, so the strike range is about 2.83 blocks, not 8.
     */
    private static final double STRIKE_RANGE_SQR = 8.0;
    private static final double CHARGE_TRIGGER_RANGE_SQR = 5.0 * 5.0;
    private static final double CHARGE_MAX_RANGE_SQR = 10.0 * 10.0;

    private int cooldown;
    private boolean waitingForAttack;

    public AcidPriestAttackGoal(AcidPriestEntity entity) {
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
        AcidPriestEntity mob = this.getEntity();
        LivingEntity target = mob.m_5448_();
        if (target == null) {
            return;
        }

        double distanceSqr = mob.m_20280_(target);
        mob.m_21563_().m_24960_(target, 30.0F, 30.0F);

        if (mob.isAttacking()) {
            mob.m_21573_().m_26573_();
        } else if (distanceSqr > STRIKE_RANGE_SQR) {
            // At 5 blocks or more the approach is slower (1.05) than inside 5 blocks (1.15).
            mob.m_21573_().m_5624_(target, distanceSqr >= CHARGE_TRIGGER_RANGE_SQR ? 1.05D : 1.15D);
        } else {
            mob.m_21573_().m_26573_();
        }

        if (this.waitingForAttack && !mob.isAttacking()) {
            this.waitingForAttack = false;
            this.cooldown = COOLDOWN_TICKS;
        }

        if (!mob.isAttacking() && this.cooldown > 0) {
            this.cooldown--;
        }

        if (!mob.isAttacking() && this.cooldown <= 0) {
            // Example: at 7 blocks (49) type 2 starts. At 4 blocks (16) neither branch applies, so
            // the mob keeps closing in until the squared distance is 8 or less. Beyond 10 blocks
            // it only approaches.
            if (distanceSqr >= CHARGE_TRIGGER_RANGE_SQR && distanceSqr <= CHARGE_MAX_RANGE_SQR) {
                mob.startAttack((byte) 2);
                this.waitingForAttack = true;
            } else if (distanceSqr <= STRIKE_RANGE_SQR) {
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
