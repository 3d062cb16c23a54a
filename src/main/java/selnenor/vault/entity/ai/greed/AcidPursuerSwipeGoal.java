/*
 * Chases the target at 1.2 times speed and, instead of hitting at once, starts a swipe whose
 * callback applies the hit later.
 */
package selnenor.vault.entity.ai.greed;

import selnenor.vault.entity.entity.greed.acid.AcidPursuerEntity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;

/**
 * Melee goal whose hit is applied when the pursuer's swipe lands rather than immediately.
 */
public class AcidPursuerSwipeGoal extends MeleeAttackGoal {
    private static final double CHASE_SPEED_MODIFIER = 1.2D;

    private final AcidPursuerEntity pursuer;

    public AcidPursuerSwipeGoal(AcidPursuerEntity pursuer) {
        super(pursuer, CHASE_SPEED_MODIFIER, true);
        this.pursuer = pursuer;
    }

    @Override
    public void m_8037_() {
        super.m_8037_();

        // Stand still while swiping
        if (this.pursuer.isSwiping()) {
            this.f_25540_.m_21573_().m_26573_();
        }
    }

    @Override
    protected void m_6739_(LivingEntity enemy, double distanceSqr) {
        // Only one swipe at a time; a new one needs the enemy within attack reach and m_25564_ to
        // pass.
        if (!this.pursuer.isSwiping() && distanceSqr <= m_6639_(enemy) && this.m_25564_()) {
            this.m_25563_();
            this.pursuer.startSwipe(() -> this.landSwipe(enemy));
        }
    }

    /**
     * Runs when the swipe lands, so it checks again that the enemy is alive and still within
     * reach; a target that stepped away takes nothing.
     */
    private void landSwipe(LivingEntity enemy) {
        if (enemy.m_6084_() && this.f_25540_.m_20280_(enemy) <= m_6639_(enemy)) {
            this.f_25540_.m_6674_(InteractionHand.MAIN_HAND);
            this.f_25540_.m_7327_(enemy);
        }
    }

    /**
     * Also asks the pursuer to cancel any swipe in progress when the goal ends.
     */
    @Override
    public void m_8041_() {
        super.m_8041_();
        this.pursuer.cancelSwipe();
    }
}
