/*
 * Replaces a creeper blast with effects and area damage, and touches no blocks. explode spawns one
 * particle and plays a sound at the creeper, then damages visible living entities nearby using the
 * creeper's Attributes.f_22281_ value. Damage falls off linearly to zero at the radius edge. The
 * public damage helper can also be used with any source entity, an optional target filter and a
 * chosen DamageSource.
 */
package selnenor.vault.entity;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class VaultCreeperExplosion {
   private static final float SOUND_VOLUME = 4.0F;

   private VaultCreeperExplosion() {
   }

   public static void explode(ServerLevel level, Creeper creeper, double radius) {
      // Pitch is (1 + (r1 − r2) × 0.2) × 0.7, with r1 − r2 in (−1, 1), so it lies between 0.56 and
      // 0.84. For example, r1 = 0.75 and r2 = 0.25 give 0.77.
      float vanillaExplosionPitch = (1.0F + (creeper.m_21187_().nextFloat() - creeper.m_21187_().nextFloat()) * 0.2F) * 0.7F;
      explode(level, creeper, radius, vanillaExplosionPitch);
   }

   public static void explode(ServerLevel level, Creeper creeper, double radius, float soundPitch) {
      level.m_8767_(ParticleTypes.f_123812_, creeper.m_20185_(), creeper.m_20186_(), creeper.m_20189_(), 1, 0.0, 0.0, 0.0, 0.0);
      level.m_6263_(null, creeper.m_20185_(), creeper.m_20186_(), creeper.m_20189_(), SoundEvents.f_11913_, SoundSource.HOSTILE, 4.0F, soundPitch);
      damageVisibleEntitiesWithFalloff(level, creeper, radius, creeper.m_21133_(Attributes.f_22281_), DamageSource.m_19373_(creeper));
   }

   public static void damageVisibleEntitiesWithFalloff(
      ServerLevel level, Entity source, double radius, double attackDamage, DamageSource damageSource
   ) {
      damageVisibleEntitiesWithFalloff(level, source, radius, attackDamage, damageSource, entity -> true);
   }

   /** As above, hitting only the targets the filter accepts. */
   public static void damageVisibleEntitiesWithFalloff(
      ServerLevel level, Entity source, double radius, double attackDamage, DamageSource damageSource,
      java.util.function.Predicate<? super LivingEntity> filter
   ) {
      // A non-positive radius or damage does nothing, which also keeps the later division by
      // radius from dividing by zero.
      if (!(radius <= 0.0) && !(attackDamage <= 0.0)) {
         // The box is the source's bounds grown by radius, so its corners reach beyond radius. The
         // distance check below removes those extra targets.
         AABB damageArea = source.m_142469_().m_82400_(radius);
         Vec3 origin = source.m_146892_();
         // Each candidate must differ from the source and pass m_6084_. A block-collider ray from
         // the source's m_146892_ point to the target's, ignoring fluids, must MISS, so anything
         // behind solid blocks is spared. The caller's filter runs last and only sees these
         // visible targets.
         List<LivingEntity> targets = level.m_6443_(
            LivingEntity.class,
            damageArea,
            entity -> entity != source
               && entity.m_6084_()
               && level.m_45547_(new ClipContext(origin, entity.m_146892_(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, source)).m_6662_() == HitResult.Type.MISS
               && filter.test(entity)
         );

         for (LivingEntity target : targets) {
            double distance = source.m_20270_(target);
            if (!(distance > radius)) {
               // Linear falloff: with attack 10 and radius 4, distance 1 gives 7.5 and distance 4
               // gives 0. The zero case is skipped by the check below.
               float damage = (float)(attackDamage * (1.0 - distance / radius));
               if (damage > 0.0F) {
                  target.m_6469_(damageSource, damage);
               }
            }
         }
      }
   }
}
