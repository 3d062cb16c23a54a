/*
 * Extends Husk with an ambient block-particle effect that runs after the superclass's m_8107_ each
 * time it is called.
 */
package selnenor.vault.entity.entity.mummy;

import selnenor.vault.client.particles.VaultParticleDensity;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class MummyEntity extends Husk {
    public MummyEntity(EntityType<? extends Husk> entityType, Level world) {
        super(entityType, world);
    }

    @Override
    public void m_8107_() {
        super.m_8107_();

        // Unlike the miner zombies, there is no extra random gate or m_20069_() check, so every
        // successful density roll spawns exactly one particle.
        if (VaultParticleDensity.rollMobAmbientParticle(this.f_19853_)){
            // This uses the default Blocks.f_49992_ state for the block particle.
            BlockState blockState = Blocks.f_49992_.m_49966_();
            // The x and z come from m_20208_(0.9d) and m_20262_(0.9d) and the y from m_20187_(),
            // and the last three arguments are 0, 0.010 and 0.
            this.f_19853_.m_7106_(new BlockParticleOption(ParticleTypes.f_123814_, blockState), this.m_20208_(0.9d), this.m_20187_(), this.m_20262_(0.9d), 0.0d, 0.010d, 0.0d);
        }
    }
}
