// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.ai.behavior.AnimalPanic (only what the mod uses).
package net.minecraft.world.entity.ai.behavior;

import com.google.common.collect.ImmutableMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.phys.Vec3;

public class AnimalPanic extends Behavior<PathfinderMob> {
    private final float speedMultiplier;

    public AnimalPanic(float speedMultiplier) {
        super(ImmutableMap.of(), 100, 120);
        this.speedMultiplier = speedMultiplier;
    }

    @Override
    protected boolean m_6114_(ServerLevel level, PathfinderMob mob) {
        // Starts from the mob's own last attacker within 100 ticks, where the game instead needs
        // the HURT_BY memory.
        return mob.m_21188_() != null && mob.f_19797_ - mob.m_21213_() < 100;
    }

    @Override
    protected boolean m_6737_(ServerLevel level, PathfinderMob mob, long gameTime) {
        return true;
    }

    @Override
    protected void m_6735_(ServerLevel level, PathfinderMob mob, long gameTime) {
        // Paths once at start here, while the game sets a walk target memory on each tick that its
        // navigation is done.
        Vec3 target = DefaultRandomPos.m_148403_(mob, 5, 4);
        if (target != null) {
            mob.m_21573_().m_26519_(target.f_82479_, target.f_82480_, target.f_82481_, this.speedMultiplier);
        }
    }
}
