// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.ai.util.DefaultRandomPos (only what the mod uses).
package net.minecraft.world.entity.ai.util;

import javax.annotation.Nullable;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class DefaultRandomPos {
    /**
     * Picks any random point with no path or block checks and never gives null, unlike the game,
     * which can return null.
     */
    @Nullable
    public static Vec3 m_148403_(PathfinderMob mob, int horizontal, int vertical) {
        double angle = mob.m_21187_().nextDouble() * Math.PI * 2.0D;
        double distance = mob.m_21187_().nextDouble() * horizontal;
        double dy = (mob.m_21187_().nextDouble() * 2.0D - 1.0D) * vertical;
        return new Vec3(mob.m_20185_() + Math.cos(angle) * distance, mob.m_20186_() + dy, mob.m_20189_() + Math.sin(angle) * distance);
    }

    @Nullable
    public static Vec3 m_148407_(PathfinderMob mob, int horizontal, int vertical, Vec3 awayFrom) {
        Vec3 away = mob.m_20182_().m_82546_(awayFrom);
        if (away.m_82556_() < 1.0E-6D) {
            return m_148403_(mob, horizontal, vertical);
        }
        Vec3 step = away.m_82541_().m_82490_(horizontal);
        double dy = (mob.m_21187_().nextDouble() * 2.0D - 1.0D) * vertical;
        return new Vec3(mob.m_20185_() + step.f_82479_, mob.m_20186_() + dy, mob.m_20189_() + step.f_82481_);
    }
}
