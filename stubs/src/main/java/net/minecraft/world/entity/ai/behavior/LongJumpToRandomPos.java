// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.ai.behavior.LongJumpToRandomPos (only what the mod uses).
package net.minecraft.world.entity.ai.behavior;

import java.util.function.Function;

import com.google.common.collect.ImmutableMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;

public class LongJumpToRandomPos<E extends Mob> extends Behavior<E> {
    private final UniformInt timeBetweenLongJumps;
    private final int maxLongJumpHeight;
    private final int maxLongJumpWidth;
    private final float maxJumpVelocity;
    private final Function<E, SoundEvent> getJumpSound;

    public LongJumpToRandomPos(UniformInt timeBetweenLongJumps, int maxLongJumpHeight, int maxLongJumpWidth, float maxJumpVelocity, Function<E, SoundEvent> getJumpSound) {
        super(ImmutableMap.of(MemoryModuleType.f_148196_, MemoryStatus.VALUE_ABSENT, MemoryModuleType.f_148202_, MemoryStatus.VALUE_ABSENT), 200);
        this.timeBetweenLongJumps = timeBetweenLongJumps;
        this.maxLongJumpHeight = maxLongJumpHeight;
        this.maxLongJumpWidth = maxLongJumpWidth;
        this.maxJumpVelocity = maxJumpVelocity;
        this.getJumpSound = getJumpSound;
    }

    @Override
    protected boolean m_6114_(ServerLevel level, E mob) {
        return mob.m_20096_() && !mob.m_20069_() && !mob.m_20077_();
    }

    @Override
    protected void m_6735_(ServerLevel level, E mob, long gameTime) {
        // Picks a random direction and distance and jumps at once, checking no landing block and
        // never using the jump sound function, unlike the game, which searches for a reachable
        // landing spot first and plays that sound.
        double angle = level.f_46441_.nextDouble() * Math.PI * 2.0D;
        double distance = level.f_46441_.nextDouble() * this.maxLongJumpWidth;
        double dx = Math.cos(angle) * distance;
        double dz = Math.sin(angle) * distance;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        if (horizontal < 1.0E-4D) {
            return;
        }
        double speed = Math.min(this.maxJumpVelocity, horizontal / 10.0D);
        mob.m_20334_(dx / horizontal * speed, Math.min(this.maxLongJumpHeight * 0.1D, this.maxJumpVelocity), dz / horizontal * speed);
        mob.m_6274_().m_21879_(MemoryModuleType.f_148202_, true);
    }

    @Override
    protected void m_6732_(ServerLevel level, E mob, long gameTime) {
        mob.m_6274_().m_21879_(MemoryModuleType.f_148196_, this.timeBetweenLongJumps.m_142270_(level.f_46441_));
    }
}
