// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.raid.Raider (only what the mod uses).
package net.minecraft.world.entity.raid;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.PatrollingMonster;
import net.minecraft.world.level.Level;

public abstract class Raider extends PatrollingMonster {
    /**
     * This is a plain field here; Minecraft keeps it in synced entity data.
     */
    private boolean celebrating;

    protected Raider(EntityType<? extends Raider> type, Level level) {
        super(type, level);
    }

    public abstract void m_7895_(int wave, boolean unused);

    public abstract SoundEvent m_7930_();

    public boolean m_37888_() {
        return this.celebrating;
    }

    public void m_37899_(boolean celebrating) {
        this.celebrating = celebrating;
    }
}
