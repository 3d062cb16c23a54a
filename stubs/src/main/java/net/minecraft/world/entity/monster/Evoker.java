// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.monster.Evoker (only what the mod uses).
package net.minecraft.world.entity.monster;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Evoker extends SpellcasterIllager {
    public Evoker(EntityType<? extends Evoker> type, Level level) {
        super(type, level);
    }

    @Override
    public void m_7895_(int wave, boolean unused) {
    }

    /**
     * Gives null here; Minecraft returns the evoker's celebrate sound.
     */
    @Override
    public SoundEvent m_7930_() {
        return null;
    }

    @Override
    protected SoundEvent m_7894_() {
        return null;
    }
}
