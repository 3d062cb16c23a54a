// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.ai.behavior.LongJumpMidJump (only what the mod uses).
package net.minecraft.world.entity.ai.behavior;

import com.google.common.collect.ImmutableMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;

public class LongJumpMidJump extends Behavior<Mob> {
    private final UniformInt timeBetweenLongJumps;
    private final SoundEvent landingSound;

    public LongJumpMidJump(UniformInt timeBetweenLongJumps, SoundEvent landingSound) {
        super(ImmutableMap.of(MemoryModuleType.f_148202_, MemoryStatus.VALUE_PRESENT), 100);
        this.timeBetweenLongJumps = timeBetweenLongJumps;
        this.landingSound = landingSound;
    }

    @Override
    protected boolean m_6737_(ServerLevel level, Mob mob, long gameTime) {
        return !mob.m_20096_();
    }

    @Override
    protected void m_6732_(ServerLevel level, Mob mob, long gameTime) {
        // The landing sound is stored but never played here, unlike the game, which plays it on
        // landing and also resets friction and pose.
        if (mob.m_20096_()) {
            mob.m_20256_(mob.m_20184_().m_82490_(0.1D));
        }
        mob.m_6274_().m_21936_(MemoryModuleType.f_148202_);
        mob.m_6274_().m_21879_(MemoryModuleType.f_148196_, this.timeBetweenLongJumps.m_142270_(level.f_46441_));
    }
}
