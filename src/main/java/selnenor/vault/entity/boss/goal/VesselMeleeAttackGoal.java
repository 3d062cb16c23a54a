/*
 * A melee chase goal for TheVesselEntity. Each tick it looks at the target and, unless an attack
 * is already running, chooses one action: a forced lightning-storm spell when the target stays
 * well above it, a runaway clap when far away, a dash at middle range, or pathing toward the
 * target with a melee attack once in reach. It holds the MOVE and LOOK flags and keeps running
 * while the target is alive, dropping a player target that reports m_7500_ or m_5833_.
 */
package selnenor.vault.entity.boss.goal;

import selnenor.vault.entity.boss.TheVesselEntity;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

public class VesselMeleeAttackGoal extends Goal {
    private final TheVesselEntity vessel;
    private int pathRecalcCooldown;

    /**
     * A target more than 2.5 above the vessel counts toward the height counter.
     */
    private static final double HEIGHT_CHEESE_THRESHOLD = 2.5;
    /**
     * Counts consecutive ticks above the threshold; reset on any tick at or below it.
     */
    private int heightCheeseTicks;

    public VesselMeleeAttackGoal(TheVesselEntity vessel) {
        this.vessel = vessel;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        LivingEntity target = this.vessel.m_5448_();
        return target != null && target.m_6084_();
    }

    @Override
    public boolean m_8045_() {
        LivingEntity target = this.vessel.m_5448_();
        if (target == null || !target.m_6084_()) {
            return false;
        } else {
            return !(target instanceof Player player) || !player.m_7500_() && !player.m_5833_();
        }
    }

    @Override
    public void m_8056_() {
        this.vessel.m_21561_(true);
        // Zero makes the first tick request a path at once.
        this.pathRecalcCooldown = 0;
    }

    @Override
    public void m_8041_() {
        this.vessel.m_21561_(false);
        this.vessel.m_21573_().m_26573_();
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8037_() {
        LivingEntity target = this.vessel.m_5448_();
        if (target == null) return;

        this.vessel.m_21563_().m_24960_(target, 30.0F, 30.0F);

        // Looking runs even mid-attack; everything after waits until the attack ends, which also
        // pauses the height counter.
        if (this.vessel.isAttacking()) {
            return;
        }

        double heightDiff = target.m_20186_() - this.vessel.m_20186_();
        if (heightDiff > HEIGHT_CHEESE_THRESHOLD) {
            this.heightCheeseTicks++;

            // Fires on the 41st consecutive tick above the threshold, then the count starts again
            // from zero.
            if (this.heightCheeseTicks > 40) {
                this.heightCheeseTicks = 0;
                this.vessel.forceSpellLightningStorm();
                return;
            }
        } else {
            this.heightCheeseTicks = 0;
        }

        double distSq = this.vessel.m_20280_(target);
        // Beyond 12 blocks (144 squared) navigation is stopped before the clap; if teleport isn't
        // available, the goal falls through to the later checks.
        if (distSq > 144.0 && this.vessel.canStartTeleport()) {
            this.vessel.m_21573_().m_26573_();
            this.vessel.startRunawayClap();
            return;
        }

        // Dashes only between 5 and 12 blocks; when tryDashAttack returns false, the goal paths
        // and may still melee.
        if (distSq > 25.0 && distSq <= 144.0 && this.vessel.canStartMeleeAttack() && this.vessel.tryDashAttack()) {
            return;
        }

        this.updatePathing(target, distSq);

        double reach = this.vessel.getAttackReach();
        // Squared reach plus target width: reach 3 and width 0.6 give 9.6, about 3.1 blocks.
        double reachSq = reach * reach + target.m_20205_();
        if (distSq <= reachSq && this.vessel.canStartMeleeAttack()) {
            this.vessel.startMeleeAttack();
        }
    }

    /**
     * Repaths when the countdown reaches zero, then waits 4 to 10 ticks, plus 10 beyond 32 blocks
     * or plus 5 beyond 16 blocks. Example: distSq 400 (20 blocks) gives a wait of 9 to 15 ticks.
     */
    private void updatePathing(LivingEntity target, double distSq) {
        this.pathRecalcCooldown = Math.max(0, this.pathRecalcCooldown - 1);
        if (this.pathRecalcCooldown <= 0) {
            this.vessel.m_21573_().m_5624_(target, 1.0);
            this.pathRecalcCooldown = 4 + this.vessel.m_21187_().nextInt(7);

            if (distSq > 1024.0) {
                this.pathRecalcCooldown += 10;
            } else if (distSq > 256.0) {
                this.pathRecalcCooldown += 5;
            }
        }
    }
}
