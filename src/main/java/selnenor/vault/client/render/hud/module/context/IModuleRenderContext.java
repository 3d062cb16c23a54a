/*
 * Read-only view of the per-frame state a HUD module renders from: the module, scale, screen and
 * mouse geometry, edit and selection flags, pose transform and partial ticks.
 */
package selnenor.vault.client.render.hud.module.context;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.render.hud.module.InventoryHudModule;

public interface IModuleRenderContext {
   InventoryHudModule<?> getModule();

   float getRenderScale();

   int getScreenWidth();

   int getScreenHeight();

   double getMouseX();

   double getMouseY();

   boolean isEditing();

   boolean isSelected();

   PoseStack getPoseStack();

   float getPartialTicks();
}
