// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.monster.SpellcasterIllager (only what the mod uses).
package net.minecraft.world.entity.monster;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class SpellcasterIllager extends AbstractIllager {
    protected int f_33720_;
    private IllagerSpell currentSpell = IllagerSpell.NONE;

    protected SpellcasterIllager(EntityType<? extends SpellcasterIllager> type, Level level) {
        super(type, level);
    }

    /**
     * Checks only the current spell here; Minecraft's server side checks the remaining spell ticks
     * instead.
     */
    public boolean m_33736_() {
        return this.currentSpell != IllagerSpell.NONE;
    }

    public void m_33727_(IllagerSpell spell) {
        this.currentSpell = spell;
    }

    protected IllagerSpell m_33737_() {
        return this.currentSpell;
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (this.f_33720_ > 0) {
            --this.f_33720_;
        }
    }

    @Override
    public IllagerArmPose m_6768_() {
        if (this.m_33736_()) {
            return IllagerArmPose.SPELLCASTING;
        }
        return this.m_37888_() ? IllagerArmPose.CELEBRATING : IllagerArmPose.CROSSED;
    }

    protected int m_33738_() {
        return this.f_33720_;
    }

    protected abstract SoundEvent m_7894_();

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.f_33720_ = tag.m_128451_("SpellTicks");
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("SpellTicks", this.f_33720_);
    }

    protected enum IllagerSpell {
        NONE,
        SUMMON_VEX,
        FANGS,
        WOLOLO,
        DISAPPEAR,
        BLINDNESS
    }
}
