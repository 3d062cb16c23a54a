// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.ai.goal.RangedBowAttackGoal (only what the mod uses).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.RangedAttackMob;

public class RangedBowAttackGoal<T extends Monster & RangedAttackMob> extends Goal {
    private final T mob;
    private final double speedModifier;
    private int attackIntervalMin;
    private final float attackRadiusSqr;
    private int attackTime = -1;
    private int seeTime;

    public RangedBowAttackGoal(T mob, double speed, int interval, float radius) {
        this.mob = mob;
        this.speedModifier = speed;
        this.attackIntervalMin = interval;
        this.attackRadiusSqr = radius * radius;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    public void m_25797_(int interval) {
        this.attackIntervalMin = interval;
    }

    @Override
    public boolean m_8036_() {
        // Starts whenever there is a target; the game also requires the mob to hold a bow.
        return this.mob.m_5448_() != null;
    }

    @Override
    public boolean m_8045_() {
        return this.m_8036_() || !this.mob.m_21573_().m_26571_();
    }

    @Override
    public void m_8056_() {
        super.m_8056_();
        this.mob.m_21561_(true);
    }

    @Override
    public void m_8041_() {
        super.m_8041_();
        this.mob.m_21561_(false);
        this.seeTime = 0;
        this.attackTime = -1;
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8037_() {
        LivingEntity target = this.mob.m_5448_();
        if (target == null) {
            return;
        }
        double distance = this.mob.m_20275_(target.m_20185_(), target.m_20186_(), target.m_20189_());
        boolean canSee = this.mob.m_21574_().m_148306_(target);
        this.seeTime = canSee ? this.seeTime + 1 : 0;
        if (distance <= this.attackRadiusSqr && this.seeTime >= 20) {
            this.mob.m_21573_().m_26573_();
        } else {
            this.mob.m_21573_().m_5624_(target, this.speedModifier);
        }
        this.mob.m_21563_().m_24960_(target, 30.0F, 30.0F);
        // Fires with a fixed power of 1.0 each time the interval runs out while the target is
        // seen, without drawing the bow or strafing as the game does.
        if (--this.attackTime <= 0 && canSee) {
            float power = 1.0F;
            this.mob.m_6504_(target, power);
            this.attackTime = this.attackIntervalMin;
        }
    }
}
