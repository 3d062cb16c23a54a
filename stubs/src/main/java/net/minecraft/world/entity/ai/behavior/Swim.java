// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.ai.behavior.Swim (only what the mod uses).
package net.minecraft.world.entity.ai.behavior;

import com.google.common.collect.ImmutableMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;

public class Swim extends Behavior<Mob> {
    private final float chance;

    public Swim(float chance) {
        super(ImmutableMap.of());
        this.chance = chance;
    }

    @Override
    protected boolean m_6114_(ServerLevel level, Mob mob) {
        // Minecraft also needs water above the mob's jump threshold; here any water or lava
        // counts.
        return mob.m_20069_() || mob.m_20077_();
    }

    @Override
    protected boolean m_6737_(ServerLevel level, Mob mob, long gameTime) {
        return this.m_6114_(level, mob);
    }

    @Override
    protected void m_6725_(ServerLevel level, Mob mob, long gameTime) {
        if (mob.m_21187_().nextFloat() < this.chance) {
            mob.m_21569_().m_24901_();
        }
    }
}
