package selnenor.vault.entity.ai.greed;

import selnenor.vault.entity.ai.GoalTask;
import selnenor.vault.entity.entity.greed.acid.AcidHunterEntity;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Weaves around the target. It spins up close, shoots from range, and rushes in after each shot.
 */
public class AcidHunterAttackGoal extends GoalTask<AcidHunterEntity> {

    private static final int COOLDOWN_TICKS = 15;

    // Spin attack: close-to-mid range
    private static final double SPIN_RANGE_SQR = 4.5 * 4.5;
    // Shoot: medium to long range
    private static final double SHOOT_MIN_RANGE_SQR = 3.0 * 3.0;
    private static final double SHOOT_MAX_RANGE_SQR = 20.0 * 20.0;

    // Ideal distance the hunter tries to maintain against the target
    private static final double IDEAL_RANGE_SQR = 5.0 * 5.0;

    // How often (in ticks) the hunter re-rolls its lateral strafe direction
    private static final int STRAFE_SWITCH_INTERVAL = 20;
    // After firing a shot, how many ticks it keeps rushing in to close the gap
    private static final int RUSH_TICKS_AFTER_SHOOT = 40;

    private int cooldown;
    private boolean waitingForAttack;
    private boolean strafeRight;
    private int strafeTicks;
    private int pathRecalcTimer;
    private int rushTicks;
    private boolean rushingIn;

    public AcidHunterAttackGoal(AcidHunterEntity entity) {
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
    public void m_8056_() {
        this.pathRecalcTimer = 0;
        this.strafeTicks = 0;
        // A random strafe side is picked and any leftover rush window is cleared. The cooldown is
        // not reset.
        this.strafeRight = this.getRandom().nextBoolean();
        this.rushingIn = false;
        this.rushTicks = 0;
    }

    @Override
    public void m_8037_() {
        AcidHunterEntity mob = this.getEntity();
        LivingEntity target = mob.m_5448_();
        if (target == null) {
            return;
        }
        double distSqr = mob.m_20280_(target);

        // Always face the target so attacks fire in the correct direction
        mob.m_21563_().m_24960_(target, 30.0F, 30.0F);

        // Periodically re-roll the lateral strafe direction
        this.strafeTicks++;
        if (this.strafeTicks >= STRAFE_SWITCH_INTERVAL) {
            this.strafeTicks = 0;
            if (this.getRandom().nextFloat() < 0.5F) {
                this.strafeRight = !this.strafeRight;
            }
        }

        // Manage the post-shot rush-in window
        if (this.rushingIn) {
            this.rushTicks++;
            // The rush ends after 40 ticks or once the hunter reaches spin range.
            if (this.rushTicks >= RUSH_TICKS_AFTER_SHOOT || distSqr <= SPIN_RANGE_SQR) {
                this.rushingIn = false;
                this.rushTicks = 0;
            }
        }

        // The path is only recomputed when not attacking. During an attack, navigation is stopped
        // every tick.
        if (!mob.isAttacking()) {
            // Continuous movement: recalculate path frequently (~4 game ticks)
            if (--this.pathRecalcTimer <= 0) {
                this.pathRecalcTimer = 4;
                this.updateMovement(mob, target, distSqr);
            }
        } else {
            // Stand still while attacking for a stable shot / spin
            mob.m_21573_().m_26573_();
        }

        // Attack just finished, start cooldown appropriate to the attack type
        if (this.waitingForAttack && !mob.isAttacking()) {
            this.waitingForAttack = false;
            byte finishedType = mob.getAttackType();
            this.cooldown = finishedType == 0
                    ? COOLDOWN_TICKS
                    : COOLDOWN_TICKS;
        }

        if (!mob.isAttacking() && this.cooldown > 0) {
            this.cooldown--;
        }

        // Initiate an attack when not busy and off cooldown
        if (!mob.isAttacking() && this.cooldown <= 0) {
            if (distSqr <= SPIN_RANGE_SQR) {
                mob.startSpin();
                this.waitingForAttack = true;
            } else if (distSqr <= SHOOT_MAX_RANGE_SQR && distSqr >= SHOOT_MIN_RANGE_SQR) {
                mob.startShoot();
                this.waitingForAttack = true;
                // rushTicks counts during the shot as well, and movement isn't updated while
                // attacking. The rush path therefore only applies for whatever remains of the 40
                // ticks after the shot ends.
                this.rushingIn = true;
                this.rushTicks = 0;
            }
        }
    }

    /**
     * Blends chasing the target with lateral strafing so the hunter keeps weaving
     * around the target while maintaining a fighting range.
     */
    private void updateMovement(AcidHunterEntity mob, LivingEntity target, double distSqr) {
        Vec3 toTarget = target.m_20182_().m_82546_(mob.m_20182_());
        double dist = Math.sqrt(distSqr);
        Vec3 toTargetNorm = toTarget.m_82541_();

        // Perpendicular to the target direction for strafing
        Vec3 perpendicular = this.strafeRight
                ? new Vec3(-toTargetNorm.f_82481_, 0.0D, toTargetNorm.f_82479_)
                : new Vec3(toTargetNorm.f_82481_, 0.0D, -toTargetNorm.f_82479_);

        if (this.rushingIn) {
            // After a shot, rush hard toward the target to close the gap
            Vec3 destination = mob.m_20182_().m_82549_(toTargetNorm.m_82490_(6.0D));
            mob.m_21573_().m_26519_(destination.f_82479_, destination.f_82480_, destination.f_82481_, 1.5D);
            return;
        }

        // idealDist is 5. The hunter moves in beyond 7 blocks, backs off under 3, and holds
        // distance in between.
        double idealDist = Math.sqrt(IDEAL_RANGE_SQR);
        double forward;
        if (dist > idealDist + 2.0D) {
            forward = 0.7D; // Close the gap
        } else if (dist < idealDist - 2.0D) {
            forward = -0.2D; // Back off slightly
        } else {
            forward = 0.0D;
        }

        double strafeWeight = mob.isAttacking() ? 0.0D : 0.8D;
        // Example: at 8 blocks, forward 0.7 plus strafe 0.8 has length about 1.06. It normalises
        // to about 0.66 toward the target and 0.75 sideways, and the destination is 5 blocks along
        // that. Within the band the motion is purely sideways.
        Vec3 moveDir = toTargetNorm.m_82490_(forward).m_82549_(perpendicular.m_82490_(strafeWeight)).m_82541_();
        Vec3 destination = mob.m_20182_().m_82549_(moveDir.m_82490_(5.0D));
        mob.m_21573_().m_26519_(destination.f_82479_, destination.f_82480_, destination.f_82481_, 1.3D);
    }

    @Override
    public void m_8041_() {
        this.getEntity().m_21573_().m_26573_();
        this.rushingIn = false;
        this.rushTicks = 0;
    }
}
