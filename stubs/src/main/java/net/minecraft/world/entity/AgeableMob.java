// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.AgeableMob (only what the mod uses).
package net.minecraft.world.entity;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public abstract class AgeableMob extends PathfinderMob {
    protected int f_146733_;

    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) {
        super(type, level);
    }

    @Nullable
    public abstract AgeableMob m_142606_(ServerLevel level, AgeableMob partner);

    public int m_146764_() {
        return this.f_146733_;
    }

    /**
     * Only stores the age here; Minecraft also syncs the baby flag and calls ageBoundaryReached on
     * crossing zero.
     */
    public void m_146762_(int age) {
        this.f_146733_ = age;
    }

    @Override
    public boolean m_6162_() {
        return this.f_146733_ < 0;
    }

    public void m_6863_(boolean baby) {
        this.m_146762_(baby ? -24000 : 0);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("Age", this.f_146733_);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.f_146733_ = tag.m_128451_("Age");
    }
}
