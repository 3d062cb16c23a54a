// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.monster.Illusioner (only what the mod uses).
package net.minecraft.world.entity.monster;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Illusioner extends SpellcasterIllager implements RangedAttackMob {
    public Illusioner(EntityType<? extends Illusioner> type, Level level) {
        super(type, level);
    }

    @Override
    public void m_7895_(int wave, boolean unused) {
    }

    @Override
    public SoundEvent m_7930_() {
        return null;
    }

    @Override
    protected SoundEvent m_7894_() {
        return null;
    }

    /**
     * Fires nothing here; a Minecraft illusioner shoots an arrow at the target.
     */
    @Override
    public void m_6504_(LivingEntity target, float power) {
    }
}
