// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal (only what the mod uses).
package net.minecraft.world.entity.ai.goal;

import javax.annotation.Nullable;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class WaterAvoidingRandomStrollGoal extends RandomStrollGoal {
    protected final float f_25985_;

    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speed) {
        this(mob, speed, 0.001F);
    }

    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speed, float probability) {
        super(mob, speed);
        this.f_25985_ = probability;
    }

    @Nullable
    @Override
    protected Vec3 m_7037_() {
        // Ignores the stored probability and water; the game picks a land position when in water,
        // or with that probability.
        return super.m_7037_();
    }
}
