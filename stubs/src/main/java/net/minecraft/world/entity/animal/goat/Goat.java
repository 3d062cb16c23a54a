// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.animal.goat.Goat (only what the mod uses).
package net.minecraft.world.entity.animal.goat;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public class Goat extends Animal {
    private boolean screaming;
    public Goat(EntityType<? extends Goat> type, Level level) {
        super(type, level);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected net.minecraft.world.entity.ai.Brain.Provider<Goat> m_5490_() {
        return net.minecraft.world.entity.ai.Brain.m_21923_(com.google.common.collect.ImmutableList.of(
                net.minecraft.world.entity.ai.memory.MemoryModuleType.f_148196_, net.minecraft.world.entity.ai.memory.MemoryModuleType.f_148199_,
                net.minecraft.world.entity.ai.memory.MemoryModuleType.f_148200_, net.minecraft.world.entity.ai.memory.MemoryModuleType.f_148202_,
                net.minecraft.world.entity.ai.memory.MemoryModuleType.f_148203_, net.minecraft.world.entity.ai.memory.MemoryModuleType.f_26370_,
                net.minecraft.world.entity.ai.memory.MemoryModuleType.f_26372_, net.minecraft.world.entity.ai.memory.MemoryModuleType.f_26375_));
    }

    @SuppressWarnings("unchecked")
    @Override
    public net.minecraft.world.entity.ai.Brain<Goat> m_6274_() {
        return (net.minecraft.world.entity.ai.Brain<Goat>) super.m_6274_();
    }

    /**
     * Always false here, as nothing sets the flag, while in the game some goats are screaming
     * goats.
     */
    public boolean m_149397_() {
        return this.screaming;
    }

    /**
     * Returns null, unlike the game, which creates a kid.
     */
    @Override
    public Goat m_142606_(ServerLevel level, AgeableMob partner) {
        return null;
    }
}
