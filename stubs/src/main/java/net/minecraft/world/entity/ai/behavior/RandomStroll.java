// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.ai.behavior.RandomStroll (only what the mod uses).
package net.minecraft.world.entity.ai.behavior;

import com.google.common.collect.ImmutableMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.phys.Vec3;

public class RandomStroll extends Behavior<PathfinderMob> {
    private final float speedModifier;

    public RandomStroll(float speedModifier) {
        super(ImmutableMap.of());
        this.speedModifier = speedModifier;
    }

    @Override
    protected void m_6735_(ServerLevel level, PathfinderMob mob, long gameTime) {
        Vec3 target = DefaultRandomPos.m_148403_(mob, 10, 7);
        if (target != null) {
            // Paths directly here, while the game instead sets the WALK_TARGET memory and leaves
            // the moving to other behaviors.
            mob.m_21573_().m_26519_(target.f_82479_, target.f_82480_, target.f_82481_, this.speedModifier);
        }
    }
}
