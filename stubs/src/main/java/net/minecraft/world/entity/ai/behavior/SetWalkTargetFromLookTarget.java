// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.ai.behavior.SetWalkTargetFromLookTarget (only what the mod uses).
package net.minecraft.world.entity.ai.behavior;

import com.google.common.collect.ImmutableMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;

public class SetWalkTargetFromLookTarget extends Behavior<Mob> {
    private final float speedModifier;
    private final int closeEnoughDistance;

    public SetWalkTargetFromLookTarget(float speedModifier, int closeEnoughDistance) {
        super(ImmutableMap.of());
        this.speedModifier = speedModifier;
        this.closeEnoughDistance = closeEnoughDistance;
    }

    @Override
    protected void m_6735_(ServerLevel level, Mob mob, long gameTime) {
        // Minecraft turns look-target memory into walk-target memory; this stub reads the look
        // control and navigates directly.
        if (mob.m_21563_().m_186069_()) {
            double x = mob.m_21563_().m_24969_();
            double y = mob.m_21563_().m_24970_();
            double z = mob.m_21563_().m_24971_();
            if (mob.m_20275_(x, y, z) > this.closeEnoughDistance * this.closeEnoughDistance) {
                mob.m_21573_().m_26519_(x, y, z, this.speedModifier);
            }
        }
    }
}
