/*
 * A Skeleton with an idle sound from ModSounds and a fixed sound from m_7878_. After the parent's
 * m_8107_ it may spawn motionless particles 1.25 above its position, but only when
 * VaultParticleDensity.rollMobAmbientParticle allows and m_20069_ is false.
 */
package selnenor.vault.entity.entity.skeleton_pirate;

import selnenor.vault.client.particles.VaultParticleDensity;
import selnenor.vault.init.ModSounds;

import javax.annotation.Nonnull;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.level.Level;

public class SkeletonPirateEntity extends Skeleton {
   public SkeletonPirateEntity(EntityType<? extends Skeleton> entityType, Level world) {
      super(entityType, world);
   }

   protected SoundEvent m_7515_() {
      return ModSounds.SKELETON_PIRATE_IDLE;
   }

   @Nonnull
   protected SoundEvent m_7878_() {
      return SoundEvents.f_12454_;
   }

   public void m_8107_() {
      super.m_8107_();
      if (VaultParticleDensity.rollMobAmbientParticle(this.f_19853_) && !this.m_20069_()) {
         // 5 in 10 chance; the 1-in-10 check below is rolled separately, so one call can spawn
         // both particles.
         if (this.f_19853_.f_46441_.nextInt(10) < 5) {
            this.f_19853_
               .m_7106_(ParticleTypes.f_123804_, this.m_20208_(1.0D), this.m_20186_() + 1.25D, this.m_20262_(1.0D), 0.0D, 0.0D, 0.0D);
         }

         if (this.f_19853_.f_46441_.nextInt(10) < 1) {
            this.f_19853_
               .m_7106_(ParticleTypes.f_175825_, this.m_20208_(1.0D), this.m_20186_() + 1.25D, this.m_20262_(1.0D), 0.0D, 0.0D, 0.0D);
         }
      }
   }
}
