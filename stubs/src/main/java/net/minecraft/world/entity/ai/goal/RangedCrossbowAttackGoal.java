// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.ai.goal.RangedCrossbowAttackGoal (only what the mod uses).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.CrossbowAttackMob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.RangedAttackMob;

public class RangedCrossbowAttackGoal<T extends Monster & RangedAttackMob & CrossbowAttackMob> extends Goal {
    private final T f_25805_;
    private final double speedModifier;
    private final float f_25808_;
    private int seeTime;
    private int f_25810_;

    public RangedCrossbowAttackGoal(T mob, double speed, float radius) {
        this.f_25805_ = mob;
        this.speedModifier = speed;
        this.f_25808_ = radius * radius;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        LivingEntity target = this.f_25805_.m_5448_();
        // Checks only for a living target; the game also requires a crossbow in hand.
        return target != null && target.m_6084_();
    }

    @Override
    public void m_8041_() {
        super.m_8041_();
        this.f_25805_.m_21561_(false);
        this.f_25805_.m_6710_(null);
        this.seeTime = 0;
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8037_() {
        LivingEntity target = this.f_25805_.m_5448_();
        if (target == null) {
            return;
        }
        boolean canSee = this.f_25805_.m_21574_().m_148306_(target);
        this.seeTime = canSee ? this.seeTime + 1 : 0;
        double distance = this.f_25805_.m_20280_(target);
        if (distance > this.f_25808_ || this.seeTime < 5) {
            this.f_25805_.m_21573_().m_5624_(target, this.speedModifier);
        } else {
            this.f_25805_.m_21573_().m_26573_();
        }
        this.f_25805_.m_21563_().m_24960_(target, 30.0F, 30.0F);
        // Fires every 20 to 39 ticks while the target is seen, with no crossbow charging or
        // loading step as in the game.
        if (canSee && --this.f_25810_ <= 0) {
            this.f_25805_.m_6504_(target, 1.0F);
            this.f_25810_ = 20 + this.f_25805_.m_21187_().nextInt(20);
        }
    }
}
