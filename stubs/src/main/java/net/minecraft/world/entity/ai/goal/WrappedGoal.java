// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.ai.goal.WrappedGoal (only what the mod uses).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import javax.annotation.Nullable;

public class WrappedGoal extends Goal {
    private final Goal goal;
    private final int priority;
    private boolean isRunning;

    public WrappedGoal(int priority, Goal goal) {
        this.priority = priority;
        this.goal = goal;
    }

    public boolean m_26002_(WrappedGoal other) {
        return this.m_6767_() && other.m_26012_() < this.m_26012_();
    }

    @Override
    public boolean m_8036_() {
        return this.goal.m_8036_();
    }

    @Override
    public boolean m_8045_() {
        return this.goal.m_8045_();
    }

    @Override
    public boolean m_6767_() {
        return this.goal.m_6767_();
    }

    @Override
    public void m_8056_() {
        if (!this.isRunning) {
            this.isRunning = true;
            this.goal.m_8056_();
        }
    }

    @Override
    public void m_8041_() {
        if (this.isRunning) {
            this.isRunning = false;
            this.goal.m_8041_();
        }
    }

    @Override
    public boolean m_183429_() {
        return this.goal.m_183429_();
    }

    @Override
    protected int m_183277_(int ticks) {
        return this.goal.m_183277_(ticks);
    }

    @Override
    public void m_8037_() {
        this.goal.m_8037_();
    }

    @Override
    public void m_7021_(EnumSet<Flag> flags) {
        this.goal.m_7021_(flags);
    }

    @Override
    public EnumSet<Flag> m_7684_() {
        return this.goal.m_7684_();
    }

    public boolean m_7620_() {
        return this.isRunning;
    }

    public int m_26012_() {
        return this.priority;
    }

    public Goal m_26015_() {
        return this.goal;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        return o != null && this.getClass() == o.getClass() && this.goal.equals(((WrappedGoal) o).goal);
    }

    @Override
    public int hashCode() {
        return this.goal.hashCode();
    }
}
