/*
 * Adds a candle-like effect to the miner zombie: after the superclass's m_8107_, it may spawn two
 * motionless particles placed from the current pitch and yaw.
 */
package selnenor.vault.entity.entity.miner_zombie;

import selnenor.vault.client.particles.VaultParticleDensity;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Tier0MinerZombieEntity extends MinerZombieEntity {
    public Tier0MinerZombieEntity(EntityType<? extends Zombie> entityType, Level world) {
        super(entityType, world);
    }

    @Override
    public void m_8107_() {
        super.m_8107_();

        if (VaultParticleDensity.rollMobAmbientParticle(this.f_19853_) && !this.m_20069_()){
            //for particles
            if(this.f_19853_.f_46441_.nextInt(30)<5){
                float pitch = this.m_20155_().f_82470_;
                float yaw = this.m_20155_().f_82471_;
                float rand = f_19853_.f_46441_.nextFloat(-1, 1);
                float candleDist = .33f;
                // Turns a unit forward vector by pitch and then negated yaw, converting degrees to
                // radians with 0.017453292, and scales it by 0.33; with pitch and yaw at 0 it
                // stays (0, 0, 0.33).
                Vec3 deltaPos = new Vec3(0,0, 1).m_82496_( 0.017453292f * pitch).m_82524_( 0.017453292f * -yaw).m_82542_(candleDist, candleDist, candleDist);
                // One rand value shifts both x and z by up to 0.05, so the jitter lies on a
                // diagonal, while y gets 0.5 plus up to 0.05.
                Vec3 candlePos = this.m_146892_().m_82549_(deltaPos).m_82520_(rand * 0.05, 0.5+f_19853_.f_46441_.nextFloat()*0.05, rand * 0.05);
                this.f_19853_.m_7106_(ParticleTypes.f_175834_, candlePos.f_82479_, candlePos.f_82480_, candlePos.f_82481_, 0, 0, 0);
                this.f_19853_.m_7106_(ParticleTypes.f_123762_, candlePos.f_82479_, candlePos.f_82480_, candlePos.f_82481_, 0, 0, 0);
            }
        }
    }
}
