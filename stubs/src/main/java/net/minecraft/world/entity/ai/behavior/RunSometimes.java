// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.ai.behavior.RunSometimes (only what the mod uses).
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.entity.LivingEntity;

public class RunSometimes<E extends LivingEntity> extends Behavior<E> {
    private final Behavior<? super E> wrappedBehavior;
    private final UniformInt interval;
    private boolean resetTicks;
    private int ticksUntilNextStart;

    public RunSometimes(Behavior<? super E> wrapped, UniformInt interval) {
        this(wrapped, false, interval);
    }

    public RunSometimes(Behavior<? super E> wrapped, boolean resetTicks, UniformInt interval) {
        super(wrapped.f_22522_);
        this.wrappedBehavior = wrapped;
        this.resetTicks = !resetTicks;
        this.interval = interval;
    }

    @Override
    protected boolean m_6114_(ServerLevel level, E entity) {
        if (!this.wrappedBehavior.m_6114_(level, entity)) {
            return false;
        }
        if (this.resetTicks) {
            this.ticksUntilNextStart = this.interval.m_142270_(level.f_46441_);
            this.resetTicks = false;
        }
        if (this.ticksUntilNextStart > 0) {
            --this.ticksUntilNextStart;
        }
        return !this.resetTicks && this.ticksUntilNextStart == 0;
    }

    @Override
    protected void m_6735_(ServerLevel level, E entity, long gameTime) {
        // Calls the inner start hook directly, so the inner behavior's memory check, status and
        // duration are skipped, unlike the game, which calls its full start and tick-or-stop
        // routines.
        this.wrappedBehavior.m_6735_(level, entity, gameTime);
    }

    @Override
    protected boolean m_6737_(ServerLevel level, E entity, long gameTime) {
        return this.wrappedBehavior.m_6737_(level, entity, gameTime);
    }

    @Override
    protected void m_6725_(ServerLevel level, E entity, long gameTime) {
        this.wrappedBehavior.m_6725_(level, entity, gameTime);
    }

    @Override
    protected void m_6732_(ServerLevel level, E entity, long gameTime) {
        this.wrappedBehavior.m_6732_(level, entity, gameTime);
        this.ticksUntilNextStart = this.interval.m_142270_(level.f_46441_);
    }
}
