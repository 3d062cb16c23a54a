// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.monster.piglin.AbstractPiglin (only what the mod uses).
package net.minecraft.world.entity.monster.piglin;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public abstract class AbstractPiglin extends Monster {
    private boolean immuneToZombification;
    protected int f_34649_;

    public AbstractPiglin(EntityType<? extends AbstractPiglin> type, Level level) {
        super(type, level);
    }

    public void m_34670_(boolean immune) {
        this.immuneToZombification = immune;
    }

    protected boolean m_34665_() {
        return this.immuneToZombification;
    }

    /**
     * Ignores the dimension here; Minecraft never converts in piglin-safe dimensions such as the
     * Nether.
     */
    public boolean m_34666_() {
        return !this.m_34665_() && !this.m_21525_();
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (this.immuneToZombification) {
            tag.m_128379_("IsImmuneToZombification", true);
        }
        tag.m_128405_("TimeInOverworld", this.f_34649_);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.m_34670_(tag.m_128471_("IsImmuneToZombification"));
        this.f_34649_ = tag.m_128451_("TimeInOverworld");
    }
}
