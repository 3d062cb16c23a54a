/*
 * Adds an ambient effect to the miner zombie: after the superclass's m_8107_, it may spawn two
 * motionless particles at a fixed point, whatever way it faces.
 */
package selnenor.vault.entity.entity.miner_zombie;

import selnenor.vault.client.particles.VaultParticleDensity;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Tier3MinerZombieEntity extends MinerZombieEntity {
    public Tier3MinerZombieEntity(EntityType<? extends Zombie> entityType, Level world) {
        super(entityType, world);
    }

    @Override
    public void m_8107_() {
        super.m_8107_();

        if (VaultParticleDensity.rollMobAmbientParticle(this.f_19853_) && !this.m_20069_()){
            //for particles
            if(this.f_19853_.f_46441_.nextInt(30)<5){
                // The point is always 0.68 straight above m_146892_(), with no rotation or random
                // jitter.
                Vec3 candlePos = this.m_146892_().m_82520_(0, 0.68f, 0);
                this.f_19853_.m_7106_(ParticleTypes.f_123744_, candlePos.f_82479_, candlePos.f_82480_, candlePos.f_82481_, 0, 0, 0);
                this.f_19853_.m_7106_(ParticleTypes.f_123762_, candlePos.f_82479_, candlePos.f_82480_, candlePos.f_82481_, 0, 0, 0);
            }
        }
    }
}
