// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.LevelHeightAccessor (only what the mod uses).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelHeightAccessor {
    int m_141928_();

    int m_141937_();

    default int m_151558_() {
        return this.m_141937_() + this.m_141928_();
    }

    default int m_151560_() {
        return this.m_141937_() >> 4;
    }

    default int m_151561_() {
        return ((this.m_151558_() - 1) >> 4) + 1;
    }

    default boolean m_151570_(BlockPos pos) {
        return pos.m_123342_() < this.m_141937_() || pos.m_123342_() >= this.m_151558_();
    }
}
