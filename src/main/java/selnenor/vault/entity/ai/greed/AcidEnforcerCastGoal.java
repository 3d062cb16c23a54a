/*
 * Drives a ranged caster mob against its current target each tick. It keeps facing the target,
 * repulses when the target is within 3 blocks, replans movement every 6 ticks to hold an 8 to 12
 * block band, and starts casts within 20 blocks. Whether a cast is running is read from the mob.
 * The goal only notices when a cast it started has ended, then runs a cooldown that counts down
 * only while the mob is not casting.
 */
package selnenor.vault.entity.ai.greed;

import selnenor.vault.entity.ai.GoalTask;
import selnenor.vault.entity.entity.greed.acid.AcidEnforcerEntity;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

public class AcidEnforcerCastGoal extends GoalTask<AcidEnforcerEntity> {

    /**
     * Set when a started cast ends and decremented on that same tick, so the next cast begins 19
     * ticks after the tick the cast ended.
     */
    private static final int COOLDOWN_TICKS = 20;
    private static final int REPULSE_COOLDOWN = 60;
    /**
     * Squared distance, so the repulse fires only when the target is under 3 blocks away.
     */
    private static final double REPULSE_RANGE_SQR = 9.0;

    /**
     * Under 6 blocks the mob retreats diagonally, and any cast it starts is type 2.
     */
    private static final double CLOSE_RANGE_SQR = 6.0 * 6.0;
    // Stay at medium range from the target
    private static final double IDEAL_MIN_DIST_SQR = 8.0 * 8.0;
    private static final double IDEAL_MAX_DIST_SQR = 12.0 * 12.0;
    /**
     * Casts start only within 20 blocks; farther out the mob just advances.
     */
    private static final double CAST_MAX_DIST_SQR = 20.0 * 20.0;

    private int cooldown;
    private int repulseCooldown;
    /**
     * True from the tick a cast is started until the first tick the mob no longer reports casting;
     * that change is what arms the cooldown.
     */
    private boolean waitingForCast;
    private int pathRecalcTimer;
    /**
     * Used only by medium-range casts; close-range type 2 casts leave it unchanged.
     */
    private boolean lastCastWasBolt;

    public AcidEnforcerCastGoal(AcidEnforcerEntity entity) {
        super(entity);
        // Claims movement and look, so goals needing either cannot run alongside this one.
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        return this.getEntity().m_5448_() != null;
    }

    @Override
    public boolean m_8045_() {
        // Unlike the start check, staying active also requires the mob to be alive.
        return this.getEntity().m_5448_() != null && this.getEntity().m_6084_();
    }

    @Override
    public void m_8056_() {
        // Zero makes the first tick's pre-decrement reach -1, so movement is planned at once.
        this.pathRecalcTimer = 0;
    }

    @Override
    public void m_8037_() {
        AcidEnforcerEntity mob = this.getEntity();
        LivingEntity target = mob.m_5448_();
        if (target == null) {
            return;
        }
        double distSqr = mob.m_20280_(target);

        // Always face the target
        mob.m_21563_().m_24960_(target, 30.0F, 30.0F);

        // Close-range repulse
        if (this.repulseCooldown > 0) {
            // Counts down every tick, casting or not, so the 60-tick repulse wait also runs during
            // casts.
            this.repulseCooldown--;
        }
        if (!mob.isCasting() && this.repulseCooldown <= 0 && distSqr < REPULSE_RANGE_SQR) {
            mob.performRepulse();
            this.repulseCooldown = REPULSE_COOLDOWN;
        }

        // Manage movement
        if (--this.pathRecalcTimer <= 0) {
            this.pathRecalcTimer = 6;
            this.updateMovement(mob, target, distSqr);
        }

        // Track cast finish -> start attack cooldown
        if (this.waitingForCast && !mob.isCasting()) {
            this.waitingForCast = false;
            this.cooldown = COOLDOWN_TICKS;
        }
        if (!mob.isCasting() && this.cooldown > 0) {
            this.cooldown--;
        }

        // Initiate cast attempt
        if (!mob.isCasting() && this.cooldown <= 0 && distSqr <= CAST_MAX_DIST_SQR) {
            byte type;
            // Example at 7 blocks (49 squared): not under 36, so the toggle starting at false
            // gives type 1, then type 2, then type 1 again.
            if (distSqr < CLOSE_RANGE_SQR) {
                // Very close: prioritize Wave
                type = 2;
            } else {
                // Medium range: alternate Bolt and Wave
                type = this.lastCastWasBolt ? (byte) 2 : (byte) 1;
                this.lastCastWasBolt = !this.lastCastWasBolt;
            }
            mob.startCast(type);
            this.waitingForCast = true;
        }
    }

    /**
     * Maintains medium distance from the target. Advances when too far,
     * strafes at ideal range and backs off when too close.
     */
    private void updateMovement(AcidEnforcerEntity mob, LivingEntity target, double distSqr) {
        // Bands by squared distance: under 36 while not casting retreats diagonally, over 144
        // chases, 64 to 144 strafes. Anything else, meaning 6 to 8 blocks or under 6 while
        // casting, backs off slowly.
        if (distSqr < CLOSE_RANGE_SQR && !mob.isCasting()) {
            // Too close: retreat diagonally away from the target
            Vec3 awayDir = mob.m_20182_().m_82546_(target.m_20182_()).m_82541_();
            // Perpendicular to the away vector
            Vec3 perpendicular = new Vec3(-awayDir.f_82481_, 0.0D, awayDir.f_82479_);
            // Mix away + perpendicular for diagonal retreat
            Vec3 retreatDir = awayDir.m_82549_(perpendicular.m_82490_(0.4D)).m_82541_();
            // Example: away (1,0,0) gives perpendicular (0,0,1), and the mix is (1,0,0.4)
            // normalized, about (0.93,0,0.37), so the point lies 6 blocks out and is walked to at
            // speed 1.3.
            Vec3 retreatPos = mob.m_20182_().m_82549_(retreatDir.m_82490_(6.0D));
            mob.m_21573_().m_26519_(retreatPos.f_82479_, retreatPos.f_82480_, retreatPos.f_82481_, 1.3D);
        } else if (distSqr > IDEAL_MAX_DIST_SQR) {
            // Too far: advance toward the target
            mob.m_21573_().m_5624_(target, 1.1D);
        } else if (distSqr >= IDEAL_MIN_DIST_SQR) {
            // In the ideal band: slow lateral strafing
            Vec3 toTarget = target.m_20182_().m_82546_(mob.m_20182_()).m_82541_();
            Vec3 perpendicular = new Vec3(-toTarget.f_82481_, 0.0D, toTarget.f_82479_);
            // The side is chosen again at each 6-tick replan, so the strafe can flip direction
            // that often.
            if (this.getRandom().nextFloat() < 0.5F) {
                perpendicular = perpendicular.m_82490_(-1.0D);
            }
            // The perpendicular has zero height, so the strafe point is 3 blocks to the side at
            // the mob's own height.
            Vec3 strafePos = mob.m_20182_().m_82549_(perpendicular.m_82490_(3.0D));
            mob.m_21573_().m_26519_(strafePos.f_82479_, strafePos.f_82480_, strafePos.f_82481_, 0.9D);
        } else {
            // Inner band: slowly back off to re-enter ideal band
            Vec3 awayDir = mob.m_20182_().m_82546_(target.m_20182_()).m_82541_();
            Vec3 retreatPos = mob.m_20182_().m_82549_(awayDir.m_82490_(3.0D));
            mob.m_21573_().m_26519_(retreatPos.f_82479_, retreatPos.f_82480_, retreatPos.f_82481_, 1.0D);
        }
    }

    @Override
    public void m_8041_() {
        // Only navigation is stopped; the cooldowns and cast tracking keep their values into the
        // next activation.
        this.getEntity().m_21573_().m_26573_();
    }
}
