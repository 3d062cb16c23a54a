/*
 * Melee guardian that may apply bleeding on a successful hit and chooses its hurt and death sounds
 * by guardian type. Like the basic guardian, it reports immunity to every modifier and ignores
 * changes to it.
 */
package selnenor.vault.entity.entity.guardian;

import selnenor.vault.core.vault.modifier.spi.predicate.IModifierImmunity;
import selnenor.vault.core.vault.modifier.spi.predicate.ModifierPredicate;
import selnenor.vault.entity.entity.guardian.helper.GuardianType;
import selnenor.vault.init.ModEffects;

import javax.annotation.Nonnull;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.piglin.PiglinAi;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;

public class ButcherGuardianEntity extends AbstractGuardianEntity implements IModifierImmunity {
   public ButcherGuardianEntity(EntityType<ButcherGuardianEntity> entityType, GuardianType type, Level world) {
      super(entityType, type, world);
   }

   /**
    * After the base attack succeeds against a living target, nextFloat() <= 0.2 gives about a
    * one-in-five chance of BLEED for 60 ticks at amplifier 0; the base result is returned
    * unchanged.
    */
   public boolean m_7327_(@Nonnull Entity entity) {
      boolean hurt = super.m_7327_(entity);
      if (hurt && entity instanceof LivingEntity livingEntity && livingEntity.m_21187_().nextFloat() <= 0.2) {
         livingEntity.m_7292_(new MobEffectInstance(ModEffects.BLEED, 60, 0));
      }

      return hurt;
   }

   protected SoundEvent m_7515_() {
      return this.f_19853_.f_46443_ ? null : PiglinAi.m_34947_(this).orElse(null);
   }

   protected SoundEvent m_7975_(@NotNull DamageSource damageSource) {
      // BRUISER uses the same sounds as BasicGuardianEntity; every other type uses f_12244_ here
      // and f_12242_ below.
      return this.getGuardianType() == GuardianType.BRUISER ? SoundEvents.f_12304_ : SoundEvents.f_12244_;
   }

   protected SoundEvent m_5592_() {
      return this.getGuardianType() == GuardianType.BRUISER ? SoundEvents.f_12303_ : SoundEvents.f_12242_;
   }

   @Override
   public ModifierPredicate getImmunity() {
      return ModifierPredicate.TRUE;
   }

   @Override
   public void setImmunity(ModifierPredicate predicate) {
   }
}
