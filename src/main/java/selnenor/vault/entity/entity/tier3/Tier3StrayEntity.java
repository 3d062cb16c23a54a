/*
 * Stray subclass whose m_8107_ override keeps the inherited behaviour and now and then emits a
 * ParticleTypes.f_175821_ particle at the mob.
 */
package selnenor.vault.entity.entity.tier3;

import selnenor.vault.client.particles.VaultParticleDensity;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Stray;
import net.minecraft.world.level.Level;

public class Tier3StrayEntity extends Stray {

    public Tier3StrayEntity(EntityType<? extends Stray> entityType, Level world) {
        super(entityType, world);
    }

    @Override
    public void m_8107_() {
        super.m_8107_();

        // Both gates must pass, and the && order means the 0.4 float is drawn only after the
        // density roll succeeds.
        if (VaultParticleDensity.rollMobAmbientParticle(this.f_19853_) && f_19853_.f_46441_.nextFloat() <= 0.4F) {
            this.f_19853_.m_7106_(
                    ParticleTypes.f_175821_,
                    this.m_20208_(1.0D),
                    this.m_20186_() + 1.9F,
                    this.m_20262_(1.0D),
                    0, .01, 0);

        }
    }
}
