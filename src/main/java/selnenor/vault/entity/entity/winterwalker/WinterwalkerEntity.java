/*
 * Skeleton subclass that returns its own WINTERWALKER_* sound events from four sound methods,
 * fixes m_8100_ at 240, and emits the same particle type as Tier3StrayEntity, but lower and under
 * a stricter random gate.
 */
package selnenor.vault.entity.entity.winterwalker;

import selnenor.vault.client.particles.VaultParticleDensity;
import selnenor.vault.init.ModSounds;

import javax.annotation.Nonnull;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.level.Level;

public class WinterwalkerEntity extends Skeleton{

	public WinterwalkerEntity(EntityType<? extends Skeleton> entityType, Level world) {
		super(entityType, world);
	}
	
	protected SoundEvent m_7515_() {
      return ModSounds.WINTERWALKER_IDLE;
	}
	
	public int m_8100_() {
		return 240;
	}
	
	@Nonnull
	protected SoundEvent m_7878_() {
      return ModSounds.WINTERWALKER_STEP;
	}
	
	protected SoundEvent m_7975_(@Nonnull DamageSource damageSource) {
      return ModSounds.WINTERWALKER_HURT;
    }
	
	protected SoundEvent m_5592_() {
      return ModSounds.WINTERWALKER_DEATH;
	}

	@Override
	public void m_8107_() {
		super.m_8107_();
		// nextInt(10) yields 0 to 9 and only 0, 1 and 2 pass, so once the density roll succeeds
		// the chance is 3 in 10, below the stray's 0.4.
		if (VaultParticleDensity.rollMobAmbientParticle(this.f_19853_) && f_19853_.f_46441_.nextInt(10) < 3) {
			// Spawned 0.5 above the m_20186_() value with all three trailing arguments zero, where
			// the stray uses 1.9 and .01.
			this.f_19853_.m_7106_(
					ParticleTypes.f_175821_,
					this.m_20208_(1.0D),
					this.m_20186_() + 0.5,
					this.m_20262_(1.0D),
					0, 0, 0);
		}
	}
}
