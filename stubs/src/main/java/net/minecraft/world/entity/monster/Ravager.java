// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.monster.Ravager (only what the mod uses).
package net.minecraft.world.entity.monster;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.level.Level;

public class Ravager extends Raider {
    public Ravager(EntityType<? extends Ravager> type, Level level) {
        super(type, level);
    }

    @Override
    public void m_7895_(int wave, boolean unused) {
    }

    /**
     * Gives null; Minecraft's ravager returns its celebrate sound.
     */
    @Override
    public SoundEvent m_7930_() {
        return null;
    }
}
