/*
 * Lets listeners of ClientEvents.FOG_DISTANCE override terrain fog distances on the client. This
 * applies only to terrain fog, and only when the camera's m_167685_ result is FogType.NONE. The
 * current near and far distances are passed to FOG_DISTANCE, and if the returned data has an
 * override, its start and end replace them.
 */
package selnenor.vault.event;

import selnenor.vault.core.event.client.FogDistanceEvent;

import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.world.level.material.FogType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityViewRenderEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
   modid = "the_vault",
   value = {Dist.CLIENT},
   bus = Mod.EventBusSubscriber.Bus.FORGE
)
public class VaultFogEvents {
   @SubscribeEvent
   public static void onRenderFog(EntityViewRenderEvent.RenderFogEvent event) {
      if (event.getMode() == FogRenderer.FogMode.FOG_TERRAIN) {
         if (event.getCamera().m_167685_() == FogType.NONE) {
            FogDistanceEvent.Data fogDistance = selnenor.vault.core.event.ClientEvents.FOG_DISTANCE
               .invoke(event.getNearPlaneDistance(), event.getFarPlaneDistance());
            if (fogDistance.hasOverride()) {
               event.setNearPlaneDistance(fogDistance.getFogStart());
               event.setFarPlaneDistance(fogDistance.getFogEnd());
               // Forge applies the near and far distances set on RenderFogEvent only when the
               // event is canceled, so without this the override would have no effect.
               event.setCanceled(true);
            }
         }
      }
   }
}
