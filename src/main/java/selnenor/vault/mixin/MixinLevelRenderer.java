/*
 * Lets other code get LevelRenderer's frustum through FrustumSource. It also cancels particle
 * creation for particles that VaultParticleDensity chooses to skip. getFrustum prefers the
 * nullable f_109442_ and falls back to f_172938_ when it is null.
 */
package selnenor.vault.mixin;

import selnenor.vault.client.particles.VaultParticleDensity;
import selnenor.vault.client.util.FrustumSource;

import javax.annotation.Nullable;

import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.particles.ParticleOptions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin({LevelRenderer.class})
public class MixinLevelRenderer implements FrustumSource {
   @Shadow
   @Nullable
   private Frustum f_109442_;
   @Shadow
   private Frustum f_172938_;

   @Override
   public Frustum getFrustum() {
      return this.f_109442_ != null ? this.f_109442_ : this.f_172938_;
   }

   @Inject(method = {"addParticleInternal(Lnet/minecraft/core/particles/ParticleOptions;ZZDDDDDD)Lnet/minecraft/client/particle/Particle;"}, at = {@At("HEAD")}, cancellable = true)
   private void skipVaultBlockSpecks(
      ParticleOptions particle,
      boolean force,
      boolean decreased,
      double x,
      double y,
      double z,
      double xSpeed,
      double ySpeed,
      double zSpeed,
      CallbackInfoReturnable<Particle> callback
   ) {
      // Setting a return value at HEAD cancels the method, so the particle is never created and
      // the caller receives null. Particles that are not skipped go through vanilla unchanged.
      if (VaultParticleDensity.skipsVaultBlockSpeck(particle)) {
         callback.setReturnValue(null);
      }
   }
}
