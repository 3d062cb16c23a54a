// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.monster.Witch (only what the mod uses).
package net.minecraft.world.entity.monster;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.level.Level;

public class Witch extends Raider implements RangedAttackMob {
    private boolean drinking;

    public Witch(EntityType<? extends Witch> type, Level level) {
        super(type, level);
    }

    public boolean m_34161_() {
        return this.drinking;
    }

    public void m_34163_(boolean drinking) {
        this.drinking = drinking;
    }

    @Override
    public void m_7895_(int wave, boolean unused) {
    }

    /**
     * Gives null; Minecraft returns the witch celebrate sound.
     */
    @Override
    public SoundEvent m_7930_() {
        return null;
    }

    @Override
    public void m_6504_(LivingEntity target, float power) {
        if (this.m_34161_()) {
            return;
        }
        // The potion has no contents; Minecraft picks harming, healing, slowness, poison or
        // weakness.
        ThrownPotion potion = new ThrownPotion(this.f_19853_, this);
        double dx = target.m_20185_() - this.m_20185_();
        double dy = target.m_20188_() - 1.1D - this.m_20186_();
        double dz = target.m_20189_() - this.m_20189_();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        potion.m_146926_(potion.m_146909_() + 20.0F);
        potion.m_6686_(dx, dy + horizontal * 0.2D, dz, 0.75F, 8.0F);
        this.f_19853_.m_7967_(potion);
    }
}
