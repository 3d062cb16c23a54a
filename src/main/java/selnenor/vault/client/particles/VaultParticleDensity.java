package selnenor.vault.client.particles;

import selnenor.vault.core.vault.ClientVaults;
import selnenor.vault.init.ModOptions;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Central place for cosmetic particle densities, driven by the client particle options
 * (mob ambient particles, vault block specks, theme particles).
 */
public final class VaultParticleDensity {

   private VaultParticleDensity() {
   }

   /**
    * Random roll for a single mob-ambient particle step; always false on the server.
    */
   public static boolean rollMobAmbientParticle(Level level) {
      if (!level.f_46443_) {
         return false;
      }
      // The density option sets the chance of each ambient step.
      return roll(level.f_46441_, ModOptions.VAULT_MOB_PARTICLES.getValue().floatValue());
   }

   /**
    * True on the client when the entity is the local camera entity viewed in first person.
    */
   public static boolean isOwnEffectSwirlInFirstPerson(Entity mob) {
      // The level check runs first, so the client-only call is reached only when it passes.
      return mob.f_19853_.f_46443_ && isLocalCameraInFirstPerson(mob);
   }

   @OnlyIn(Dist.CLIENT)
   public static boolean isLocalCameraInFirstPerson(Entity entity) {
      Minecraft mc = Minecraft.m_91087_();
      return entity == mc.m_91288_() && mc.f_91066_.m_92176_().m_90612_();
   }

   /**
    * Skips the vault block speck particle inside an active vault, thinned by the theme particle density.
    */
   @OnlyIn(Dist.CLIENT)
   public static boolean skipsVaultBlockSpeck(ParticleOptions options) {
      // True means the speck is dropped. A density of 1 keeps every speck, 0 drops all inside a
      // vault, and outside a vault specks are never dropped.
      return options.m_6012_() == ParticleTypes.f_123757_
            && ClientVaults.getActive().isPresent()
            && !roll(ThreadLocalRandom.current(), ModOptions.THEME_PARTICLES.getValue().floatValue());
   }

   /**
    * Theme particle chance scaled by the theme particle density.
    */
   public static float scaleThemeParticleChance(float baseChance) {
      // Not clamped, so a density above 1 raises the chance above the base.
      return baseChance * ModOptions.THEME_PARTICLES.getValue().floatValue();
   }

   private static boolean roll(Random random, float density) {
      // Full density always passes without drawing a random number, and 0 or less never does.
      // Otherwise 0.25 passes about one roll in four.
      if (density >= 1F) {
         return true;
      }
      return density > 0F && random.nextFloat() < density;
   }
}
