/*
 * Subclasses Zombie, using ModSounds ghost events for m_7515_, m_7975_ and m_5592_ and a fixed
 * 0.3F from m_6121_. Several other overrides turn off inherited Zombie logic by returning
 * constants or doing nothing.
 */
package selnenor.vault.entity.entity.gloom;

import selnenor.vault.init.ModSounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;

public class GrimwickEntity extends Zombie {
    public GrimwickEntity(EntityType<? extends Zombie> pEntityType, Level pLevel) {
        super(pEntityType, pLevel);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
    }

    @Override
    protected void m_6851_(DifficultyInstance pDifficulty) {
    }

    @NotNull
    @Override
    protected SoundEvent m_7515_() {
        return ModSounds.GHOST_SCREAM;
    }

    @NotNull
    @Override
    protected SoundEvent m_7975_(@NotNull DamageSource pDamageSource) {
        return ModSounds.GHOST_HURT;
    }

    @Override
    @NotNull
    protected SoundEvent m_5592_() {
        return ModSounds.GHOST_DEATH;
    }

    protected SoundEvent m_7660_() { return null; }

    @Override
    protected float m_6121_() {
        return 0.3F;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
    }

    @Override
    public boolean m_142535_(float pFallDistance, float pMultiplier, @NotNull DamageSource pSource) {
        return false;
    }

    @Override
    public void m_6863_(boolean pChildZombie) {

    }

    @Override
    public boolean m_6162_() {
        return false;
    }
}
