/*
 * Resets client render state after a text batch so drawing can carry on. The one-argument overload
 * runs the same reset, then passes the given particle texture with index 0 to
 * RenderSystem.m_157456_.
 */
package selnenor.vault.client.particles;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
final class OrbParticleRenderState {
   private OrbParticleRenderState() {
   }

   static void restoreAfterTextBatch(ResourceLocation particleTexture) {
      restoreAfterTextBatch();
      // Comes after the shared reset, so the texture call is the last state change before the
      // caller draws.
      RenderSystem.m_157456_(0, particleTexture);
   }

   static void restoreAfterTextBatch() {
      Minecraft.m_91087_().f_91063_.m_109154_().m_109896_();
      RenderSystem.m_157427_(GameRenderer::m_172829_);
      RenderSystem.m_69482_();
      RenderSystem.m_69458_(true);
      RenderSystem.m_69478_();
      RenderSystem.m_69453_();
   }
}
