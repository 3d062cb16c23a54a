/*
 * Hooks the inventory HUD into Forge's in-game overlay rendering by passing each render call to
 * InventoryHudRenderer.
 */
package selnenor.vault.client.gui.overlay;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.render.InventoryHudRenderer;

import net.minecraftforge.client.gui.ForgeIngameGui;
import net.minecraftforge.client.gui.IIngameOverlay;

public class InventoryHudOverlay implements IIngameOverlay {
    @Override
    public void render(ForgeIngameGui gui, PoseStack poseStack, float partialTick, int screenWidth, int screenHeight) {
        // Only the pose stack and partial tick are passed on, so the screen size and gui arguments
        // go unused.
        InventoryHudRenderer.render(poseStack, partialTick);
    }
}
