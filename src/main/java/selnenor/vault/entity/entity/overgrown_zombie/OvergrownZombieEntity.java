/*
 * A vanilla zombie variant that swaps in the overgrown zombie idle, step, hurt and death sounds.
 * On each call to m_8107_ it runs the parent logic first and then may spawn one ambient particle
 * above the mob. That particle depends on the shared mob particle density roll, a check on the
 * mob's own state, and a further coin flip.
 */
package selnenor.vault.entity.entity.overgrown_zombie;

import selnenor.vault.client.particles.VaultParticleDensity;
import selnenor.vault.init.ModSounds;

import javax.annotation.Nonnull;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;

public class OvergrownZombieEntity extends Zombie {
    public OvergrownZombieEntity(EntityType<? extends Zombie> entityType, Level world) {
        super(entityType, world);
    }

    @Override
    protected SoundEvent m_7515_() {
        return ModSounds.OVERGROWN_ZOMBIE_IDLE;
    }

    @Override
    public int m_8100_() {
        return 240;
    }

    @Nonnull
    @Override
    protected SoundEvent m_7660_() {
        return ModSounds.OVERGROWN_ZOMBIE_STEP;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource damageSource) {
        return ModSounds.OVERGROWN_ZOMBIE_HURT;
    }

    @Override
    protected SoundEvent m_5592_() {
        return ModSounds.OVERGROWN_ZOMBIE_DEATH;
    }

    @Override
    public void m_8107_() {
        // The parent logic runs first so the particle check happens after the normal update.
        super.m_8107_();
        // Three gates in order: the density setting must allow it, m_20069_ must be false, and
        // nextInt(10) < 5 passes for 5 of 10 values, so half of the remaining calls spawn a
        // particle.
        if (VaultParticleDensity.rollMobAmbientParticle(f_19853_) && !this.m_20069_() && this.f_19853_.f_46441_.nextInt(10) < 5) {
            // Spawns 1.25 above m_20186_ with a spread of 1.0 on the other two axes and zero
            // velocity, so the particle drifts from where it appears.
            this.f_19853_.m_7106_(ParticleTypes.f_175832_, this.m_20208_(1.0), this.m_20186_() + 1.25, this.m_20262_(1.0), 0.0, 0.0, 0.0);
        }
    }
}
