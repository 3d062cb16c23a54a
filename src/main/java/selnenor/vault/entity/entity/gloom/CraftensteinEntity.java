/*
 * Subclasses Zombie and overrides its sound hooks so that each returns a fixed ModSounds event.
 * m_8032_ plays the event from m_7515_ at a low volume with some random variation. Two other
 * overrides return fixed numbers instead of sounds.
 */
package selnenor.vault.entity.entity.gloom;

import selnenor.vault.init.ModSounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;

public class CraftensteinEntity extends Zombie {
    public CraftensteinEntity(EntityType<? extends Zombie> pEntityType, Level pLevel) {
        super(pEntityType, pLevel);
    }

    @NotNull
    @Override
    protected SoundEvent m_7515_() {
        return ModSounds.CRAFTENSTEIN_AMBIENT;
    }

    public int m_8100_() {
        // Always 400, with no random part.
        return 400;
    }

    @Override
    protected float m_6121_() {
        return 0.1F;
    }

    @Override
    public void m_8032_() {
        SoundEvent soundevent = this.m_7515_();
        // nextFloat lies in [0, 1), so the volume falls in [0.15, 0.25); a draw of 0.5 gives 0.5 *
        // 0.1 + 0.15 = 0.2.
        float volume = this.f_19853_.f_46441_.nextFloat() * 0.1F + 0.15F;
        this.m_5496_(soundevent, volume, this.m_6100_());
    }

    @Override
    @NotNull
    protected SoundEvent m_5592_() {
        return ModSounds.CRAFTENSTEIN_DEATH;
    }

    @NotNull
    @Override
    protected SoundEvent m_7660_() {
        return ModSounds.CRAFTENSTEIN_STEP;
    }

    @Override
    @NotNull
    protected SoundEvent m_7975_(@NotNull DamageSource pDamageSource) {
        return ModSounds.CRAFTENSTEIN_DAMAGE;
    }
}
