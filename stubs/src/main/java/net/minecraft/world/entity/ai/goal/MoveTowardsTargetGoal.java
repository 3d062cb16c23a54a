// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.ai.goal.MoveTowardsTargetGoal (only what the mod uses).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;

public class MoveTowardsTargetGoal extends Goal {
    private final PathfinderMob mob;
    @Nullable
    private LivingEntity target;
    private final double speedModifier;
    private final float within;

    public MoveTowardsTargetGoal(PathfinderMob mob, double speed, float within) {
        this.mob = mob;
        this.speedModifier = speed;
        this.within = within;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        this.target = this.mob.m_5448_();
        return this.target != null && this.target.m_20280_(this.mob) <= this.within * this.within;
    }

    @Override
    public boolean m_8045_() {
        return !this.mob.m_21573_().m_26571_() && this.target != null && this.target.m_6084_() && this.target.m_20280_(this.mob) < this.within * this.within;
    }

    @Override
    public void m_8041_() {
        this.target = null;
    }

    @Override
    public void m_8056_() {
        if (this.target != null) {
            // Minecraft walks to a random spot up to 16 blocks toward the target; this stub walks
            // to the target's position.
            this.mob.m_21573_().m_26519_(this.target.m_20185_(), this.target.m_20186_(), this.target.m_20189_(), this.speedModifier);
        }
    }
}
