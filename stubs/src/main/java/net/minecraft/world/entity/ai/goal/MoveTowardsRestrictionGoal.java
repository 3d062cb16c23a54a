// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal (only what the mod uses).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;

public class MoveTowardsRestrictionGoal extends Goal {
    private final PathfinderMob mob;
    private double wantedX;
    private double wantedY;
    private double wantedZ;
    private final double speedModifier;

    public MoveTowardsRestrictionGoal(PathfinderMob mob, double speed) {
        this.mob = mob;
        this.speedModifier = speed;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        if (!this.mob.m_21536_() || this.mob.m_21444_(this.mob.m_142538_())) {
            return false;
        }
        // Minecraft picks a random spot up to 16 blocks toward the center; this stub walks to the
        // center itself.
        BlockPos center = this.mob.m_21534_();
        this.wantedX = center.m_123341_() + 0.5D;
        this.wantedY = center.m_123342_();
        this.wantedZ = center.m_123343_() + 0.5D;
        return true;
    }

    @Override
    public boolean m_8045_() {
        return !this.mob.m_21573_().m_26571_();
    }

    @Override
    public void m_8056_() {
        this.mob.m_21573_().m_26519_(this.wantedX, this.wantedY, this.wantedZ, this.speedModifier);
    }
}
