package selnenor.vault.client.gui.tooltip;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A tooltip row drawn across the whole inner width of the tooltip panel instead of only under
 * its text.
 */
@OnlyIn(Dist.CLIENT)
public interface TooltipFullWidthComponent {

	/**
	 * @param x left edge of the drawing area
	 * @param y top edge of the drawing area
	 * @param width width of the drawing area
	 * @param alpha overall fade in [0, 1]
	 */
	void drawAcross(PoseStack poseStack, int x, int y, int width, float alpha);
}
