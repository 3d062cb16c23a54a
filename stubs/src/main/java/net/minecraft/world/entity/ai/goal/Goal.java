// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.ai.goal.Goal (only what the mod uses).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

public abstract class Goal {
    private final EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);

    public abstract boolean m_8036_();

    public boolean m_8045_() {
        return this.m_8036_();
    }

    public boolean m_6767_() {
        return true;
    }

    public void m_8056_() {
    }

    public void m_8041_() {
    }

    public boolean m_183429_() {
        return false;
    }

    public void m_8037_() {
    }

    public void m_7021_(EnumSet<Flag> flags) {
        this.flags.clear();
        this.flags.addAll(flags);
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

    public EnumSet<Flag> m_7684_() {
        return this.flags;
    }

    protected int m_183277_(int ticks) {
        return this.m_183429_() ? ticks : m_186073_(ticks);
    }

    /**
     * Rounds up for non-negative ticks (5 gives 3), as Minecraft does, but Integer.MAX_VALUE
     * overflows here to a negative result, where Minecraft's ceiling division gives a positive
     * one.
     */
    protected static int m_186073_(int ticks) {
        return (ticks + 1) / 2;
    }

    public enum Flag {
        MOVE,
        LOOK,
        JUMP,
        TARGET
    }
}
