// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.ai.behavior.PrepareRamNearestTarget (only what the mod uses).
package net.minecraft.world.entity.ai.behavior;

import java.util.function.Function;
import java.util.function.ToIntFunction;

import com.google.common.collect.ImmutableMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;

public class PrepareRamNearestTarget<E extends PathfinderMob> extends Behavior<E> {
    private final ToIntFunction<E> getCooldownOnFail;
    private final int minRamDistance;
    private final int maxRamDistance;
    private final float walkSpeed;
    private final TargetingConditions ramTargeting;
    private final int ramPrepareTime;
    private final Function<E, SoundEvent> getPrepareRamSound;
    private LivingEntity target;
    private long reachedAt = -1L;

    public PrepareRamNearestTarget(ToIntFunction<E> getCooldownOnFail, int minRamDistance, int maxRamDistance, float walkSpeed, TargetingConditions ramTargeting,
            int ramPrepareTime, Function<E, SoundEvent> getPrepareRamSound) {
        super(ImmutableMap.of(MemoryModuleType.f_148199_, MemoryStatus.VALUE_ABSENT, MemoryModuleType.f_148203_, MemoryStatus.VALUE_ABSENT), 160);
        this.getCooldownOnFail = getCooldownOnFail;
        this.minRamDistance = minRamDistance;
        this.maxRamDistance = maxRamDistance;
        this.walkSpeed = walkSpeed;
        this.ramTargeting = ramTargeting;
        this.ramPrepareTime = ramPrepareTime;
        this.getPrepareRamSound = getPrepareRamSound;
    }

    @Override
    protected boolean m_6114_(ServerLevel level, E mob) {
        this.target = null;
        double best = Double.MAX_VALUE;
        // Scans entities in a box here, where the game reads its nearest visible living entities
        // memory.
        for (LivingEntity candidate : level.m_45976_(LivingEntity.class, mob.m_142469_().m_82400_(this.maxRamDistance * 2.0D))) {
            if (candidate != mob && this.ramTargeting.m_26885_(mob, candidate)) {
                double distance = mob.m_20280_(candidate);
                if (distance < best) {
                    best = distance;
                    this.target = candidate;
                }
            }
        }
        return this.target != null;
    }

    @Override
    protected void m_6735_(ServerLevel level, E mob, long gameTime) {
        this.reachedAt = -1L;
        if (this.target != null) {
            mob.m_21573_().m_5624_(this.target, this.walkSpeed);
        }
    }

    @Override
    protected boolean m_6737_(ServerLevel level, E mob, long gameTime) {
        return this.target != null && this.target.m_6084_();
    }

    @Override
    protected void m_6725_(ServerLevel level, E mob, long gameTime) {
        if (this.target == null) {
            return;
        }
        double distance = Math.sqrt(mob.m_20280_(this.target));
        // The prepare sound function is never used here, unlike the game, which plays that sound
        // once the mob stops to prepare.
        if (this.reachedAt < 0L && distance >= this.minRamDistance && distance <= this.maxRamDistance) {
            mob.m_21573_().m_26573_();
            this.reachedAt = gameTime;
        }
        if (this.reachedAt >= 0L && gameTime - this.reachedAt >= this.ramPrepareTime) {
            mob.m_6274_().m_21879_(MemoryModuleType.f_148203_, this.target.m_20182_());
            this.target = null;
        }
    }

    @Override
    protected void m_6732_(ServerLevel level, E mob, long gameTime) {
        if (!mob.m_6274_().m_21874_(MemoryModuleType.f_148203_)) {
            mob.m_6274_().m_21879_(MemoryModuleType.f_148199_, this.getCooldownOnFail.applyAsInt(mob));
        }
        this.target = null;
        this.reachedAt = -1L;
    }
}
