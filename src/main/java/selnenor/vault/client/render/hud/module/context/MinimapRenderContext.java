/*
 * Extends the shared render context with the discovered-room and discovered-tunnel stats that
 * minimap drawing reads. The constructor hands all common frame state to the parent and keeps only
 * the two stats itself, exposing them through plain getters.
 */
package selnenor.vault.client.render.hud.module.context;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.render.hud.module.InventoryHudModule;
import selnenor.vault.core.vault.stat.DiscoveredRoomStat;
import selnenor.vault.core.vault.stat.DiscoveredTunnelStat;

public class MinimapRenderContext extends ModuleRenderContext {
   private DiscoveredRoomStat discoveredRoomStat;
   private DiscoveredTunnelStat discoveredTunnelStat;

   public MinimapRenderContext(
      InventoryHudModule<?> module, float renderScale, int screenWidth, int screenHeight, double mouseX, double mouseY, boolean editing, boolean selected,
      PoseStack poseStack,
      float partialTicks,
      DiscoveredRoomStat discoveredRoomStat,
      DiscoveredTunnelStat discoveredTunnelStat
   ) {
      // Both stats are stored as passed, with no null check, so the getters return null whenever
      // the caller supplied null.
      super(module, renderScale, screenWidth, screenHeight, mouseX, mouseY, editing, selected, poseStack, partialTicks);
      this.discoveredRoomStat = discoveredRoomStat;
      this.discoveredTunnelStat = discoveredTunnelStat;
   }

   public DiscoveredRoomStat getDiscoveredRoomStat() {
      return this.discoveredRoomStat;
   }

   public DiscoveredTunnelStat getDiscoveredTunnelStat() {
      return this.discoveredTunnelStat;
   }
}
