/*
 * Plain guardian that adds occasional ambient particles and fixed hurt and death sounds to the
 * base behaviour. It reports itself immune to every modifier and ignores any attempt to change
 * that.
 */
package selnenor.vault.entity.entity.guardian;

import selnenor.vault.client.particles.VaultParticleDensity;
import selnenor.vault.core.vault.modifier.spi.predicate.IModifierImmunity;
import selnenor.vault.core.vault.modifier.spi.predicate.ModifierPredicate;
import selnenor.vault.entity.entity.guardian.helper.GuardianType;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.piglin.PiglinAi;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;

public class BasicGuardianEntity extends AbstractGuardianEntity implements IModifierImmunity {
   public BasicGuardianEntity(EntityType<BasicGuardianEntity> entityType, GuardianType type, Level world) {
      super(entityType, type, world);
   }

   public void m_8107_() {
      super.m_8107_();
      // nextInt(10) < 5 accepts 5 of 10 values, halving the rate that passes the density roll.
      // Particles spawn up to about 0.38 blocks off-centre on x and z, 0 to 1.75 blocks up, with
      // zero velocity.
      if (VaultParticleDensity.rollMobAmbientParticle(this.f_19853_) && this.f_19853_.f_46441_.nextInt(10) < 5) {
         this.f_19853_
            .m_7106_(
               ParticleTypes.f_123744_,
               this.m_20185_() + (this.f_19796_.nextDouble() - 0.5) / 1.3,
               this.m_20186_() + this.f_19796_.nextDouble() * 1.75,
               this.m_20189_() + (this.f_19796_.nextDouble() - 0.5) / 1.3,
               0.0,
               0.0,
               0.0
            );
      }
   }

   protected SoundEvent m_7515_() {
      // Gives null whenever f_46443_ is set, otherwise whatever PiglinAi.m_34947_ provides, or
      // null if it is empty.
      return this.f_19853_.f_46443_ ? null : PiglinAi.m_34947_(this).orElse(null);
   }

   protected SoundEvent m_7975_(@NotNull DamageSource damageSource) {
      return SoundEvents.f_12304_;
   }

   protected SoundEvent m_5592_() {
      return SoundEvents.f_12303_;
   }

   @Override
   public ModifierPredicate getImmunity() {
      return ModifierPredicate.TRUE;
   }

   @Override
   public void setImmunity(ModifierPredicate predicate) {
   }
}
